package com.peldelor.capacitor.healthconnect.failsafe

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import com.peldelor.capacitor.healthconnect.toJSONObject
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

/**
 * Reader service that calls `HealthConnectClient` directly.
 *
 * Requests arrive as Messages on the returned Messenger, are executed on a dedicated
 * HandlerThread (coroutines `runBlocking`), and the result-or-failure Message is sent back
 * to the caller's replyTo Messenger.
 */
class HealthConnectReaderService : Service() {

    private lateinit var handlerThread: HandlerThread
    private lateinit var messenger: Messenger

    /**
     * Created on first use, on the handler thread, rather than during onCreate.
     */
    private val client: HealthConnectClient by lazy {
        HealthConnectClient.getOrCreate(applicationContext)
    }

    // The request being read right now - attached to this process's own uncaught-crash log entry
    // so a fatal crash can be matched to the specific Health Connect query that caused it.
    @Volatile
    private var activeRequest: PageRequest? = null

    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()
        // Installed first so that a crash during the rest of setup or any later read is journaled.
        installUncaughtExceptionHandler()
        handlerThread = HandlerThread("hc-failsafe-reader").apply { start() }
        messenger = Messenger(ReaderHandler(handlerThread.looper))
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // Messages already due still run before the thread stops.
        handlerThread.quitSafely()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        super.onDestroy()
    }

    /** Wraps (rather than replaces) any previously-installed handler so real crashes still surface. */
    private fun installUncaughtExceptionHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        previousHandler = previous
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                FileFailureJournal.forReaderProcess(applicationContext)
                    .recordUncaught(thread.name, throwable, activeRequest)
            } catch (_: Throwable) {
                // Never let crash logging itself break the crash path.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler to defer to, the process is ended instead of left
                // running after an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    private inner class ReaderHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                ReaderIpc.MSG_READ_PAGE -> {
                    val replyTo = msg.replyTo
                    // Runs synchronously on the single handler thread. Requests are handled one at
                    // a time, which is why one activeRequest field is enough.
                    val reply = handleReadPage(msg.data)
                    // Without replyTo the page is still read and written to the output file, but
                    // no reply is sent.
                    if (replyTo != null) {
                        try {
                            Message.obtain(null, ReaderIpc.MSG_READ_RESULT).apply { data = reply }
                                .let(replyTo::send)
                        } catch (e: RemoteException) {
                            // Main process is gone; the reply has nowhere to go.
                            Log.w(TAG, "Main process is gone, dropping reply", e)
                        }
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    private fun handleReadPage(data: Bundle): Bundle {
        val (pageRequest, outputFilePath) = try {
            ReaderIpc.requestFromBundle(data)
        } catch (t: Throwable) {
            // Parsing failed, so activeRequest is never set and the echoed requestId may be
            // missing.
            return ReaderIpc.failureToBundle(
                data.getString("requestId") ?: "unknown",
                ErrorClassifier.describe(t, FailureCategory.DATA_OR_UNKNOWN),
            )
        }

        // Set before the read so that a crash inside readRecords is journaled with this request.
        activeRequest = pageRequest
        try {
            // Debug-only: simulate a reader crash.
            if (pageRequest.debugCrashReader && isDebuggable()) {
                Log.w(TAG, "Simulating reader crash for request ${pageRequest.requestId}")
                // Ends the process before the finally block or any reply, so the caller sees the
                // service die.
                android.os.Process.killProcess(android.os.Process.myPid())
            }

            val response = runBlocking { client.readRecords(pageRequest.toReadRecordsRequest()) }
            val records = JSONArray(response.records.map(Record::toJSONObject)).toString()
            // Record data goes through the file. The reply Bundle carries only the count and page
            // token, whatever the page size.
            writeAtomically(File(outputFilePath), records)

            return ReaderIpc.successToBundle(
                pageRequest.requestId,
                response.records.size,
                response.pageToken,
            )
        } catch (t: Throwable) {
            return ReaderIpc.failureToBundle(
                pageRequest.requestId,
                ErrorClassifier.describe(t),
            )
        } finally {
            // Cleared on every path so that a later crash outside a read is not tied to a finished
            // request.
            activeRequest = null
        }
    }

    /** Temp-file + rename, so a reader never sees a partial file. */
    private fun writeAtomically(target: File, content: String) {
        target.parentFile?.mkdirs()
        // The temp file sits in the target's directory so the rename stays within one filesystem.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(content)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("Could not move reader result into place: ${target.name}")
        }
    }

    private fun isDebuggable(): Boolean =
        (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        private const val TAG = "HCReaderService"
    }
}
