/*
 * RuntimeException for tool failures, with a message and an optional next string.
 */
package com.altatix.chatagent

class ToolFailure(
    override val message: String,
    val next: String? = null,
) : RuntimeException(message)
