package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/** A tool the catalog matched, with its score and how it matched. */
data class ToolHit(
    val tool: AgentTool,
    val score: Float,
    val named: Boolean = false,
)
