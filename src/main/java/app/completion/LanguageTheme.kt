package app.completion

/**
 * A plain holder; formatter is any String-to-String function the caller supplies.
 */
class LanguageTheme(
  val name: String,
  val displayName: String,
  val lineCommentPrefix: String,
  val blockCommentStart: String,
  val blockCommentEnd: String,
  val formatter: (String) -> String?,
  val stringDelimiter: String,
) {}
