package app.future;

import f.d_2;

import f0.k;
import f0.l_2;

import i0.e_2;

import java.util.concurrent.ExecutionException;

import x0.i_2;

/**
 * Resumes the continuation with the outcome of the future once it has completed.
 */
final class FutureResumer implements Runnable {
    private final f.b_2 future;

    private final i_2 continuation;

    public FutureResumer(f.b_2 future, i_2 continuation) {
        this.future = future;
        this.continuation = continuation;
    }

    @Override
    public void run() {
        // Cancellation is checked first, so a cancelled future never reaches the value read below.
        if (this.future.isCancelled()) {
            i_2.a_2.a(this.continuation, null, 1, null);
            return;
        }

        try {
            e_2 continuation = this.continuation;
            k.a_2 companion = k.e;
            continuation.resumeWith(k.a(d_2.a(this.future)));
        } catch (ExecutionException exception) {
            e_2 continuation = this.continuation;
            k.a_2 companion = k.e;
            continuation.resumeWith(k.a(l_2.a(FutureAwaitKt.unwrapCause(exception))));
        }
    }
}
