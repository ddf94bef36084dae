/*
 * Runs IsolatedPageReader against HealthConnectReaderService under Robolectric. The real service
 * covers the normal path, and hand-made binders placed between reader and service imitate a reader
 * process that dies or never answers. Each test drives RecoveryController or a single readPage,
 * then checks the records, the crash counters, the journal, the service bindings and the page
 * files in the cache directory.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.health.connect.client.HealthConnectClient
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class IsolatedPageReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = HealthConnectClient.getOrCreate(app)
    private val component = ComponentName(app, HealthConnectReaderService::class.java)
    private val config = FailSafeConfig(mode = ReaderMode.ISOLATED_PROCESS)
    private val journal = InMemoryFailureJournal()
    /**
     * The directory the isolated reader writes page files into; a finished or closed reader must
     * leave it empty.
     */
    private val pageFiles = File(app.cacheDir, IsolatedPageReader.OUTPUT_DIRECTORY_NAME)
    /**
     * Saved because the reader side installs its own default handler for uncaught exceptions; the
     * After method puts this one back.
     */
    private val uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreUncaughtHandler() = Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)

    private fun read(reader: PageReader, config: FailSafeConfig = this.config, journal: FailureJournal = this.journal) =
        runBlocking { RecoveryController(reader, config, journal).readAll("Steps", TEN_HOURS, 2, true, emptySet()) }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Ten seconds in nanoseconds, so a hang fails the test instead of blocking it.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting until $what" }
            Thread.sleep(5)
        }
    }

    /** Registers for the reader service a binder whose messages go to [handle] on the main thread. */
    private fun registerBinder(handle: (Message) -> Unit) =
        shadowOf(app).setComponentNameAndServiceForBindService(
            component,
            Messenger(Handler(Looper.getMainLooper()) { handle(it); true }).binder,
        )

    @Test
    fun readsInTheReaderProcessAsInProcessAndLeavesNoPageFile() {
        runBlocking { client.insertRecords(tenHoursWithOneBad()) }
        // Registers the real service, so bindService reaches it directly with no hand-made binder
        // in between.
        registerReaderService(app)
        val reader = IsolatedPageReader(app, config)
        val isolated = read(reader)
        assertEquals(emptyList<String>(), pageFiles.list()!!.toList())
        reader.close()
        // The same data through the in-process reader, with a fresh journal, serves as the
        // reference that the isolated read must match record for record and skip for skip.
        val inProcess = read(InProcessPageReader(client), journal = InMemoryFailureJournal())

        // JSONObject has no value equality, so records are compared by their text.
        assertEquals(inProcess.records.map { it.toString() }, isolated.records.map { it.toString() })
        assertEquals(
            inProcess.stats.skippedRanges.map { listOf(it.start, it.end, it.reason) },
            isolated.stats.skippedRanges.map { listOf(it.start, it.end, it.reason) },
        )
        assertEquals(0, isolated.stats.readerCrashes)
        // After close, the reader holds no service binding.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun aReaderThatDiesMidReadFailsThePageAndTheNextPageBindsAgain() {
        runBlocking { client.insertRecords((0 until 4).map { steps(it) }) }
        // The real service's binder is wrapped in a Messenger, so the hand-made binder can forward
        // messages to it.
        val service = Messenger(registerReaderService(app).get().onBind(null))
        var died: ServiceConnection? = null
        // The first message is swallowed and the bound connection is told the service
        // disconnected; every later message goes through to the real service.
        registerBinder { message ->
            if (died != null) {
                // Message.obtain copies the message, because the one passed to the handler is
                // still in use and is recycled after the handler returns.
                service.send(Message.obtain(message))
            } else {
                // Android tells the bound connection when the reader's process dies.
                died = shadowOf(app).boundServiceConnections.single()
                died!!.onServiceDisconnected(component)
            }
        }
        val outcome = read(IsolatedPageReader(app, config))

        // Every record still arrives, because the failed page is read again after the reader binds
        // anew.
        assertEquals((0 until 4).map { "steps-$it" }, ids(outcome))
        assertEquals(1, outcome.stats.readerCrashes)
        assertTrue(journal.failures.single().second.readerCrashed)
        // The live connection is a different object from the one that died, so the reader bound
        // again instead of reusing the dead binding.
        assertTrue(shadowOf(app).boundServiceConnections.single() !== died)
    }

    @Test
    fun aReaderThatDoesNotAnswerFailsThePageAndCloseSweepsItsFile() {
        // The reader writes the page file but its answer never comes back.
        val service = Messenger(registerReaderService(app).get().onBind(null))
        // The forwarded copy has no replyTo, so the service reads and writes the page but has no
        // Messenger to answer on.
        registerBinder { service.send(Message.obtain(it).apply { replyTo = null }) }
        // A 100 ms page timeout makes readPage give up quickly.
        val reader = IsolatedPageReader(app, FailSafeConfig(pageTimeoutMillis = 100))
        // The request id names the page file, silent-1.json.
        val request = PageRequest("silent-1", "Steps", TEN_HOURS, null, 2, true, emptySet(), 1, 0)
        val result = runBlocking { reader.readPage(request) } as PageResult.Failure

        // A timeout is reported as a reader crash, the same way a dead process is.
        assertTrue(result.failure.readerCrashed)
        // The reader has already unbound after the timeout, before close is called.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        val pageFile = File(pageFiles, "silent-1.json")
        // The service writes the file on its own schedule, possibly after readPage has given up,
        // so the test polls for it.
        waitUntil("the reader wrote the page") { pageFile.exists() }
        reader.close()
        // close deletes a page file that no answer claimed.
        assertFalse(pageFile.exists())
    }

    @Test
    fun anUncaughtExceptionInTheReaderIsJournaledWithTheRequestInFlight() {
        runBlocking { client.insertRecords(tenHoursWithOneBad()) }
        registerReaderService(app)
        val reader = IsolatedPageReader(app, config)
        val reading: Thread
        // The stand-in reads under the client's lock: holding it keeps the first page in flight.
        synchronized(client) {
            // A depth of 0 allows no recovery, and the file journal lets this process read the
            // reader's uncaught entry afterwards.
            reading = thread { read(reader, FailSafeConfig(maxRecoveryDepth = 0), FileFailureJournal.forMainProcess(app)) }
            waitUntil("the reader started the page") {
                // BLOCKED on the reader's worker thread means it waits on the client lock the test
                // holds, so the first page is in flight.
                Thread.getAllStackTraces().keys.any { it.name == "hc-failsafe-reader" && it.state == Thread.State.BLOCKED }
            }
            // Thrown on an unrelated thread, the exception still reaches the process's default
            // handler, which journals it with the request then in flight.
            thread(name = "crashing-worker") { throw IllegalStateException("worker failed") }.join()
        }
        reading.join()
        reader.close()

        // readAll is oldest first, so the uncaught entry written during the first page comes
        // before the page failures and the skip.
        val entries = FileFailureJournal.readAll(app)
        val uncaught = entries.first()
        assertEquals("uncaught", uncaught.getString("event"))
        assertEquals("crashing-worker", uncaught.getString("thread"))
        assertEquals(IllegalStateException::class.java.name, uncaught.getString("exceptionClass"))
        assertEquals(TEN_HOURS.toJSONObject().toString(), uncaught.getJSONObject("request").getJSONObject("timeRange").toString())
        // The entry names the first attempt, the one in flight when the thread failed.
        assertEquals(1, uncaught.getJSONObject("request").getInt("attempt"))
        assertEquals(listOf("failure", "failure", "skip"), entries.drop(1).map { it.getString("event") })
    }
}
