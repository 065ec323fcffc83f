package app.completion

/** Pairs [source] with what [handler] produces for it on [request]. */
internal suspend inline fun resolvePair(handler: LspHandler, source: CompletionSource, request: SourceRequest): Pair<CompletionSource, SourceResult> =
    source to handler.runSourceVia(source, request)
