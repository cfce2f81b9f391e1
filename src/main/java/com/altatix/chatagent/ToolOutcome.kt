/*
 * Pairs a tool status with its result; ok is true only on SUCCESS.
 */
package com.altatix.chatagent

import com.altatix.ai.agent.ToolStatus

class ToolOutcome(
    val status: ToolStatus,
    val result: ToolResult,
) {
    val ok: Boolean get() = status == ToolStatus.SUCCESS
}
