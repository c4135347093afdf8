package com.example.pregen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingFile;

/**
 * Profiles a pregen run ({@code /pregen start <k> profile}) with the JDK's flight recorder. The recording is written
 * to {@code pregen-profiles/} in the server directory, readable by the JDK's {@code jfr} tool. Neither member throws:
 * a failure is logged and the run goes on unprofiled.
 */
final class PreGenProfiler {
    /**
     * Owned by this instance and closed by finish, which must run once per started profiler.
     */
    private final Recording recording;
    private final Path file;

    private PreGenProfiler(Recording recording, Path file) {
        this.recording = recording;
        this.file = file;
    }

    /** Starts recording; null (after logging why) when the recorder cannot start. */
    static PreGenProfiler start(Path serverDirectory, Consumer<String> log) {
        try {
            // The file name carries the local start time to the second; the path is made absolute
            // so the logged location does not depend on the working directory.
            Path file = serverDirectory.resolve("pregen-profiles").resolve("pregen-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".jfr")
                    .toAbsolutePath();
            Files.createDirectories(file.getParent());
            Recording recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setName("Ultra Fast Pregen");
            recording.start();
            log.accept("[PreGen] Profiling this run with the flight recorder; it is written to " + file);
            return new PreGenProfiler(recording, file);
        } catch (Exception | LinkageError failure) {
            log.accept("[PreGen] Could not start profiling (" + failure + "); this run is not profiled.");
            return null;
        }
    }

    /** Stops recording, writes the file and logs where it is and the methods most often seen running. */
    void finish(Consumer<String> log) {
        // Try-with-resources closes the recording even when stopping, dumping or reading back
        // fails.
        try (recording) {
            recording.stop();
            recording.dump(file);
            Map<String, Integer> topFrames = new HashMap<>();
            int samples = 0;
            for (RecordedEvent event : RecordingFile.readAllEvents(file)) {
                // Only execution samples with a non-empty stack count; frame 0 is the method that
                // was running when sampled.
                if (event.getEventType().getName().equals("jdk.ExecutionSample") && event.getStackTrace() != null
                        && !event.getStackTrace().getFrames().isEmpty()) {
                    RecordedFrame top = event.getStackTrace().getFrames().get(0);
                    topFrames.merge(top.getMethod().getType().getName() + "." + top.getMethod().getName(), 1,
                            Integer::sum);
                    samples++;
                }
            }
            StringBuilder hottest = new StringBuilder();
            // At least 1 so no percentage divides by zero; with no samples the map is empty and
            // nothing is printed.
            final int total = Math.max(1, samples);
            // Up to three methods by sample count, e.g. 120 of 400 samples prints " 30%".
            topFrames.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3)
                    .forEach(entry -> hottest.append(hottest.length() == 0 ? "" : ", ").append(entry.getKey())
                            .append(String.format(" %.0f%%", 100.0 * entry.getValue() / total)));
            log.accept(String.format("[PreGen] Profile written to %s (%d KiB, %d execution samples%s)", file,
                    Files.size(file) / 1024, samples, hottest.length() == 0 ? "" : "; hottest: " + hottest));
        } catch (Exception | LinkageError failure) {
            log.accept("[PreGen] Could not write the profile " + file + " (" + failure + ").");
        }
    }
}
