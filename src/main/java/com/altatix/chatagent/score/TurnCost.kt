/*
 * Three cost measures of a turn; toolCharacters is a Long, allowing totals beyond Int range.
 */
package com.altatix.chatagent.score

data class TurnCost(
    val rounds: Int,
    val discoveryCalls: Int,
    val toolCharacters: Long,
)
