package yo.lib.mp.model.location

/**
 * Location ids: "<source>:<number>", such as "gn:2640729" for a GeoNames place. A bare number is
 * a GeoNames id. Ids starting with "#" name a role, such as "#home".
 */
object LocationId {
    const val HOME = "#home"

    /**
     * Only an all-digit id gets "gn:". "2640729" becomes "gn:2640729", while "" and "#home" stay
     * as they are.
     */
    @JvmStatic
    fun normalizeId(id: String): String = if (id.isNotEmpty() && id.all { it.isDigit() }) "gn:$id" else id

    /**
     * Null and "" both give null.
     */
    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = if (id.isNullOrEmpty()) null else normalizeId(id)
}
