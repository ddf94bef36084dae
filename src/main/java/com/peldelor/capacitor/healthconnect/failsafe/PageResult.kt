/*
 * A page read ends either in JSON records with an optional next-page token, or in a failure
 * descriptor.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONObject

sealed class PageResult {
    data class Success(
        val records: List<JSONObject>,
        val nextPageToken: String?,
    ) : PageResult()

    data class Failure(
        val failure: FailureDescriptor,
    ) : PageResult()
}
