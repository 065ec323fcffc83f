/*
 * Maps a file path to the completion-language settings for its file type. Each language is a
 * DefaultCompletionLanguage built once from a keyword set, its extensions and optional operator,
 * comment-marker and signature settings. The named languages are gathered into one list, which is
 * flattened into an extension-to-language map when the object initializes. findLanguage reads the
 * lowercased extension of the last path segment and looks it up there, falling back to a
 * plain-text language. Object properties initialize top to bottom, so each value must be declared
 * after everything it reads.
 */
package app.completion

import com.altatix.completion.language.SignatureStyle

/**
 * Being an object, the keyword sets and the extension map are built once, on first access, and
 * shared by all callers.
 */
object LanguageRegistry {
  /**
   * Operator and comment-marker lists here put a longer token ahead of a shorter one it begins
   * with, such as "?." before "." here and "///" before "//" for Rust. Keep that order when adding
   * entries.
   */
  private val kotlinLanguage = DefaultCompletionLanguage(
    name = "kotlin",
    displayName = "Kotlin",
    extensions = setOf("kt", "kts"),
    keywords =
      parseWordList(
        """
      abstract annotation as break by catch class companion const constructor continue crossinline data do else enum
      expect external false final finally for fun if import in infix init inline inner interface internal is lateinit
      noinline null object open operator out override package private protected public reified return sealed super
      suspend tailrec this throw true try typealias val value var vararg when where while
      """
      ),
    memberOperators = listOf("?.", "::", "."),
    edit = ImportEditor.createProvider(),
  )

  private val javaLanguage = DefaultCompletionLanguage(
    name = "java",
    displayName = "Java",
    extensions = setOf("java"),
    keywords =
      parseWordList(
        """
      abstract assert boolean break byte case catch char class continue default do double else enum extends false
      final finally float for if implements import instanceof int interface long native new null package private
      protected public record return sealed short static super switch synchronized this throw throws transient true
      try var void volatile while yield
      """
      ),
    memberOperators = listOf("::", "."),
    signatureStyle = SignatureStyle.RESULT_BEFORE,
    edit = ImportEditor.createProvider(";"),
    identifierChars = "$",
  )

  /**
   * Shared by TypeScript and JavaScript, so it must stay declared above both. An object property
   * read before its initializer has run is still null, and typeScriptLanguage's set union would
   * then fail during initialization.
   */
  private val javaScriptKeywords =
    parseWordList(
      """
    async await break case catch class const continue debugger default delete do else export extends false finally
    for from function get if import in instanceof let new null of return set static super switch this throw true try
    typeof undefined var void while with yield
    """
    )

  /**
   * The set union merges the shared JavaScript words with the TypeScript-only ones, and any word
   * listed in both would collapse to one entry.
   */
  private val typeScriptLanguage = DefaultCompletionLanguage(
    name = "typescript",
    displayName = "TypeScript",
    extensions = setOf("ts", "mts", "cts", "tsx"),
    keywords =
      javaScriptKeywords +
        parseWordList(
          """
      abstract any as asserts boolean declare enum implements infer interface is keyof module namespace never number
      object override private protected public readonly satisfies string symbol type unique unknown
      """
        ),
    memberOperators = listOf("?.", "."),
    edit = ImportEditor.defaultEdit,
    identifierChars = "$",
    family = "ecmascript",
  )

  /**
   * Shares the "ecmascript" family and keyword base with TypeScript, but the two extension sets
   * are disjoint (js/jsx against ts/tsx), so each file still resolves to exactly one of them.
   */
  private val javaScriptLanguage = DefaultCompletionLanguage(
    name = "javascript",
    displayName = "JavaScript",
    extensions = setOf("js", "mjs", "cjs", "jsx"),
    keywords = javaScriptKeywords,
    memberOperators = listOf("?.", "."),
    edit = ImportEditor.defaultEdit,
    identifierChars = "$",
    family = "ecmascript",
  )

  private val pythonLanguage = DefaultCompletionLanguage(
    name = "python",
    displayName = "Python",
    extensions = setOf("py", "pyi"),
    keywords =
      parseWordList(
        """
      False None True and as assert async await break case class continue def del elif else except finally for from
      global if import in is lambda match nonlocal not or pass raise return try while with yield
      """
      ),
    lineCommentMarkers = listOf("#"),
  )

  private val goLanguage = DefaultCompletionLanguage(
    name = "go",
    displayName = "Go",
    extensions = setOf("go"),
    keywords =
      parseWordList(
        """
      break case chan const continue default defer else fallthrough false for func go goto if import interface map
      nil package range return select struct switch true type var
      """
      ),
    signatureStyle = SignatureStyle.RESULT_BARE,
  )

  private val rustLanguage = DefaultCompletionLanguage(
    name = "rust",
    displayName = "Rust",
    extensions = setOf("rs"),
    keywords =
      parseWordList(
        """
      as async await break const continue crate dyn else enum extern false fn for if impl in let loop match mod move
      mut pub ref return self Self static struct super trait true type unsafe use where while
      """
      ),
    memberOperators = listOf("::", "."),
    lineCommentMarkers = listOf("///", "//!", "//"),
  )

