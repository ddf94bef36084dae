package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONException

/**
 * Reads one page of records per request. A reader can be reset between reads
 * and closed when it is no longer needed.
 */
interface PageReader {
    @Throws(JSONException::class)
    suspend fun readPage(request: PageRequest): PageResult

    /**
     * These defaults do nothing, so a stateless reader need not override them.
     */
    suspend fun reset() {}

    fun close() {}
}
