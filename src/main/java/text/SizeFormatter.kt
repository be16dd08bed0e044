package text

/** A count of bytes as a short text: 512 B, 1.5 KB, 3.2 MB, 1.1 GB. */
object SizeFormatter {
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        for (unit in listOf("KB", "MB", "GB")) {
            // GB is the top unit, so larger sizes stay in GB, such as "2048.0 GB".
            if (value < 1024 || unit == "GB") return String.format("%.1f %s", value, unit)
            value /= 1024
        }
        return ""
    }
}
