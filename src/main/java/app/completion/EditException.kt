/*
 * Runtime exception that carries a numeric code and whose message is exactly the given detail.
 */
package app.completion

internal class EditException(
    val code: Int,
    private val detail: String,
) : RuntimeException(detail) {
    override val message: String get() = detail
}
