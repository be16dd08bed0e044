package permission

/** Told the answer to a permission request: one result a permission, PackageManager.PERMISSION_GRANTED or _DENIED. */
fun interface PermissionCallback {
    /**
     * One result for each requested permission, in request order; empty when dismissed.
     */
    fun onResult(results: IntArray)
}
