package com.ralrazo.sharing

/** The sharing code's log, on standard error. */
object SharingLog {
    fun d(message: String) = System.err.println("D/Sharing $message")

    fun w(message: String) = System.err.println("W/Sharing $message")

    /**
     * Prints the error's toString only, with no stack trace.
     */
    fun e(message: String, error: Throwable? = null) =
        System.err.println("E/Sharing $message" + (error?.let { ": $it" } ?: ""))
}
