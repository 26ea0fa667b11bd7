package com.ralrazo.logger

/** Debug lines on standard error. */
object Logger {
    /**
     * Prints e.g. "D/WebClient [poll] started".
     */
    fun debug(tag: String, message: String, source: String) = System.err.println("D/$tag [$source] $message")
}

object LogTags {
    const val WEB_CLIENT = "WebClient"
}