  private val swiftLanguage = DefaultCompletionLanguage(
    name = "swift",
    displayName = "Swift",
    extensions = setOf("swift"),
    keywords =
      parseWordList(
        """
      actor as associatedtype async await break case catch class continue default defer deinit do else enum extension
      fallthrough false fileprivate final for func guard if import in init inout internal is lazy let mutating nil open
      override private protocol public repeat rethrows return self Self static struct subscript super switch throw
      throws true try typealias var weak where while
      """
      ),
    memberOperators = listOf("?.", "."),
    lineCommentMarkers = listOf("///", "//"),
  )

  private val csharpLanguage = DefaultCompletionLanguage(
    name = "csharp",
    displayName = "C#",
    extensions = setOf("cs"),
    keywords =
      parseWordList(
        """
      abstract as async await base bool break byte case catch char class const continue decimal default delegate do
      double else enum event false finally float for foreach if in int interface internal is lock long namespace new
      null object out override private protected public readonly record ref return sealed static string struct switch
      this throw true try typeof using var virtual void while yield
      """
      ),
    memberOperators = listOf("?.", "."),
    signatureStyle = SignatureStyle.RESULT_BEFORE,
    lineCommentMarkers = listOf("///", "//"),
  )

  private val cppLanguage = DefaultCompletionLanguage(
    name = "cpp",
    displayName = "C++",
    extensions = setOf("c", "h", "cc", "cpp", "cxx", "hpp", "hh"),
    keywords =
      parseWordList(
        """
      auto bool break case catch char class const constexpr continue default delete do double else enum explicit
      extern false float for friend if inline int long namespace new noexcept nullptr operator private protected public
      return short signed sizeof static struct switch template this throw true try typedef typename union unsigned
      using virtual void volatile while
      """
      ),
    memberOperators = listOf("->", "::", "."),
    signatureStyle = SignatureStyle.RESULT_BEFORE,
  )

  private val rubyLanguage = DefaultCompletionLanguage(
    name = "ruby",
    displayName = "Ruby",
    extensions = setOf("rb"),
    keywords =
      parseWordList(
        """
      alias and begin break case class def defined? do else elsif end ensure false for if in module next nil not or
      redo rescue retry return self super then true undef unless until when while yield
      """
      ),
    memberOperators = listOf("&.", "::", "."),
    lineCommentMarkers = listOf("#"),
    identifierChars = "?!",
  )

  private val phpLanguage = DefaultCompletionLanguage(
    name = "php",
    displayName = "PHP",
    extensions = setOf("php"),
    keywords =
      parseWordList(
        """
      abstract and array as break callable case catch class clone const continue declare default do echo else elseif
      empty enum extends false final finally fn for foreach function global if implements include instanceof interface
      isset match namespace new null or private protected public readonly require return static switch throw trait
      true try use var while yield
      """
      ),
    memberOperators = listOf("?->", "->", "::"),
    lineCommentMarkers = listOf("//", "#"),
    identifierChars = "$",
  )

  /**
   * Left out of languages, so no extension maps to it. findLanguage returns it only as the
   * fallback for an unknown or missing extension, and it offers no keywords.
   */
  private val plainTextLanguage = DefaultCompletionLanguage(
    name = "plaintext",
    displayName = "",
    extensions = emptySet(),
    keywords = emptySet(),
    lineCommentMarkers = listOf("//", "#", "--"),
  )

  /**
   * Only languages in this list are reachable through findLanguage, so a language declared above
   * but left out here is never returned. The list must also be declared below every language it
   * names.
   */
  private val languages: List<DefaultCompletionLanguage> =
    listOf(
      kotlinLanguage,
      javaLanguage,
      typeScriptLanguage,
      javaScriptLanguage,
      pythonLanguage,
      goLanguage,
      rustLanguage,
      swiftLanguage,
      csharpLanguage,
      cppLanguage,
      rubyLanguage,
      phpLanguage,
    )

  /**
   * Pairs each extension with its language and builds a map. If two languages ever listed the same
   * extension, toMap would keep the later pair, so the language further down the list would win.
   * No extension repeats today.
   */
  private val languagesByExtension = languages.flatMap { language -> language.extensions.map { extension -> extension to language } }.toMap()

  /**
   * Splits on single spaces and newlines only, so the indentation and line breaks of the raw
   * strings yield blank pieces that the filter drops. A tab would not separate words. For example,
   * "\n  if else\n" splits to "", "", "", "if", "else", "" and ends as {"if", "else"}. Duplicates
   * collapse in the set.
   */
  private fun parseWordList(words: String): Set<String> = words.split(' ', '\n').filter(String::isNotBlank).toSet()

  fun findLanguage(path: String): CompletionLanguage {
    // Taking the last '/' segment first keeps a dot in a directory name from counting:
    // "lib.v2/Makefile" gives "Makefile", not "v2/Makefile". Only '/' is treated as a separator.
    val fileName = path.substringAfterLast('/')
    // With no dot, the "" default is returned, so "Makefile" yields "" and falls to plain text.
    // "Main.KT" yields "kt" after lowercasing, matching the lowercase map keys, ".bashrc" yields
    // "bashrc", and "a.tar.gz" yields "gz".
    val extension = fileName.substringAfterLast('.', "").lowercase()
    // Any extension absent from the map, including "", gets plainTextLanguage, so callers never
    // receive null.
    return languagesByExtension[extension] ?: plainTextLanguage
  }
}
