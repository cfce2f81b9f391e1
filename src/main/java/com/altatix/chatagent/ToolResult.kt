package com.altatix.chatagent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

/**
 * What a tool hands back.
 *
 * [text] is all the model reads. It never sees a location struct or a card, so a
 * tool flattens those into it. [summary] is a short line describing the result.
 * [locations] are the code a visitor can open, and are what the agent cites.
 * [widget] is the card to draw for this tool's call. It is not sent back to the
 * model. [next] tells the model what to do when the tool stopped short or refused.
 */
class ToolResult(
    val text: String,
    val summary: String,
    val locations: List<CodeLocation> = emptyList(),
    val widget: WidgetResponse? = null,
    val next: String? = null,
)
