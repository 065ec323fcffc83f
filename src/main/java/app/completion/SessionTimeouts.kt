package app.completion

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long a session may take to [initialize] and to [shutdown]. */
data class SessionTimeouts(val initialize: Duration = 60.seconds, val shutdown: Duration = 10.seconds)
