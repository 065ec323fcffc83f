package app.completion

/**
 * A plain holder; ownerName is any String-to-String function the caller supplies.
 */
class LanguageTheme(
  val name: String,
  val owner: String,
  val currentFile: String,
  val importAt: String,
  val library: String,
  val ownerName: (String) -> String?,
  val importPrefix: String,
)
