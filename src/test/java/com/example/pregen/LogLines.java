package com.example.pregen;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The lines the server logs to standard output from now on, kept while they still go to the console. */
final class LogLines extends OutputStream implements AutoCloseable {
    /**
     * Captured before System.out is replaced, so write() still reaches the console and close() can
     * restore it.
     */
    private final PrintStream console = System.out;
    private final StringBuilder line = new StringBuilder();
    private final List<String> lines = new ArrayList<>();

    LogLines() {
        System.setOut(new PrintStream(this, true, StandardCharsets.UTF_8));
    }

    @Override
    public synchronized void write(int b) {
        console.write(b);
        // A line is kept only once its newline arrives.
        if (b == '\n') {
            lines.add(line.toString());
            line.setLength(0);
            notifyAll();
        } else {
            line.append((char) b);
        }
    }

    /** Waits up to ten minutes for a line containing {@code text} and returns it. */
    String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    /** Waits up to ten minutes for the {@code occurrence}th line containing {@code text} and returns it. */
    synchronized String await(String text, int occurrence) throws InterruptedException {
        // 600,000 ms is the ten-minute limit.
        long deadline = System.currentTimeMillis() + 600_000;
        while (true) {
            List<String> found = matching(text);
            if (found.size() >= occurrence) {
                // occurrence counts from 1.
                return found.get(occurrence - 1);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No log line containing '" + text + "'");
            }
            // wait() releases the monitor so write() can add lines; the loop checks again after
            // every wakeup.
            wait(left);
        }
    }

    /** The lines logged so far that contain {@code text}. */
    synchronized List<String> matching(String text) {
        return lines.stream().filter(logged -> logged.contains(text)).toList();
    }

    @Override
    public void close() {
        // Lines already captured stay readable after close.
        System.setOut(console);
    }
}
