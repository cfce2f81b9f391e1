/*
 * Grades one trace against a fixture, giving the checks that decide passing plus tallies of
 * repeated and failed calls and cost.
 */
package com.altatix.chatagent.score

import com.altatix.chatagent.ToolSignature

/** Scores a single turn from its trace. */
object TurnScorer {

    /**
     * Repeated work keeps only signatures seen more than once among successful mutations, so three
     * identical calls become one entry with count 3.
     */
    fun score(trace: TurnTrace, fixture: TurnFixture): TurnScore {
        // Only successful mutations count as repeated work; failed calls are counted separately.
        val repeated = trace.calls
            .filter { it.isSuccessful == true && it.name in fixture.mutations }
            .groupBy { ToolSignature.of(it.name, it.input) }
            .filterValues { it.size > 1 }
            .map { (signature, calls) -> RepeatedWork(calls.first().name, signature.substringAfter(':'), calls.size) }
        val result = fixture.result(trace)
        val sequence = fixture.order.mapNotNull { it.broken(trace.calls) }
        // Calls whose isSuccessful is null count neither here nor as repeated work.
        val failed = trace.calls.filter { it.isSuccessful == false }.groupingBy { it.name }.eachCount()

        // Discovery calls are counted whether or not they succeeded.
        val cost = TurnCost(
            rounds = trace.rounds,
            discoveryCalls = trace.calls.count { it.name in fixture.discovery },
            toolCharacters = trace.toolCharacters,
        )
        return TurnScore(fixture.name, result, sequence, repeated, failed, cost)
    }
}
