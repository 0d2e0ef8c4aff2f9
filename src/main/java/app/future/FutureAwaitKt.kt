@file:JvmName("FutureAwaitKt")

package app.future

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> ListenableFuture<T>.await(): T {
  try {
    // An already finished future returns its value without suspending. A failure is rethrown as
    // the cause inside the ExecutionException, not as the wrapper itself.
    if (isDone) return Uninterruptibles.getUninterruptibly(this)
  } catch (e: ExecutionException) {
    throw unwrapCause(e)
  }

  // The caller suspends only when the future has not resumed the continuation by the time the
  // block returns. Otherwise the result is returned at once.
  return suspendCancellableCoroutine { cancellable ->
    addListener(FutureResumer(this, cancellable), MoreExecutors.directExecutor())
    // Cancel the future when the waiting coroutine is cancelled
    cancellable.invokeOnCancellation { cancel(false) }
  }
}

/** Find the cause of future rejection from ExecutionException. */
internal fun unwrapCause(excecutionException: ExecutionException): Throwable {
  // The ExecutionException is always created with a cause
  return excecutionException.cause!!
}
