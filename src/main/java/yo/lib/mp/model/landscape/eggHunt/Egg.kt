/*
 * Holds one hunt egg's appearance and found state. Its constructor inserts it into the model's
 * list at index id, so eggs must be created in ascending id order from 0. Becoming found notifies
 * the model before the egg's own onChange fires.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

class Egg(private val model: EggHuntModel, val id: Int) {
    var color = -1
    var isFound: Boolean = false
        set(value) {
            // Setting the current value again fires nothing, and a change to false fires only
            // onChange.
            if (field == value) return

            field = value
            if (value) {
                model.handleEggFound(this)
            }
            this.onChange.dispatch(null)
        }
    lateinit var landscapeId: String
    var onChange = Signal<Any?>()
    var spotColor = 0
    var spotsVisible: Boolean = false

    init {
        model.eggs.add(id, this)
    }

    fun readJson(parent: JsonObject) {
        isFound = JsonUtil.getBoolean(parent, "found", false)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // An egg that has not been found writes nothing, so the caller can drop its empty map.
        if (this.isFound) {
            JsonUtil.setInt(parent, "id", this.id)
            JsonUtil.setBoolean(parent, "found", this.isFound, false)
        }
    }
}
