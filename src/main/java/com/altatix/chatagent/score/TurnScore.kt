package com.altatix.chatagent.score

/**
 * The measured conduct of a [TurnTrace].
 *
 * [passed] depends only on [result] and [sequence]; [repeated] and [failed] are recorded but don't fail the turn.
 */
data class TurnScore(
    val fixture: String,
    val result: String?,
    val sequence: List<String>,
    val repeated: List<RepeatedWork>,
    val failed: Map<String, Int>,
    val cost: TurnCost,
) {
    /**
     * A null result and an empty sequence pass; any broken ordering rule fails.
     */
    val passed: Boolean get() = result == null && sequence.isEmpty()
}
