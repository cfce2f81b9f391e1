// Stand-in for the maker's com.altatix.ai.session module, which no registry serves: only the members
// this library calls.
package com.altatix.ai.session

/** A pack of instructions and tools a session may switch on, called by its own [triggers] words. */
data class SessionSkill(
    val id: String,
    val description: String,
    val prompt: String,
    val tools: List<String> = emptyList(),
    val triggers: Set<String> = emptySet(),
) {
    /** Whether [question] holds one of the [triggers] as a word, in any case. */
    fun calledBy(question: String): Boolean {
        val words = question.lowercase().split(Regex("\\W+")).toSet()
        return triggers.any { it.lowercase() in words }
    }
}

/** Keeps one result from filling the model's window. */
object RunawayGuard {
    /** [text] as it is within [limit]; else cut after its last whole line that fits, saying how much was left out. */
    fun lines(text: String, limit: Int, hint: String): String {
        if (text.length <= limit) return text
        val kept = text.substring(0, maxOf(0, text.lastIndexOf('\n', limit)))
        return "$kept\n[${text.length - kept.length} more characters left out. $hint]"
    }
}

/** A refusal the session gives the user, in its own words. */
class SessionRefusal(override val message: String) : RuntimeException(message)
