package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONException

/**
 * Sink that records skipped ranges and terminal page failures.
 */
interface FailureJournal {
    fun recordSkip(skip: SkippedRange)

    /**
     * Implementations may throw JSONException while serializing the failure.
     */
    @Throws(JSONException::class)
    fun recordFailure(
        request: PageRequest,
        failure: FailureDescriptor,
    )
}
