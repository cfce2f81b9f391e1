package com.altatix.chatagent

/**
 * A run's catalog hits for one turn, plus a [more] count.
 */
data class ToolMatches(
    val hits: List<ToolHit>,
    val more: Int = 0,
) {
    /** The hit names in order. */
    val names: List<String> get() = hits.map { it.tool.name }

    /**
     * Shared empty result: no hits and [more] is zero.
     */
    companion object {
        /** Nothing found. */
        val NONE = ToolMatches(emptyList())
    }
}
