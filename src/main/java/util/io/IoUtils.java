package util.io;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public abstract class IoUtils {
    /**
     * Closes a resource after a block ends. With no pending cause, close failures propagate. With
     * a cause, a close failure is attached to it as suppressed instead of replacing it. A null
     * closeable does nothing.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable suppressed) {
                ExceptionsKt.addSuppressed(cause, suppressed);
            }
        }
    }
}
