/*
 * Turns a model's request for a decision into a clickable choices card. The arguments are read,
 * trimmed and checked, then one ToolResult carries the card for the user, a message and summary
 * for the model, and a note telling the model to stop. Bad arguments end in ToolFailure instead.
 */
package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Asks the user one question as a card of choices to click, single or multi-select.
 */
class ShowChoicesTool : AiTool {
  override val name = "show_choices"

  override val title = "Asking you to choose"

  override val description =
    "Ask the user one question as a card of choices to click, when you cannot go on without their " +
      "decision (record against the real backend or mocks, which variant of a flow, which data). " +
      "Never ask in prose. Give 2 to 6 options; set multiple=true when several may be picked. " +
      "After calling it, stop: their pick arrives as the next question."

  override val parameters: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty("question", "The question, in one short sentence.")
      .addProperty(
        "options",
        JsonArraySchema.builder()
          .description("2 to 6 choices, the recommended one first.")
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("label", "The choice, in a few words.")
              .addStringProperty("detail", "Optional: what it means or costs, in one sentence.")
              .required("label")
              .build(),
          )
          .build(),
      )
      .addBooleanProperty("multiple", "true when several choices may be picked together.")
      .required("question", "options")
      .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val question = args.string("question")?.take(200) ?: throw ToolFailure("question is required.")
    // A missing or non-array options value gives an empty list. Entries without a label are
    // dropped, labels are cut to 80 characters, and details are cut to 200 characters or left
    // null. Duplicates are judged by label after cutting, keeping the first: labels A, A, B leave
    // two options.
    val options =
      args.get("options")
        ?.takeIf { it.isArray }
        ?.mapNotNull { node ->
          val label = node.string("label")?.take(80) ?: return@mapNotNull null
          mapOf("label" to label, "detail" to node.string("detail")?.take(200))
        }
        .orEmpty()
        .distinctBy { it["label"] }
    // Only options that survived filtering are counted, so four entries with one unlabeled and two
    // duplicates leave two and pass.
    if (options.size !in 2..MAX) throw ToolFailure("Give 2 to $MAX options, each with a label.")
    // An absent flag means single-select.
    val multiple = args.get("multiple")?.asBoolean(false) ?: false

    val message =
      "The user now sees the question \"$question\" with ${options.size} choices" +
        (if (multiple) ", several allowed" else "") + "."
    return ToolResult(
      text = message,
      summary = question,
      widget =
        WidgetResponse(
          id = Widgets.id(context),
          type = Widgets.CHOICES,
          title = question,
          data = mapOf("question" to question, "options" to options, "multiple" to multiple),
        ),
      next = "stop here and wait: do not answer the question yourself or ask it again in words.",
    )
  }

  companion object {
    /**
     * This is only the upper bound; the 2 is written inline, and the description text states 6 on
     * its own.
     */
    const val MAX = 6
  }
}
