/*
 * Owns the fifteen hunt eggs with their fixed appearance and landscape, plus the enabled and
 * welcome-seen flags, and saves and restores found state as JSON. Because each Egg inserts itself
 * during init, list index equals egg id, and getEgg and readJson depend on that. An egg becoming
 * found calls handleEggFound, which fires onEggFound and then onChange. onEnabledChange fires only
 * when isEnabled changes.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

import core.Logger

class EggHuntModel {
    @JvmField
    var onEnabledChange = Signal<Any?>()
    /**
     * The Egg constructors in init fill this list, and index i holds the egg with id i.
     */
    val eggs = ArrayList<Egg>(COUNT)
    @JvmField
    var onEggFound = Signal<Any?>()
    var isEnabled: Boolean = false
        set(value) {
            if (field == value) {
                return
            }

            field = value
            this.onEnabledChange.dispatch(null)
        }
    var isWelcomeSeen: Boolean = false
        set(value) {
            if (field == value) {
                return
            }

            field = value
            this.onChange.dispatch(null)
        }
    @JvmField
    var onChange = Signal<Any?>()

    companion object {
        // This must equal the number of eggs created in init, because readJson rejects ids above
        // COUNT - 1.
        const val COUNT = 15

        const val ID_VILLAGE_1 = 0
        const val ID_VILLAGE_2 = 1
        const val ID_SEASIDE = 2
        const val ID_AIRPORT = 3
        const val ID_ORIENTAL = 4
        const val ID_VALLEY = 5
        const val ID_TOWN_1 = 6
        const val ID_TOWN_2 = 7
        const val ID_TOWN_BUNNY_3 = 8
        const val ID_TOWN_BUNNY_4 = 9
        const val ID_TOWN_BUNNY_5 = 10
        const val ID_AMERICANA_1 = 11
        const val ID_AMERICANA_2 = 12
        const val ID_STATION_1 = 13
        const val ID_STATION_2 = 14
    }

    init {
        // Eggs are created in ascending id order because each Egg inserts at index id. Creating id
        // 5 while the list holds four eggs would throw IndexOutOfBoundsException.
        var egg = Egg(this, ID_VILLAGE_1)
        egg.color = 0x68c8ff
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"

        egg = Egg(this, ID_VILLAGE_2)
        egg.color = 0x1c5a29
        egg.spotColor = 0x89c786
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"

        egg = Egg(this, ID_SEASIDE)
        egg.color = 0x20962b
        egg.spotColor = 0xcccccc
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.seaside"

        egg = Egg(this, ID_AIRPORT)
        egg.color = 0xff8468
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.airport"

        egg = Egg(this, ID_ORIENTAL)
        egg.color = 0x433837
        egg.spotColor = 0x7e7173
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.oriental"

        egg = Egg(this, ID_VALLEY)
        egg.color = 0x6a5945
        egg.spotColor = 0xa29383
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.valley"

        egg = Egg(this, ID_TOWN_1)
        egg.color = 0x23a7cd
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, ID_TOWN_2)
        egg.color = 0x516887
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"

        // The three bunny eggs keep the defaults: color -1, spotColor 0 and no spots.
        egg = Egg(this, ID_TOWN_BUNNY_3)
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, ID_TOWN_BUNNY_4)
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, ID_TOWN_BUNNY_5)
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, ID_AMERICANA_1)
        egg.color = 0xdd6e68
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.americana"

        egg = Egg(this, ID_AMERICANA_2)
        egg.color = 0x5e7083
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.americana"

        egg = Egg(this, ID_STATION_1)
        egg.color = 0x68c8ff
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.station"

        egg = Egg(this, ID_STATION_2)
        egg.color = 0x8cc449
        egg.spotsVisible = true
        egg.spotColor = 0xaeee62
        egg.landscapeId = "com.yowindow.station"
    }

    /**
     * Counts the eggs that are not yet found, giving 15 on a fresh model and 0 once all are found.
     */
    fun findMissingEggsCount(): Int {
        val n = eggs.size
        var result = 0
        for (i in 0 until n) {
            val egg = eggs[i]
            if (!egg.isFound) {
                result++
            }
        }
        return result
    }

    /**
     * Returns the first missing egg whose landscapeId matches. With no match it returns the last
     * missing egg, or null if all are found. Example: with eggs 0 to 5 found and the town id, it
     * returns egg 6; with a null id it returns egg 14.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        val n = eggs.size
        var result: Egg? = null
        for (i in 0 until n) {
            val egg = eggs[i]
            if (!egg.isFound) {
                result = egg
                if (landscapeId == egg.landscapeId) {
                    return egg
                }
            }
        }
        return result
    }

    /**
     * Because index equals id, any id outside 0 to COUNT - 1 throws IndexOutOfBoundsException.
     */
    fun getEgg(id: Int): Egg {
        return eggs[id]
    }

    /**
     * Egg's isFound setter calls this, and onEggFound carries the egg inside an EggEvent.
     */
    fun handleEggFound(egg: Egg) {
        this.onEggFound.dispatch(EggEvent(egg))
        this.onChange.dispatch(null)
    }

    /**
     * Only found states are restored. Eggs missing from the array keep their current state, and
     * each stored found egg fires onEggFound and onChange as it is set.
     */
    fun readJson(json: JsonObject?) {
        isWelcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false)
        // When there is no egg array, only the welcome flag is restored.
        val eggArray = JsonUtil.getArray(json, "egg") ?: return
        val n = eggArray.size
        for (i in 0 until n) {
            val eggJson = eggArray[i] as JsonObject
            val eggId = JsonUtil.getInt(eggJson, "id", -1)
            // An entry without an id reads as -1, and an id above 14 has no egg; both are logged
            // and skipped.
            if (eggId == -1) {
                Logger.error("id not found for egg, node...\n$eggJson")
                continue
            }
            if (eggId > EggHuntModel.COUNT - 1) {
                Logger.error("unexpected egg id")
                continue
            }

            val egg = eggs[eggId]
            egg.readJson(eggJson)
            egg.isFound = JsonUtil.getBoolean(eggJson, "found", false)
        }
    }

    /**
     * Each egg that changes fires its own onChange, and the model's onChange then fires once at
     * the end.
     */
    fun restart() {
        val n = eggs.size
        for (i in 0 until n) {
            val egg = eggs[i]
            egg.isFound = false
        }
        this.onChange.dispatch(null)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val eggs = ArrayList<JsonObject>()
        val n = this.eggs.size
        for (i in 0 until n) {
            val egg = this.eggs[i]
            val map = mutableMapOf<String, JsonElement>()
            // An egg that is not found leaves its map empty, so only found eggs are saved. The egg
            // key is still written even when the array is empty.
            egg.writeJson(map)
            if (map.isEmpty()) {
                continue
            }
            eggs.add(JsonObject(map))
        }
        JsonUtil.setElement(parent, "egg", JsonArray(eggs))
        JsonUtil.setBoolean(parent, "welcomeSeen", isWelcomeSeen, false)
    }
}
