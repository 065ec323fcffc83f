package app.completion

/**
 * Detects the LSP `languageId` for a file path from its name/extension.
 *
 * This is a pragmatic extension map rather than exhaustive.
 * Unknown extensions map to `plaintext`.
 */
object LanguageIds {

    /** Extension (lowercased, no dot) to LSP languageId. */
    private val extensionLanguages: Map<String, String> = mapOf(
        // JVM
        "kt" to "kotlin", "kts" to "kotlin",
        "java" to "java",
        "scala" to "scala",
        "groovy" to "groovy", "gradle" to "groovy",
        // Web / JS
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript",
        "tsx" to "typescriptreact",
        "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
        "jsx" to "javascriptreact",
        // Other major languages
        "py" to "python", "pyi" to "python",
        "go" to "go",
        "rs" to "rust",
        "swift" to "swift",
        "m" to "objective-c", "mm" to "objective-cpp",
        "c" to "c", "h" to "c",
        "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "hh" to "cpp",
        "cs" to "csharp",
        "rb" to "ruby",
        "php" to "php",
        "dart" to "dart",
        "lua" to "lua",
        "r" to "r",
        "jl" to "julia",
        "ex" to "elixir", "exs" to "elixir",
        "erl" to "erlang",
        "hs" to "haskell",
        "clj" to "clojure",
        "fs" to "fsharp",
        "zig" to "zig",
        // Web frameworks / data formats
        "vue" to "vue",
        "svelte" to "svelte",
        "html" to "html", "htm" to "html",
        "css" to "css",
        "scss" to "scss",
        "less" to "less",
        "json" to "json", "jsonc" to "jsonc",
        "yaml" to "yaml", "yml" to "yaml",
        "toml" to "toml",
        "xml" to "xml",
        "md" to "markdown", "mdx" to "mdx",
        "sql" to "sql",
        "sh" to "shellscript", "bash" to "shellscript", "zsh" to "shellscript",
        "ps1" to "powershell",
        "tf" to "terraform",
        "proto" to "proto3",
        "graphql" to "graphql", "gql" to "graphql",
        "dockerfile" to "dockerfile",
        "makefile" to "makefile",
    )

    /**
     * The LSP languageId for the file at [path], or `plaintext` when unknown.
     *
     * Checks the base filename first (e.g. `Dockerfile`, `Makefile`), then the
     * lowercased extension.
     */
    fun languageIdForPath(path: String): String {
        // Everything after the last '/' is the name. Lowercasing makes both name and extension
        // checks case-insensitive, so "Dockerfile" and "DOCKERFILE" both match.
        val fileName = path.substringAfterLast('/').lowercase()
        // Covers variant names such as "dockerfile.dev". Its extension, "dev", has no entry and
        // would otherwise give plaintext.
        if (fileName == "dockerfile" || fileName.startsWith("dockerfile.")) return "dockerfile"
        // This is an exact match only. "Makefile.am" falls through to its extension "am", which
        // has no entry.
        if (fileName == "makefile") return "makefile"
        // Git's commit-message file.
        if (fileName == "commit_editmsg") return "git-commit"

        // This takes the text after the last dot, so "app.test.ts" gives "ts" and ".bashrc" gives
        // "bashrc". A name with no dot finds no entry and gives plaintext.
        val extension = fileName.substringAfterLast('.', missingDelimiterValue = "")
        return extensionLanguages[extension] ?: "plaintext"
    }
}
