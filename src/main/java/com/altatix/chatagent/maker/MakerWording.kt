/*
 * Groups five wording strings; only tooLong is optional and defaults to null.
 */
package com.altatix.chatagent.maker

data class MakerWording(
    val purpose: String,
    val spent: String,
    val lastRound: String,
    val answerNow: String,
    val tooLong: String? = null,
)
