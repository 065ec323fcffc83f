package app.completion

import com.altatix.client.request.BufferChange
import com.altatix.completion.snippet.Snippet
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

/**
 * Maps LSP [CompletionItem]s to [CompletionEntry]s. Depends only on the request and document geometry.
 */
object CompletionItemMapper {
  fun toCompletion(item: CompletionItem, req: SourceRequest, resolved: Boolean, data: Any?, line: Int): CompletionEntry {
    // For an insert/replace edit only the insert range is used, never the replace range.
    val editRange = item.textEdit?.let { if (it.isLeft) it.left.range else it.right.insert }
    val startOffset = editRange?.let { startOffset(it, req, line) }

    // The edit's text is only used when its start could be placed in the typed name
    val editText = item.textEdit?.takeIf { startOffset != null }?.let { if (it.isLeft) it.left.newText else it.right.newText }

    // Precedence is edit text, then insertText, then the label.
    val raw = editText ?: item.insertText ?: item.label
    val details = item.labelDetails

    // Without a placeable edit start the cursor falls back to the typed name's start; resolvable is
    // set only for resolved items still lacking documentation or additional edits.
    return CompletionEntry(
      label = item.label,
      kind = kindName(item.kind),
      start = startOffset ?: req.hint.start,
      snippet = if (item.insertTextFormat == InsertTextFormat.Snippet) {
        SnippetParser.parse(raw)
      } else {
        Snippet(raw)
      },
      filterText = item.filterText ?: item.label,
      detail = details?.detail?.takeIf { it.isNotBlank() },
      type = item.detail?.takeIf { it.isNotBlank() },
      description = details?.description?.takeIf { it.isNotBlank() },
      deprecated = item.deprecated == true || item.tags.orEmpty().any { it == CompletionItemTag.Deprecated },
      preselect = item.preselect == true,
      sortText = item.sortText ?: item.label,
      edits = toBufferChanges(item.additionalTextEdits, req.document),
      resolvable = resolved && (item.documentation == null || item.additionalTextEdits == null),
      documentation = HoverTextFormatter.extractText(item.documentation),
      data = data,
    )
  }

  /**
   * Null unless the range starts on the given line, resolves in the document, and lies at or
   * before the typed name's end; with a name at 10..14, a start at 16 gives null.
   */
  private fun startOffset(range: Range, req: SourceRequest, line: Int): Int? {
    if (range.start.line != line) return null
    val start = req.document.offsetAt(range.start) ?: return null
    return start.takeIf { it <= req.hint.end }
  }

  fun toBufferChanges(edits: List<TextEdit>?, document: Document): List<BufferChange> =
    edits.orEmpty().mapNotNull { edit ->
      val start = document.offsetAt(edit.range.start) ?: return@mapNotNull null
      val end = document.offsetAt(edit.range.end) ?: return@mapNotNull null
      // Edits with an unresolvable end or a start after their end are dropped, not failing the
      // list.
      BufferChange(start, end, edit.newText).takeIf { start <= end }
    }

  private fun kindName(kind: CompletionItemKind?): String = when (kind) {
    // A missing kind counts as plain text; several LSP kinds share one name.
    null, CompletionItemKind.Text -> "text"
    CompletionItemKind.Method -> "method"
    CompletionItemKind.Function -> "function"
    CompletionItemKind.Constructor -> "constructor"
    CompletionItemKind.Field -> "field"
    CompletionItemKind.Property -> "property"
    CompletionItemKind.Variable -> "variable"
    CompletionItemKind.Constant, CompletionItemKind.EnumMember -> "constant"
    CompletionItemKind.Class -> "class"
    CompletionItemKind.Interface -> "interface"
    CompletionItemKind.Enum -> "enum"
    CompletionItemKind.Struct -> "struct"
    CompletionItemKind.Module -> "module"
    CompletionItemKind.Keyword, CompletionItemKind.Operator -> "keyword"
    CompletionItemKind.Snippet -> "snippet"
    CompletionItemKind.TypeParameter, CompletionItemKind.Unit -> "type"
    CompletionItemKind.Value, CompletionItemKind.Color, CompletionItemKind.Event, CompletionItemKind.Reference -> "value"
    CompletionItemKind.File, CompletionItemKind.Folder -> "file"
  }
}
