package com.ralrazo.linked

/** The clock handed over on start: a reference to [nowMillis]. */
private object StartNowMillis : () -> Long {
    /**
     * Each call reads the system clock again; nothing is cached.
     */
    override fun invoke(): Long = nowMillis()
}
