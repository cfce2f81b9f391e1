/*
 * String constants for six tool kinds: read, show, edit, memory, act and skill.
 */
package com.altatix.chatagent

/** Kind keys for tools. */
object ToolKind {
    const val READ = "read"

    const val SHOW = "show"

    const val EDIT = "edit"

    const val MEMORY = "memory"

    const val ACT = "act"

    const val SKILL = "skill"
}
