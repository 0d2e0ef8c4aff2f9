package app.future

import coroutines.VoicePrintPrefs
import futures.FutureExecutors
import futures.FutureValues
import futures.ObservableFuture
import intrinsics.CoroutineSuspend
import java.util.concurrent.ExecutionException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.h_2

suspend fun <T> ObservableFuture<T>.await(): T = suspendCoroutineUninterceptedOrReturn { continuation ->
  try {
    // An already finished future returns its value without suspending. A failure is rethrown as
    // the cause inside the ExecutionException, not as the wrapper itself.
    if (isDone) return@suspendCoroutineUninterceptedOrReturn FutureValues.getDoneValue(this)
  } catch (e: ExecutionException) {
    throw unwrapCause(e)
  }

  val cancellable = VoicePrintPrefs(CoroutineSuspend.intercepted(continuation), 1)
  cancellable.initCancellability()
  addListener(FutureResumer(this, cancellable), FutureExecutors.listenerExecutor())
  // Cancel the future when the waiting coroutine is cancelled
  cancellable.invokeOnCancellation { cancel(false) }
  // The caller suspends only when this returns the suspended marker. Otherwise the result is
  // returned at once.
  val result = cancellable.getResult()
  if (result === CoroutineSuspend.suspendedMarker()) {
    h_2.c(continuation)
  }
  result
}

/** Find the cause of future rejection from ExecutionException. */
private fun unwrapCause(excecutionException: ExecutionException): Throwable {
  // The ExecutionException is always created with a cause
  return excecutionException.cause!!
}
