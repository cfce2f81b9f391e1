/*
 * Returns a message naming the broken order, or null when the calls pass.
 */
package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

fun interface OrderRule {
    fun broken(calls: List<ToolCallResponse>): String?
}
