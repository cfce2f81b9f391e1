package com.altatix.chatagent

/**
 * Which skills are active on a conversation.
 *
 * Only the [known] ones among [initial] start active. Synchronized so `add` and `snapshot` may be called
 * from different threads.
 */
class ActiveSkills(initial: Set<String>, known: Set<String>) {
    /**
     * Only the constructor filters by known; ids passed to add later join without that check.
     * Insertion order is kept.
     */
    private val ids = LinkedHashSet(initial.filter { it in known })

    /**
     * Returns a copy, so later adds do not show in a set already handed out.
     */
    @Synchronized fun snapshot(): Set<String> = ids.toSet()

    @Synchronized fun add(more: Collection<String>) {
        ids.addAll(more)
    }
}
