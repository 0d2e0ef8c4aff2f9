/*
 * Hands the outcome of an already finished future to a suspended coroutine continuation, and is
 * meant to run after the future completes. A cancelled future cancels the continuation. A value
 * resumes it directly. An ExecutionException resumes it with a failure Result built from the cause
 * that FutureAwaitKt.unwrapCause extracts.
 */
package app.future;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes the continuation with the outcome of the future once it has completed.
 */
final class FutureResumer implements Runnable {
    private final ListenableFuture future;

    private final CancellableContinuation continuation;

    public FutureResumer(ListenableFuture future, CancellableContinuation continuation) {
        this.future = future;
        this.continuation = continuation;
    }

    @Override
    public void run() {
        // Cancellation is checked first because getUninterruptibly would throw
        // CancellationException, which the catch below does not handle.
        if (this.future.isCancelled()) {
            this.continuation.cancel(null);
            return;
        }

        try {
            Continuation continuation = this.continuation;
            // A successful Result is the value itself.
            continuation.resumeWith(Uninterruptibles.getUninterruptibly(this.future));
        } catch (ExecutionException exception) {
            Continuation continuation = this.continuation;
            continuation.resumeWith(ResultKt.createFailure(FutureAwaitKt.unwrapCause(exception)));
        }
    }
}
