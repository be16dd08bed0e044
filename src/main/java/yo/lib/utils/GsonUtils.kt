package yo.lib.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** Reads JSON into an object of a serializable class; unknown keys are skipped. */
object GsonUtils {
    /**
     * Keys that the class does not declare are skipped instead of failing the read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The class must have a serializer; a JSON null as the whole text ends in an
     * IllegalStateException.
     */
    @JvmStatic
    fun fromJson(text: String, type: Class<*>): Any = checkNotNull(json.decodeFromString(serializer(type), text))
}
