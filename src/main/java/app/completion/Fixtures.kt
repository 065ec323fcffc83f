/*
 * Finds the pytest fixtures a test file can use, and which def's parameter list the caret is in.
 * FixtureFiles.locate climbs from the file's folder to the root collecting conftest.py files, and
 * paths puts the file itself first. FixtureCollector reads each file in fileLister order through
 * readSrc, splits it into logical lines and pairs fixture decorators with the def that follows, so
 * the order of fileLister decides which definition of a name wins. FixtureIndex.slotFor turns a
 * UTF-8 byte offset into a char index and scans the nearest def's parameters for names already
 * written. Both scanners share skipLiteral to step over strings and comments.
 */
package app.completion

import java.nio.file.Files
import java.nio.file.Path

/** The files whose pytest fixtures a test file sees. */
object FixtureFiles {
    /** A test file and the conftest.py files that exist from its folder up to the root, nearest first. */
    class Located(val file: Path, val conftests: List<Path>)

    /**
     * Both paths are normalized first so a ".." segment cannot mislead startsWith. For root /r and
     * file /r/a/test_x.py, the loop checks /r/a/conftest.py, then /r/conftest.py, and stops at /.
     * The returned file is the path as passed in, not the normalized one.
     */
    fun locate(root: Path, file: Path): Located {
        val top = root.normalize()
        val start = file.normalize()
        val conftests = mutableListOf<Path>()
        /**
         * A file outside the root gets no conftest files at all.
         */
        if (start.startsWith(top)) {
            var dir: Path? = start.parent
            while (dir != null && dir.startsWith(top)) {
                val conftest = dir.resolve("conftest.py")
                // When the file is itself a conftest.py, it is not listed a second time among its
                // own conftests.
                if (conftest != start && Files.isRegularFile(conftest)) conftests.add(conftest)
                dir = dir.parent
            }
        }
        return Located(file, conftests)
    }

    /** The test file itself, then the conftest.py files from its folder up to the root. */
    fun paths(located: Located): List<Path> = listOf(located.file) + located.conftests
}

class Fixture(val name: String, val file: Path)

