/*
 * Runs the library's read path end to end under Robolectric. It stores six hours of Steps records
 * with one unreadable, picks the in-process or isolated reader from the failSafe system property,
 * and runs RecoveryController over them. Records, stats and journal entries are printed. For the
 * isolated mode, registerReaderService must run before the reader binds, so bindService finds the
 * service's binder.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Duration
import java.time.Instant
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.LooperMode

/**
 * Android's part under Robolectric: create the reader service on the main thread and hand its
 * binder to bindService, as Android does when the service's process starts.
 */
fun registerReaderService(app: Application): ServiceController<HealthConnectReaderService> {
    // Under the instrumentation looper mode the test thread is not the main thread, so the service
    // is built there through a FutureTask the caller can wait on.
    val task = FutureTask { Robolectric.buildService(HealthConnectReaderService::class.java).create() }
    Handler(Looper.getMainLooper()).post(task)
    // Blocks until the main looper has run the task; a failure in create comes back wrapped in
    // ExecutionException.
    val service = task.get()
    // From here on, bindService for this component receives this binder, as if the reader process
    // had started.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, HealthConnectReaderService::class.java),
        service.get().onBind(null),
    )
    // The controller is returned so callers can reach the service instance, for example to call
    // onBind themselves.
    return service
}

/**
 * The library's caller in short: reads six hours of Steps, one record unreadable, with the reader
 * that the `failSafe` options choose. Run it with
 * `mvn -q test -Dtest=FailSafeExample -DfailSafe='{"mode":"inProcess"}'`.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class FailSafeExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // A missing property reads as {}, which gives the default config and therefore legacy
        // mode.
        val config = FailSafeConfig.fromJSONObject(JSONObject(System.getProperty("failSafe") ?: "{}"))
        if (config.mode == ReaderMode.LEGACY) {
            println("The fail-safe reader is off (mode legacy).")
            return
        }

        val client = HealthConnectClient.getOrCreate(context)
        val start = Instant.parse("2026-01-01T08:00:00Z")
        runBlocking {
            client.insertRecords(
                (0 until 6).map { hour ->
                    val time = start.plus(Duration.ofHours(hour.toLong()))
                    // Hour 3 gets a negative count, so one record cannot be read back and recovery
                    // has to work around it.
                    val count = if (hour == 3) -1L else 1_000L + hour
                    StepsRecord(time, time.plusSeconds(900), count, Metadata("steps-$hour", DataOrigin("com.example")))
                },
            )
        }

        val reader =
            if (config.mode == ReaderMode.IN_PROCESS) {
                InProcessPageReader(client)
            } else {
                // The isolated reader binds on its first page, so the service must be registered
                // first.
                registerReaderService(context)
                IsolatedPageReader(context, config)
            }
        try {
            val outcome = runBlocking {
                // readAll takes the record type, the six-hour range, 2 as the page size, ascending
                // order and no origin filter.
                RecoveryController(reader, config, FileFailureJournal.forMainProcess(context))
                    .readAll("Steps", TimeRange.Between(start, start.plus(Duration.ofHours(6))), 2, true, emptySet())
            }
            outcome.records.forEach { println(it) }
            println(outcome.stats.toJSONObject(config.mode).toString(2))
        } catch (e: RecoveryController.ConfigurationFailure) {
            // Configuration and transient failures end the whole read with an exception instead of
            // an outcome, and are printed with the status string for that case.
            println("${ReadStats.STATUS_FAILED_CONFIGURATION}: ${e.message}")
        } catch (e: RecoveryController.TransientFailure) {
            println("${ReadStats.STATUS_FAILED_TRANSIENT}: ${e.message}")
        } finally {
            // close runs on every path, so the isolated reader's binding and leftover page files
            // are released even after a failure.
            reader.close()
        }
        println("Journal:")
        // readAll returns parsed JSON objects, so removing the stack trace only shortens the
        // printout, not the journal files.
        FileFailureJournal.readAll(context).forEach { println(it.apply { remove("stackTrace") }) }
    }
}
