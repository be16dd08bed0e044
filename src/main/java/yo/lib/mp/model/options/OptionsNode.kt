/*
 * Base class for an options tree. Each node handles its own fields in doReadJson and doWriteJson,
 * then recurses into its children under their name keys. Property changes call invalidate, which
 * forwards to YoModel.options except while this node is reading.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement

import kotlinx.serialization.json.JsonObject

import kotlin.reflect.KProperty

import rs.lib.mp.json.JsonUtil

import core.Dispatcher

import yo.lib.mp.model.YoModel

open class OptionsNode(val name: String) {

    private val children = ArrayList<OptionsNode>()

    private var isReading = false

    /**
     * Only a differing value invalidates, so reassigning the same value never triggers a save.
     */
    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue != oldValue) invalidate()
    }

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    fun invalidate() {
        if (isReading) return
        YoModel.options.invalidate()
    }

    fun readJson(json: JsonObject?) {
        // The flag covers only this node's own doReadJson. Children set their own flag during
        // their own readJson.
        isReading = true
        doReadJson(json)
        isReading = false
        children.forEach {
            it.readJson(JsonUtil.getObject(json, it.name))
        }
    }

    protected open fun doReadJson(json: JsonObject?) {

    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Dispatcher.main().checkThread()
        doWriteJson(parent)

        children.forEach {
            val map = LinkedHashMap<String, JsonElement>()
            it.writeJson(map)
            // Children that write nothing are left out of the parent object entirely.
            if (map.isNotEmpty()) {
                JsonUtil.setObject(parent, it.name, JsonObject(map))
            }
        }
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {

    }

}
