package com.altatix.chatagent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Per-turn context every tool call needs but that the model never sets: the enclosing turn id
 * ([turnId]), the current call id ([callId]), the skills loaded in this conversation's session,
 * whether the turn may edit, an optional conversation id, and the run's tool catalog.
 *
 * Carried as a coroutine context element under [Key].
 */
class ToolContext(
    val turnId: String,
    val callId: String,
    /** The loaded-skills set for this conversation's session; null when skills aren't wired. */
    val skills: ActiveSkills? = null,
    /** Whether the turn is currently allowed to modify the workspace. */
    val canEdit: Boolean = false,
    /** Current conversation for tools that need follow-up diff previews. */
    val conversationId: String? = null,
    /** The run's deferred-loading catalog; null unless the run embeds one. */
    val tools: ActiveTools? = null,
) : AbstractCoroutineContextElement(Key) {
    /** A copy for a new [callId] — one per dispatched call. */
    fun forCall(id: String): ToolContext = ToolContext(turnId, id, skills, canEdit, conversationId, tools)

    /**
     * The companion is the lookup key, so `coroutineContext[ToolContext]` finds this element, and
     * adding another ToolContext to a context replaces the earlier one rather than stacking.
     */
    companion object Key : CoroutineContext.Key<ToolContext>
}
