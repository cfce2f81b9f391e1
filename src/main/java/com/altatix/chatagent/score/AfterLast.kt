/*
 * Order rule that passes when a check call follows the last of call, or when no call matches of.
 */
package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

class AfterLast(private val check: Wanted, private val of: Wanted) : OrderRule {
    override fun broken(calls: List<ToolCallResponse>): String? {
        val last = calls.indexOfLast(of::matches)
        if (last < 0) return null
        if (calls.drop(last + 1).any(check::matches)) return null
        return "no ${check.what} after the last ${of.what}"
    }
}
