package com.ralrazo.securestorage

interface SecretStore {
    fun get(alias: String): ByteArray?
    fun put(alias: String, value: ByteArray)
}

/** A [SecretStore] whose [backing] can be swapped; it starts, and resets to, memory. */
class SwappableSecretStore : SecretStore {
    /**
     * The in-memory store reads this property on each call, so after reset it sees the new, empty
     * map.
     */
    private var memory = mutableMapOf<String, ByteArray>()
    var backing: SecretStore = inMemory()

    override fun get(alias: String) = backing.get(alias)

    override fun put(alias: String, value: ByteArray) = backing.put(alias, value)

    /** What the in-memory store holds. */
    fun inMemoryEntries(): Map<String, ByteArray> = memory.toMap()

    /**
     * Also replaces any swapped-in [backing], not only the memory.
     */
    fun reset() {
        memory = mutableMapOf()
        backing = inMemory()
    }

    private fun inMemory() = object : SecretStore {
        override fun get(alias: String) = memory[alias]

        override fun put(alias: String, value: ByteArray) {
            memory[alias] = value
        }
    }
}
