/*
 * Replaces System.out on construction with a stream that writes each byte both to the previous
 * System.out and to an in-memory copy, so output still shows while tests read it back. close puts
 * the previous stream back, so every capture must be closed.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/** Tees System.out while open, to read the stand-in server's log lines. */
public final class StdoutCapture extends OutputStream implements AutoCloseable {

    private final PrintStream original = System.out;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    public StdoutCapture() {
        System.setOut(new PrintStream(this, true));
    }

    /**
     * Writes are synchronized with lines and toString, so a read never sees a write that is half
     * copied.
     */
    @Override
    public synchronized void write(int b) {
        original.write(b);
        copy.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        original.write(b, off, len);
        copy.write(b, off, len);
    }

    public synchronized List<String> lines(String prefix) {
        return copy.toString().lines().filter(l -> l.startsWith(prefix)).toList();
    }

    @Override
    public synchronized String toString() {
        return copy.toString();
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
