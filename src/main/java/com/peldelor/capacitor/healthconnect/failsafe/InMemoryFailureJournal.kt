/*
 * Records failures, each paired with its request, and skips in two lists in call order, without
 * persistence, exposing them for inspection.
 */
package com.peldelor.capacitor.healthconnect.failsafe

/**
 * In-memory [FailureJournal] that keeps entries without persistence.
 */
class InMemoryFailureJournal : FailureJournal {
    private val failureEntries = mutableListOf<Pair<PageRequest, FailureDescriptor>>()
    private val skipEntries = mutableListOf<SkippedRange>()

    /**
     * Returns the backing list itself, so later records appear live.
     */
    val failures: List<Pair<PageRequest, FailureDescriptor>> get() = failureEntries
    val skips: List<SkippedRange> get() = skipEntries

    override fun recordFailure(request: PageRequest, failure: FailureDescriptor) {
        failureEntries.add(request to failure)
    }

    override fun recordSkip(skip: SkippedRange) {
        skipEntries.add(skip)
    }
}
