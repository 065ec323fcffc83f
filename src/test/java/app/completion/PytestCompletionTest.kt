/*
 * Checks the pytest fixture source of server-tier completion: which fixtures are offered inside a
 * test's parameter list, in what order, and where their replacement starts. Each test writes
 * conftest.py files under a project folder in the temp dir and builds a fresh Engine over it. It
 * then sends a buffer whose caret is marked by |, and fixtures keeps only the items whose source
 * is pytest. For the file being edited, completion reads the buffer's text, not the file on disk.
 */
package app.completion

import com.altatix.client.request.BufferSync
import com.altatix.client.request.CompletionRequest
import com.altatix.client.response.CompletionResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PytestCompletionTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The engine's root is the project folder inside the temp dir, so the cache folder lies
     * outside the project.
     */
    private val root get() = dir.resolve("project")

    private fun write(file: String, text: String) {
        val path = root.resolve(file)
        Files.createDirectories(path.parent)
        // trimIndent strips the raw-string indentation, and a final newline is added.
        Files.writeString(path, text.trimIndent() + "\n")
    }

    private fun engine() = Engine(root, mapOf("COMPLETION_CACHE_DIR" to dir.resolve("cache").toString()))

    /** Completes in the server tier at the `|` of [marked], sent as the buffer of [file]. */
    private fun complete(engine: Engine, file: String, marked: String): CompletionResponse = runBlocking {
        // The | marks the caret: its index becomes the offset, and the text sent has it removed.
        // For "ab|c", the offset is 2 and the text is "abc".
        val offset = marked.indexOf('|')
        val text = marked.removeRange(offset, offset + 1)
        engine.handler.complete(CompletionRequest(BufferSync(file, "w1", 1, text = text, length = text.length), offset, "server"))
    }

    private fun fixtures(engine: Engine, file: String, marked: String) =
        complete(engine, file, marked).items.filter { it.source == "pytest" }

    private fun labels(engine: Engine, file: String, marked: String) = fixtures(engine, file, marked).map { it.label }

    @Test
    fun completesConftestFixturesThenBuiltinsInATestsParameters() {
        write("tests/conftest.py", """
            import pytest

            @pytest.fixture
            def tmp_db():
                return {}
        """)
        val marked = "import pytest\n\ndef test_x(tmpdir, tmp|\n"
        val response = complete(engine(), "tests/test_a.py", marked)
        assertEquals("ok", response.status)
        val items = response.items.filter { it.source == "pytest" }
        val names = items.map { it.label }
        // The conftest fixture tmp_db comes first and is described by its project-relative path;
        // the built-in tmp fixtures come after it.
        assertEquals("tmp_db", names.firstOrNull(), "$names")
        assertEquals("tests/conftest.py", items.first().description)
        assertTrue(names.containsAll(listOf("tmp_path", "tmp_path_factory", "tmpdir_factory")), "$names")
        assertTrue(names.indexOf("tmp_path") > names.indexOf("tmp_db"))
        assertFalse("tmpdir" in names, "an already written parameter is offered: $names")
        assertFalse("capsys" in names, "a fixture not matching the typed prefix is offered: $names")
        // Accepting an item replaces the typed "tmp", as for the other sources.
        val wordStart = marked.indexOf("tmp|")
        // The response start and every item's start are the offset of the t in "tmp", not the
        // caret offset.
        assertEquals(wordStart, response.start)
        assertTrue(items.all { it.start == wordStart }, "item starts ${items.map { it.start }}, word starts at $wordStart")
    }

    @Test
    fun theTestFilesOwnFixtureComesFirstAndOnlyDecoratedFunctionsAreFixtures() {
        // The root conftest imports fixture directly, renames one fixture through name= and has an
        // undecorated helper. The nearer tests/conftest has a decorator spread over lines, a
        // second db, doctest_namespace and a staticmethod-decorated function.
        write("conftest.py", """
            from pytest import fixture

            @fixture
            def db_far():
                pass

            @fixture
            def db():
                pass

            @fixture(name="db_renamed")
            def make_it():
                pass

            def db_helper():
                pass
        """)
        write("tests/conftest.py", """
            import pytest

            @pytest.fixture(
                scope="session",
            )
            def db_session_near():
                pass

            @pytest.fixture
            def db():
                pass

            @pytest.fixture
            def doctest_namespace():
                return {}

            @staticmethod
            def db_static():
                pass
        """)
        // On disk the test file has no fixture yet: the buffer's text is what counts.
        write("tests/test_b.py", "def test_old(): pass")
        val buffer = """
            import pytest

            @pytest.fixture
            def db_local():
                pass

            def test_y(d|
        """.trimIndent()
        val items = fixtures(engine(), "tests/test_b.py", buffer)
        val names = items.map { it.label }
        assertEquals("db_local", names.firstOrNull(), "$names")
        // Fixtures from both conftest levels appear, including the one exposed through name=.
        assertTrue(names.containsAll(listOf("db_session_near", "db_far", "db_renamed")), "$names")
        // A name defined at several levels is offered once, from the nearest file.
        assertEquals(listOf("tests/conftest.py"), items.filter { it.label == "db" }.map { it.description })
        // doctest_namespace is also a built-in pytest fixture, and the definition in
        // tests/conftest.py is the one offered.
        assertEquals(listOf("tests/conftest.py"), items.filter { it.label == "doctest_namespace" }.map { it.description })
        // Undecorated functions, staticmethod-decorated functions and the function behind a
        // renamed fixture are not offered under their own names.
        assertFalse(names.any { it in listOf("db_helper", "db_static", "make_it") }, "$names")
    }

    @Test
    fun namesAlreadyWrittenAreLeftOut() {
        val engine = engine()
        val file = "tests/test_c.py"
        // After the caret, and past a line with multi-byte text (the slot is found by UTF-8 byte offset).
        val after = labels(engine, file, "\"\"\"Größe 😀\"\"\"\ndef test_x(tm|, tmp_path):\n    pass\n")
        // The caret follows "tm", and tmp_path is already written later in the same list, so
        // tmp_path is left out while tmp_path_factory stays.
        assertTrue("tmp_path_factory" in after, "$after")
        assertFalse("tmp_path" in after, "$after")
        // Over several lines; an annotation, a default and a string are not parameters.
        val names = labels(engine, file, "def test_x(\n    tmpdir,\n    cache: \"tmp_path\" = capsys,\n    |\n):\n    pass\n")
        // tmpdir and cache are the written parameters. tmp_path and capsys appear only as an
        // annotation string and a default, so they stay offered.
        assertFalse(names.any { it in listOf("tmpdir", "cache") }, "$names")
        assertTrue(names.containsAll(listOf("tmp_path", "capsys")), "$names")
    }

    @Test
    fun aFixtureDoesNotOfferItselfButDoesOfferTheOneItOverrides() {
        write("conftest.py", "import pytest\n\n@pytest.fixture\ndef db():\n    pass")
        val engine = engine()
        // The caret is in db_local's own parameters: db_local is not offered, but db from the root
        // conftest is.
        val inTest = labels(engine, "tests/test_d.py", "import pytest\n\n@pytest.fixture\ndef db_local(db|):\n    pass\n")
        assertFalse("db_local" in inTest, "$inTest")
        assertTrue("db" in inTest, "$inTest")
        // A db fixture in tests/conftest.py can take the db it overrides, so db is offered from
        // the root conftest.py.
        val overriding = fixtures(engine, "tests/conftest.py", "import pytest\n\n@pytest.fixture\ndef db(d|):\n    pass\n")
        assertEquals(listOf("conftest.py"), overriding.filter { it.label == "db" }.map { it.description })
    }

    @Test
    fun nothingOutsideAParameterListOrOutsideATestFile() {
        write("conftest.py", "import pytest\n\n@pytest.fixture\ndef tmp_db():\n    pass")
        val engine = engine()
        val inParameters = "def test_x(tm|):\n    pass\n"
        // Files named test_*.py, *_test.py and conftest.py get fixtures; helpers.py gets none.
        assertTrue("tmp_db" in labels(engine, "tests/test_e.py", inParameters))
        assertTrue("tmp_db" in labels(engine, "tests/e_test.py", inParameters))
        assertTrue("tmp_db" in labels(engine, "tests/conftest.py", inParameters))
        assertEquals(emptyList<String>(), labels(engine, "tests/helpers.py", inParameters))
        // Nothing is offered in a function body, in a return annotation after "->" even with
        // parentheses in a default and in a string, or in module-level code before a def.
        assertEquals(emptyList<String>(), labels(engine, "tests/test_e.py", "def test_x(tmp_path):\n    tm|\n"))
        assertEquals(emptyList<String>(), labels(engine, "tests/test_e.py", "def test_x(a=(1), b=\")\") -> tm|:\n    pass\n"))
        assertEquals(emptyList<String>(), labels(engine, "tests/test_e.py", "tm|\n\ndef test_x(a):\n    pass\n"))
    }
}
