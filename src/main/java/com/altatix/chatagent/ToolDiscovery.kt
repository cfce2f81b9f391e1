package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/**
 * Holds a run's opt-in tools aside in a [catalog] and decides which are in scope each turn, so they
 * join the tool list only when useful instead of on every request.
 *
 * Every [permanent] tool is always in scope and costs no search. [close] releases the [catalog].
 */
class ToolDiscovery(
    tools: List<AgentTool>,
    val permanent: Set<String>,
    aliases: Map<String, List<String>> = emptyMap(),
    val limit: Int = LIMIT,
) : AutoCloseable {
    /**
     * Permanent tools never enter the catalog, so they are never returned as hits and never
     * counted in [specialists].
     */
    private val catalog = ToolCatalog(tools.filterNot { it.name in permanent }, aliases)

    /** How many opt-in specialists are held aside. */
    val specialists: Int get() = catalog.size

    /** The names of the specialists that [search] matches for [question]. */
    fun starting(question: String, eligible: List<AgentTool>): Set<String> =
        search(question, eligible).names.toSet()

    /**
     * The specialists matching [query], drawn from the non-permanent [eligible] tools, with [limit]
     * passed to the catalog.
     */
    fun search(query: String, eligible: List<AgentTool>): ToolMatches {
        // Only eligible, non-permanent names go to the catalog, so hits stay within this turn's
        // tools and never repeat an always-offered one.
        val discovered = eligible.mapNotNull { if (it.name in permanent) null else it.name }.toSet()
        return catalog.search(query, discovered, limit)
    }

    /** The tools a request should declare: the [permanent] ones among [eligible], plus the [found] specialists. */
    fun offered(eligible: List<AgentTool>, found: Set<String>): List<AgentTool> =
        eligible.filter { it.name in permanent || it.name in found }

    override fun close() = catalog.close()

    companion object {
        // Default cap passed to the catalog on every search.
        const val LIMIT = 3
    }
}
