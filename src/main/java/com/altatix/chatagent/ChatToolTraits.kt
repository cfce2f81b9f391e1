package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolEffect

//
// How each tool behaves. An [AiTool] keeps the facts on the class; any other [AgentTool] is told from its own
// name and effect.
//

/** A tool whose result could be cited in an answer - not a presentation action. */
val AgentTool.isSource: Boolean get() = if (this is AiTool) this.isSource else !name.startsWith("show_")

/** Whether a tool may act. */
val AgentTool.writes: Boolean get() = if (this is AiTool) this.writes else effect.acts

/** What a call to a tool is: `show` for a stage tool, else `edit` or `read` by its effect. */
val AgentTool.kind: String get() = when {
    // An AiTool's own answer wins, even over a show_ name or an acting effect.
    this is AiTool -> this.kind
    // The name is checked before the effect, so a show_ tool that acts still counts as show.
    name.startsWith("show_") -> ToolKind.SHOW
    effect.acts -> ToolKind.EDIT
    else -> ToolKind.READ
}

/** Whether calls to a tool may run together: only reads, and an [AiTool] only when it is batchable. */
val AgentTool.together: Boolean get() = effect == ToolEffect.READ && (this !is AiTool || batchable)
