// Stand-in for the maker's com.altatix.ai.usage module, which no registry serves: only the members
// this library calls.
package com.altatix.ai.usage

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext

/** Runs [block] as one agent run of [purpose], named after it. */
suspend fun <T> asAgentRun(purpose: String, block: suspend () -> T): T =
    withContext(CoroutineName("agent-run:$purpose")) { block() }
