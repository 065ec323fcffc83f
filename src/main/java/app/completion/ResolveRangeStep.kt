package app.completion

/** Text to insert for [spec] at [caret], paired with two offsets, as [handler] resolves it. */
suspend inline fun resolveRange(
        handler: LspHandler,
        spec: CompletionServiceClient.Candidate,
        ctx: LspHandler.DocumentContext,
        caret: Int
    ): Pair<String, Pair<Int, Int>> =
        handler.resolveInsertion(spec, ctx, caret)
