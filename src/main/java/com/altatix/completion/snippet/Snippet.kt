package com.altatix.completion.snippet

/**
 * A completion insertion with optional slots.
 *
 * @property text inserted text
 * @property slots slot ranges within [text] (empty = no slots)
 */
data class Snippet(
    val text: String,
    val slots: List<Slot> = emptyList(),
) {
    companion object {
        /**
         * Call snippet `name()` for [name].
         *
         * [cursorInside] picks the shape:
         *  - inside → `name()` with a collapsed slot just past `(`;
         *  - otherwise → `name()` with no slots.
         */
        fun withCallParens(name: String, cursorInside: Boolean): Snippet =
            if (cursorInside) {
                // The slot sits just past `(`: for "foo" it is (4, 4), an empty range between the
                // parens.
                Snippet(name + "()", listOf(Slot(name.length + 1, name.length + 1)))
            } else {
                Snippet(name + "()")
            }
    }
}
