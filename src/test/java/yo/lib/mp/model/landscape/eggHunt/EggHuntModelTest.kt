/*
 * Reads an egg hunt model from JSON, checks which eggs fire onEggFound, and writes the model back
 * out into a second model that must agree egg by egg.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtil

@RunWith(RobolectricTestRunner::class)
class EggHuntModelTest {
    @Test
    fun restoresFoundEggsFromItsJson() {
        val model = EggHuntModel()
        val found = ArrayList<Int>()
        model.onEggFound.add { found.add((it as EggEvent).egg.id) }
        // Of the four found entries, one has no id and id 99 lies past COUNT. Only eggs 3 and 7
        // are marked found and reported, in the order they appear in the file.
        model.readJson(JsonUtil.parseObject("""{"welcomeSeen":true,"egg":[{"id":3,"found":true},{"found":true},{"id":99,"found":true},{"id":7,"found":true}]}"""))

        assertEquals("entries without a known id are skipped", listOf(3, 7), found)
        assertTrue(model.isWelcomeSeen)
        assertTrue(model.getEgg(3).isFound && model.getEgg(7).isFound)
        assertFalse(model.getEgg(0).isFound)
        // 13 missing with two found means COUNT is 15 eggs.
        assertEquals(13, model.findMissingEggsCount())

        val map = HashMap<String, JsonElement>()
        model.writeJson(map)
        val copy = EggHuntModel()
        copy.readJson(JsonObject(map))
        assertEquals((0 until EggHuntModel.COUNT).map { model.getEgg(it).isFound }, (0 until EggHuntModel.COUNT).map { copy.getEgg(it).isFound })
    }
}
