package app.completion

object DocCommentExtractor {
    /**
     * Walk the comment block that sits directly above the symbol declaration and
     * return its prose body (or null if there isn't one). Two block shapes:
     *  - KDoc / Javadoc: `/** ... */` with ` * ` prefixes on interior lines.
     *  - Run of line comments starting with one of [commentPrefixes], with the marker stripped.
     *
     * Annotation/attribute lines directly above the comment are skipped.
     */
    fun extractDocComment(lines: List<String>, commentPrefixes: List<String>): String? {
        // Skip annotation lines upward to the closing line of the comment block.
        var end = lines.size - 2  // index in `lines`; last index is the declaration itself.
        while (end >= 0) {
            val trimmed = lines[end].trim()
            if (trimmed.startsWith("@") || trimmed.startsWith("#[")) { end--; continue }
            break
        }
        // Null when there are fewer than two lines or only annotations sit above the declaration.
        if (end < 0) return null

        val endLine = lines[end].trim()
        val raw: String = if (endLine.endsWith("*/")) {
            val openLine = (end downTo 0).firstOrNull { lines[it].contains("/*") } ?: return null
            // Each interior line is trimmed and loses up to two `*` and one space, so " * text"
            // becomes "text".
            lines.subList(openLine, end + 1).joinToString("\n")
                .substringAfter("/*").substringBeforeLast("*/")
                .lineSequence()
                .map { it.trim().removePrefix("*").removePrefix("*").removePrefix(" ") }
                .joinToString("\n")
        } else {
            if (commentPrefixes.none { endLine.startsWith(it) }) return null
            var start = end
            // Extends upward while the line above also starts with a comment prefix.
            while (start > 0 && commentPrefixes.any { lines[start - 1].trim().startsWith(it) }) start--
            lines.subList(start, end + 1).joinToString("\n") { line ->
                val t = line.trim()
                // The first matching prefix is stripped, so put `///` before `//` or "/// x"
                // leaves "/ x".
                t.removePrefix(commentPrefixes.first { t.startsWith(it) }).removePrefix(" ")
            }
        }
        // Surrounding newlines and spaces are dropped; a blank body yields null.
        val text = raw.trim('\n', ' ')
        return text.ifBlank { null }
    }
}
