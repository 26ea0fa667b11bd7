/*
 * Defines string key-value preferences and a wrapper whose storage can be replaced while running,
 * starting from and resetting to a private in-memory map.
 */
package com.ralrazo.sharing.storage

interface SharingPreferences {
    fun get(key: String): String?

    /** A null [value] removes the key. */
    fun set(key: String, value: String?)
    fun entries(): Map<String, String>
}

/** [SharingPreferences] whose [backing] can be swapped; it starts, and resets to, memory. */
class SwappableSharingPreferences : SharingPreferences {
    /**
     * Reads and writes go to whichever backing is current. Swapping does not carry values across;
     * copyInto does that.
     */
    var backing: SharingPreferences = InMemory()

    override fun get(key: String) = backing.get(key)

    override fun set(key: String, value: String?) = backing.set(key, value)

    override fun entries() = backing.entries()

    fun reset() {
        // A fresh map drops every value the previous in-memory backing held.
        backing = InMemory()
    }

    private class InMemory : SharingPreferences {
        private val values = mutableMapOf<String, String>()

        override fun get(key: String) = values[key]

        override fun set(key: String, value: String?) {
            if (value == null) values.remove(key) else values[key] = value
        }

        /**
         * toMap returns a snapshot, so later sets do not change a map already handed out.
         */
        override fun entries() = values.toMap()
    }
}
