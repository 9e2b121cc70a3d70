package closeable;

import java.io.Closeable;
import java.io.IOException;

import kotlin.io.CloseableKt;

public final class Closeables {
    private Closeables() {
    }

    /**
     * Closes the resource after a block that ended with the given cause (null when it ended
     * normally). A failure to close is then added to the cause as suppressed instead of replacing
     * it; without a cause it is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        CloseableKt.closeFinally(closeable, cause);
    }
}