class FixtureCollector(
    private val rootPath: Path,
    private val readSrc: (Path) -> String?,
    private val fileLister: List<Path>,
) {
    /**
     * The fixtures defined in the listed files, nearest first; a name is kept only where first
     * found, and the [owner] def in [current] does not offer itself.
     */
    fun collect(current: Path, owner: String): List<Fixture> {
        // seen holds every name already offered, so a name found in an earlier file shadows the
        // same name in every later file.
        val seen = mutableSetOf<String>()
        val fixtures = mutableListOf<Fixture>()
        for (file in fileLister) {
            // A file that readSrc cannot supply (null) is skipped rather than ending the
            // collection.
            val src = readSrc(file) ?: continue
            for (name in fixtureNames(src)) {
                // Only the owner's own definition is skipped, so a same-named fixture in another
                // listed file is still offered, as pytest lets an overriding fixture request the
                // one it overrides.
                if (file == current && name == owner) continue
                // Set.add returns false on a duplicate, which is what drops the later definitions.
                if (seen.add(name)) fixtures += Fixture(name, file)
            }
        }
        return fixtures
    }

    /** The names of the functions decorated as fixtures in [src], in file order. */
    private fun fixtureNames(src: String): List<String> {
        val names = mutableListOf<String>()
        // Null while no fixture decorator waits for its def; empty when the def gives the name.
        var pending: String? = null
        // Lines arrive already joined and stripped of comments, so a decorator whose arguments
        // span several lines is matched as one line, and a line holding only a comment arrives
        // empty.
        for (line in logicalLines(src)) {
            val def = DEF_LINE.find(line)
            when {
                // Blank lines keep a waiting decorator, so a blank or comment line between a
                // decorator and its def does not lose it.
                line.isEmpty() -> {}
                // Other decorators leave pending as it is, so a fixture decorator stacked with
                // other decorators still reaches its def.
                line.startsWith("@") -> if (FIXTURE.containsMatchIn(line)) {
                    // Group 1 is the opening quote, which the backreference must close, and group
                    // 2 is the name. For @pytest.fixture(name="db") followed by def make_db(), the
                    // name kept is db; a bare @fixture over def client() keeps client.
                    pending = NAME_ARG.find(line)?.groupValues?.get(2) ?: ""
                }
                // Any def ends the wait, fixture or not, and any other statement (the else branch)
                // drops a waiting decorator, so a decorator that does not sit directly on a def
                // yields nothing.
                def != null -> {
                    if (pending != null) names += pending.ifEmpty { def.groupValues[1] }
                    pending = null
                }
                else -> pending = null
            }
        }
        return names
    }

    companion object {
        /**
         * Lines are trimmed before matching, so this also matches methods, nested defs and async
         * defs.
         */
        private val DEF_LINE = Regex("""^(?:async\s+)?def\s+(\w+)""")
        private val FIXTURE = Regex("""^@\s*(?:pytest\s*\.\s*)?fixture\b""")
        /**
         * Only a literal name made of word characters counts; a name built from an expression is
         * not seen.
         */
        private val NAME_ARG = Regex("""\bname\s*=\s*(['"])(\w+)\1""")

        private val BUILTINS = mapOf(
            "cache" to "Store and retrieve values across test runs",
            "capfd" to "Capture output to file descriptors 1 and 2 as text",
            "capfdbinary" to "Capture output to file descriptors 1 and 2 as bytes",
            "caplog" to "Access and control log capturing",
            "capsys" to "Capture writes to sys.stdout and sys.stderr as text",
            "capsysbinary" to "Capture writes to sys.stdout and sys.stderr as bytes",
            "doctest_namespace" to "Dict injected into the namespace of doctests",
            "monkeypatch" to "Temporarily patch attributes, items, environment variables and sys.path",
            "pytestconfig" to "The session's pytest.Config object",
            "record_property" to "Add extra properties to the test's JUnit XML report",
            "record_testsuite_property" to "Add properties to the JUnit XML test suite",
            "record_xml_attribute" to "Add extra XML attributes to the test's testcase element",
            "recwarn" to "Record the warnings raised by the test",
            "request" to "Information on the requesting test and its fixtures",
            "tmp_path" to "A temporary directory unique to the test, as a pathlib.Path",
            "tmp_path_factory" to "Session-scoped factory of temporary directories as pathlib.Path",
            "tmpdir" to "A temporary directory unique to the test, as a py.path.local",
            "tmpdir_factory" to "Session-scoped factory of temporary directories as py.path.local",
        )

        /** Whether the file name is test_*.py, *_test.py or conftest.py. */
        fun isTestFile(path: String): Boolean {
            // Both separators are stripped, so Windows and POSIX paths give the same name. For
            // example, src\tests\test_api.py gives test_api.py; api_test.py also qualifies, while
            // testing.py does not.
            val name = path.substringAfterLast('/').substringAfterLast('\\')
            return name == "conftest.py" || name.endsWith("_test.py") ||
                (name.startsWith("test_") && name.endsWith(".py"))
        }

        /** pytest's built-in fixtures, by name, with a short description. */
        fun builtinFixtures(): Map<String, String> = BUILTINS
    }
}

object FixtureIndex {
    /** The def whose parameter list holds the caret, and the parameter names already written. */
    class Slot(val owner: String, val taken: Set<String>)

    /**
     * The match ends at the opening parenthesis, so range.last is the index of that '(' and the
     * scan starts just after it.
     */
    private val DEF = Regex("""(?m)^[ \t]*(?:async[ \t]+)?def[ \t]+(\w+)[ \t]*\(""")

