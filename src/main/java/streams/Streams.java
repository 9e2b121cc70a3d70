package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class Streams {
    private Streams() {
    }

    /** Copies the input to its end into the output, bufferSize bytes at a time; returns the count */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }
}
