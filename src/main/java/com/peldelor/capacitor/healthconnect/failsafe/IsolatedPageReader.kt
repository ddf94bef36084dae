/*
 * Runs Health Connect page reads in a separately bound service and turns every outcome into a
 * PageResult. readPage binds lazily through ensureBound and registers a CompletableDeferred in
 * pending under the request id. It then sends the request with replyMessenger as the reply target
 * and waits up to the page timeout, while ReplyHandler completes the deferred on the main looper.
 * Records are then read from a per-request JSON file in the cache directory. current and service
 * hold the one live binding; a death, timeout, reset or close clears them, and the next readPage
 * binds again.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * Production [PageReader]: binds to [HealthConnectReaderService] on demand and sends each page
 * request over a [Messenger], applying a per-page timeout.
 *
 * The binding is released on a timeout, a remote death, [reset] or [close].
 *
 * Records come back through a JSON file (see [ReaderIpc]); this object only receives the small
 * success/failure status over the Messenger.
 */
class IsolatedPageReader(
  context: Context,
  private val config: FailSafeConfig,
) : PageReader {

  private val appContext = context.applicationContext
  private val outputDirectory = File(appContext.cacheDir, OUTPUT_DIRECTORY_NAME)

  /**
   * Shared by suspended readPage callers, the main-thread ReplyHandler and death callbacks;
   * whichever removes an entry first decides its outcome, so a reply arriving after a timeout
   * finds nothing to complete.
   */
  private val pending = ConcurrentHashMap<String, CompletableDeferred<ReaderIpc.Reply>>()
  private val replyMessenger = Messenger(ReplyHandler(Looper.getMainLooper()))

  /**
   * current is set before bindService so callbacks can compare identity; service is set only once
   * the bind wait succeeds.
   */
  @Volatile private var current: ReaderConnection? = null
  @Volatile private var service: Messenger? = null

  override suspend fun readPage(request: PageRequest): PageResult {
    val messenger =
      try {
        ensureBound()
      } catch (throwable: Throwable) {
        // A cancelled caller propagates; a bind timeout or refusal is a transient failure.
        currentCoroutineContext().ensureActive()
        return PageResult.Failure(
          ErrorClassifier.describe(throwable, FailureCategory.TRANSIENT),
        )
      }

    outputDirectory.mkdirs()
    val outputFile = File(outputDirectory, "${request.requestId}.json")
    // Removes any leftover file with the same request id so stale output is never read as this
    // page.
    outputFile.delete()

    val deferred = CompletableDeferred<ReaderIpc.Reply>()
    // Registered before sending, so a reply handled on the main looper right after send still
    // finds its deferred.
    pending[request.requestId] = deferred

    val message =
      Message.obtain(null, ReaderIpc.MSG_READ_PAGE).apply {
        replyTo = replyMessenger
        data = ReaderIpc.requestToBundle(request, outputFile.absolutePath)
      }

    try {
      messenger.send(message)
    } catch (error: RemoteException) {
      pending.remove(request.requestId)
      // Treat a failed send as a dead reader.
      current?.let { onReaderDied(it, "send failed") }
      return PageResult.Failure(readerCrashFailure("Reader process not reachable: ${error.message}"))
    }

    // A reader death completes the deferred with a failed Reply, so it shows up below as success
    // false; null here means only that the timeout elapsed.
    val reply = withTimeoutOrNull(config.pageTimeoutMillis) { deferred.await() }

    if (reply == null) {
      pending.remove(request.requestId)
      // Drop the binding; a late reply for this request is discarded.
      Log.w(TAG, "Reader timed out for request ${request.requestId}, unbinding")
      unbind()
      return PageResult.Failure(
        FailureDescriptor(
          category = FailureCategory.DATA_OR_UNKNOWN,
          exceptionClass = "ReaderTimeout",
          message = "Reader did not answer within ${config.pageTimeoutMillis} ms",
          stackTrace = null,
          readerCrashed = true,
        ),
      )
    }

    if (!reply.success) {
      outputFile.delete()
      // Falls back to a crash descriptor when the reader reports failure without details.
      return PageResult.Failure(reply.failure ?: readerCrashFailure("Reader reported failure without descriptor"))
    }

    return try {
      val records =
        withContext(Dispatchers.IO) {
          val json = outputFile.readText()
          outputFile.delete()
          val array = JSONArray(json)
          (0 until array.length()).map { array.getJSONObject(it) }
        }
      PageResult.Success(records, reply.nextPageToken)
    } catch (throwable: Throwable) {
      outputFile.delete()
      // Lets a cancellation during the read propagate instead of being reported as a data failure.
      currentCoroutineContext().ensureActive()
      PageResult.Failure(ErrorClassifier.describe(throwable, FailureCategory.DATA_OR_UNKNOWN))
    }
  }

  override suspend fun reset() {
    unbind()
  }

  override fun close() {
    unbind()
    // Sweep any page files that never got consumed (e.g. a crash mid-page).
    outputDirectory.listFiles()?.forEach { it.delete() }
  }

  private suspend fun ensureBound(): Messenger {
    // Fast path: reuse the messenger of the live binding.
    service?.let { return it }

    val connection = ReaderConnection()
    // Must precede bindService, because onServiceConnected ignores any connection that is not
    // current.
    current = connection

    val intent = Intent(appContext, HealthConnectReaderService::class.java)
    val bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    if (!bound) {
      release(connection)
      throw IllegalStateException("bindService for the Health Connect reader returned false")
    }

    val messenger =
      try {
        // A timeout or a binding failure releases this connection and rethrows; readPage reports
        // it as TRANSIENT.
        withTimeout(config.bindTimeoutMillis) { connection.connected.await() }
      } catch (throwable: Throwable) {
        release(connection)
        throw throwable
      }

    service = messenger
    return messenger
  }

  /** Handles an unexpected remote death: fail every in-flight request instead of letting it hang. */
  private fun onReaderDied(connection: ReaderConnection, reason: String) {
    // Callbacks from a connection that was already released are ignored, so in-flight requests are
    // failed once per binding.
    if (connection !== current) return
    Log.w(TAG, "Health Connect reader process died: $reason")

    // Wakes an ensureBound call still waiting on the bind, so it fails at once instead of at the
    // bind timeout.
    if (!connection.connected.isCompleted) {
      connection.connected.completeExceptionally(IllegalStateException("Reader died while binding: $reason"))
    }

    val descriptor = readerCrashFailure("Reader process died: $reason")
    // Snapshots then clears before completing, so every request waiting at that moment gets the
    // crash descriptor; the empty request id in the Reply is never looked up.
    val inFlight = pending.values.toList()
    pending.clear()
    for (deferred in inFlight) {
      deferred.complete(ReaderIpc.Reply("", false, 0, null, descriptor))
    }

    release(connection)
  }

  private fun release(connection: ReaderConnection) {
    // A stale connection is still unlinked and unbound, but it never clears fields that belong to
    // a newer binding.
    if (current === connection) {
      current = null
      service = null
    }
    connection.binder?.let { binder ->
      try {
        binder.unlinkToDeath(connection.deathRecipient, 0)
      } catch (_: Exception) {
        // Already unlinked or dead — nothing to do.
      }
    }
    connection.binder = null
    // unbindService throws IllegalArgumentException when the connection is not bound, such as on a
    // second release.
    try {
      appContext.unbindService(connection)
    } catch (_: IllegalArgumentException) {
      // Not bound.
    }
  }

  private fun unbind() {
    current?.let { release(it) }
  }

  private fun readerCrashFailure(message: String) =
    FailureDescriptor(
      category = FailureCategory.DATA_OR_UNKNOWN,
      exceptionClass = "ReaderProcessDied",
      message = message,
      stackTrace = null,
      readerCrashed = true,
    )

  private inner class ReaderConnection : ServiceConnection {
    val connected = CompletableDeferred<Messenger>()
    @Volatile var binder: IBinder? = null

    // Binder death notifications arrive on a binder thread; onReaderDied filters them by identity
    // with current.
    val deathRecipient = IBinder.DeathRecipient { onReaderDied(this, "binderDied") }

    override fun onServiceConnected(name: ComponentName?, serviceBinder: IBinder?) {
      // Ignores a late connection from a binding that was already released.
      if (this !== current) return
      if (serviceBinder == null) {
        connected.completeExceptionally(IllegalStateException("Reader service returned no binder"))
        return
      }
      try {
        serviceBinder.linkToDeath(deathRecipient, 0)
      } catch (_: RemoteException) {
        onReaderDied(this, "linkToDeath failed")
        return
      }
      binder = serviceBinder
      connected.complete(Messenger(serviceBinder))
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      onReaderDied(this, "onServiceDisconnected")
    }

    override fun onBindingDied(name: ComponentName?) {
      onReaderDied(this, "onBindingDied")
    }

    override fun onNullBinding(name: ComponentName?) {
      // Fails the pending ensureBound wait, which then releases this connection.
      connected.completeExceptionally(IllegalStateException("Reader service returned a null binding"))
    }
  }

  private inner class ReplyHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
      // Messages other than read results go to the default Handler behaviour.
      if (msg.what != ReaderIpc.MSG_READ_RESULT) {
        super.handleMessage(msg)
        return
      }
      val reply =
        try {
          ReaderIpc.replyFromBundle(msg.data)
        } catch (throwable: Throwable) {
          Log.w(TAG, "Unreadable reply from reader", throwable)
          // An unparseable reply is dropped; its readPage caller then ends through the page
          // timeout.
          return
        }
      // remove returns null after a timeout or a death, so late replies are discarded.
      pending.remove(reply.requestId)?.complete(reply)
    }
  }

  companion object {
    private const val TAG = "HCIsolatedReader"
    /**
     * close deletes every file in this directory under the app cache dir.
     */
    const val OUTPUT_DIRECTORY_NAME = "health_connect_failsafe"
  }
}
