package com.peldelor.capacitor.healthconnect.failsafe

import androidx.health.connect.client.HealthConnectClient
import com.peldelor.capacitor.healthconnect.toJSONObject
import java.util.concurrent.CancellationException

/**
 * [PageReader] that runs the page read in the app process against the injected
 * [HealthConnectClient]. Any failure surfaces as a normal exception here, where [ErrorClassifier]
 * converts it into a structured [PageResult.Failure].
 *
 * [debuggable] gates the `debugCrashReader` hook: a request asking for a simulated reader failure
 * gets one only when [debuggable] is true; otherwise the flag is ignored and the read proceeds
 * normally.
 */
internal class InProcessPageReader(
    private val client: HealthConnectClient,
    private val debuggable: Boolean = false,
) : PageReader {

    override suspend fun readPage(request: PageRequest): PageResult {
        return try {
            // Simulated reader failure: thrown through the same describe path a real failure
            // would take. Honoured only when debuggable; otherwise the read below proceeds.
            if (request.debugCrashReader && debuggable) {
                throw RuntimeException("Simulated reader failure (debugSimulateReaderCrash)")
            }
            val response = client.readRecords(request.toReadRecordsRequest())
            // Records are converted inside the try, so one record that fails toJSONObject turns
            // the whole page into a Failure and no partial page is returned.
            PageResult.Success(
                records = response.records.map { it.toJSONObject() },
                nextPageToken = response.pageToken,
            )
        } catch (e: CancellationException) {
            // Do not swallow structured-concurrency cancellation: it must propagate.
            throw e
        } catch (t: Throwable) {
            // Catching Throwable also converts Errors, not only Exceptions, so callers always get
            // a PageResult unless the read is cancelled.
            PageResult.Failure(ErrorClassifier.describe(t))
        }
    }
}
