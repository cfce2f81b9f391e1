package com.altatix.chatagent

import java.util.concurrent.atomic.AtomicReference

/**
 * Which tools a session has been told about. Names only ever join it.
 *
 * Lock-free: the check is whether a name is already in, so a compare-and-swap loop is enough and nothing
 * can drop an addition.
 */
class ActiveTools(initial: Set<String> = emptySet()) {
    /**
     * Copied so later changes to the caller's set cannot reach this one.
     */
    private val names = AtomicReference(initial.toSet())

    fun snapshot(): Set<String> = names.get()

    /** Adds the names not already present; returns the ones that were actually new. */
    fun add(more: Collection<String>): Set<String> {
        while (true) {
            val current = names.get()
            // Recomputed on every try, so a name another thread added first is never reported as
            // new twice.
            val fresh = more.filterNot(current::contains).toSet()
            if (fresh.isEmpty()) return fresh
            // A lost race loops. Example: current {a}, more [a, b] stores {a, b} and returns {b}.
            if (names.compareAndSet(current, current + fresh)) return fresh
        }
    }
}
