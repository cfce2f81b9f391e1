/*
 * Pairs a tool and its arguments with a count of occurrences.
 */
package com.altatix.chatagent.score

data class RepeatedWork(val tool: String, val arguments: String, val times: Int)