    /** The slot at [utf8Offset], a byte offset in the UTF-8 text, or null outside a def's parameters. */
    fun slotFor(text: String, utf8Offset: Int): Slot? {
        val caret = charOffset(text, utf8Offset)
        /**
         * Only defs whose '(' lies before the caret count, and of those the last one, the nearest
         * above the caret, is taken. With no def before the caret, the result is null.
         */
        val def = DEF.findAll(text).takeWhile { it.range.last < caret }.lastOrNull() ?: return null
        // Names with their start, gathered up to the matching ')' or, when the list is not closed
        // yet, up to the end of the caret's line.
        val names = mutableListOf<Pair<String, Int>>()
        /**
         * depth counts brackets nested inside the list, so a default such as x=(1, 2) neither ends
         * the list nor splits it at its comma. expectName is true at the start and after each
         * top-level comma.
         */
        var closed = false
        var depth = 0
        var expectName = true
        var i = def.range.last + 1
        while (i < text.length) {
            val c = text[i]
            val skip = skipLiteral(text, i)
            if (skip > i) {
                // A string skipped in name position ends that position, while a comment leaves it
                // as it was, so a parameter on the line after a comment is still read.
                if (c != '#') expectName = false
                i = skip
                continue
            }
            when {
                c in "([{" -> depth++
                c in ")]}" -> if (depth-- == 0) {
                    if (i < caret) return null
                    closed = true
                    break
                }
                c == ',' && depth == 0 -> expectName = true
                // Leading stars keep the name position (see the branch below), so *args and
                // **kwargs record args and kwargs. Anything else, such as ':' before an annotation
                // or '=' before a default, ends it, so x: int = 1 records only x.
                expectName && depth == 0 && (c.isLetter() || c == '_') -> {
                    var end = i
                    while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
                    // The word at the caret is the one being typed.
                    if (caret !in i..end) names += text.substring(i, end) to i
                    expectName = false
                    i = end
                    continue
                }
                !c.isWhitespace() && c != '*' -> expectName = false
            }
            i++
        }
        /**
         * An unclosed list is scanned on to the end of the text, so names gathered past the
         * caret's line, which belong to later code, are cut off here.
         */
        val limit = if (closed) text.length else text.indexOf('\n', caret).let { if (it < 0) text.length else it }
        /**
         * The set drops duplicates and order; the owner is the def's name from the first group.
         */
        return Slot(def.groupValues[1], names.filter { it.second < limit }.map { it.first }.toSet())
    }

    /** The char offset of the UTF-8 byte offset [utf8Offset] in [text]. */
    private fun charOffset(text: String, utf8Offset: Int): Int {
        // Each code point adds its UTF-8 length, 1 to 4 bytes, until the byte count reaches the
        // offset. In "é=1", offset 2 gives char index 1; an offset inside a multi-byte character
        // rounds up to the char after it, and an offset past the end gives text.length.
        var bytes = 0
        var i = 0
        while (i < text.length && bytes < utf8Offset) {
            val cp = text.codePointAt(i)
            bytes += when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // Supplementary code points take two chars, so the index advances by charCount, not by
            // one.
            i += Character.charCount(cp)
        }
        return i
    }
}

/** The index after the string literal or comment starting at [i], or [i] when none starts there. */
private fun skipLiteral(text: String, i: Int): Int {
    val c = text[i]
    // The comment ends before its newline, which is left for the callers to see as a line end.
    if (c == '#') return text.indexOf('\n', i).let { if (it < 0) text.length else it }
    if (c != '"' && c != '\'') return i
    // Triple quotes are tested first, so """ is not taken for an empty "" string followed by a
    // stray quote.
    val quote = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
    var j = i + quote.length
    while (j < text.length) {
        when {
            // A backslash skips the escaped character, so \" does not end the string. The skip may
            // pass the end, which the loop treats as the end of the text.
            text[j] == '\\' -> j += 2
            text.startsWith(quote, j) -> return j + quote.length
            // An unclosed single-quoted string stops at its line's end instead of swallowing the
            // rest of the source.
            quote.length == 1 && text[j] == '\n' -> return j
            else -> j++
        }
    }
    return text.length
}

/** The logical lines of Python [src], trimmed, without comments; bracketed and continued lines are joined. */
private fun logicalLines(src: String): List<String> {
    val lines = mutableListOf<String>()
    val line = StringBuilder()
    // depth counts open brackets; only a newline at depth zero ends a logical line, so a newline
    // inside brackets stays inside the joined line.
    var depth = 0
    var i = 0
    while (i < src.length) {
        val c = src[i]
        val skip = skipLiteral(src, i)
        if (skip > i) {
            // String text is kept so decorator arguments such as name="db" stay visible, while
            // comments are dropped.
            if (c != '#') line.append(src, i, skip)
            i = skip
            continue
        }
        when {
            // A backslash before a newline joins the next physical line to this one, and both
            // characters are left out.
            c == '\\' && src.startsWith("\n", i + 1) -> {
                i += 2
                continue
            }
            c == '\n' && depth == 0 -> {
                lines += line.toString().trim()
                line.clear()
                i++
                continue
            }
            c in "([{" -> depth++
            c in ")]}" -> depth = maxOf(0, depth - 1)
        }
        line.append(c)
        i++
    }
    // The text after the last newline is added too, even when it is empty.
    lines += line.toString().trim()
    return lines
}
