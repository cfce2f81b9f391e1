/*
 * One turn check: a result function on its trace, order rules, and string sets; discovery defaults
 * to search_tools.
 */
package com.altatix.chatagent.score

class TurnFixture(
    val name: String,
    val result: (TurnTrace) -> String?,
    val order: List<OrderRule> = emptyList(),
    val mutations: Set<String> = emptySet(),
    val discovery: Set<String> = setOf("search_tools"),
)
