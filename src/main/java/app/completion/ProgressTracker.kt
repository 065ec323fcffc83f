/*
 * Turns work progress and failures into lines of text for a show function, by default standard
 * error. begin prints the start line and returns a Task that prints how that same work ended;
 * Failures gives a failure's message, else its class name; ServerLog holds one shared Logger.
 */
package app.completion

import com.altatix.notification.Work

/** Shows each piece of work as lines: when it begins and how it ends. */
class ProgressTracker(private val show: (String) -> Unit = { System.err.println(it) }) {
    inner class Task(private val work: Work) {
        /**
         * The trim drops the trailing space when the message is empty, so finish("") shows just
         * "Title: done.".
         */
        fun finish(message: String) = show("${work.title}: done. $message".trim())
        fun cancel() = show("${work.title}: cancelled.")
        fun fail(message: String) = show("${work.title}: failed. $message")
    }

    fun begin(work: Work): Task {
        show("${work.title}: started.")
        return Task(work)
    }
}

/** A failure told in words for the user. */
object Failures {
    fun describe(failure: Throwable): String = failure.message ?: failure.javaClass.simpleName
}

/** Where the language servers' sessions are logged. */
class ServerLog private constructor() {
    class Logger {
        fun register(settings: Map<String, Any?>, name: String) = System.err.println("$name: started with settings $settings")
    }

    private val logger = Logger()

    fun logger() = logger

    companion object {
        val instance = ServerLog()
    }
}
