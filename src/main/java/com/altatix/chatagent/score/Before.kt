/*
 * Order rule that passes when a first call precedes the earliest then call, or when no call
 * matches then.
 */
package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

class Before(private val first: Wanted, private val then: Wanted) : OrderRule {
    override fun broken(calls: List<ToolCallResponse>): String? {
        val later = calls.indexOfFirst(then::matches)
        if (later < 0) return null
        if (calls.take(later).any(first::matches)) return null
        return "${then.what} came with no ${first.what} before it"
    }
}
