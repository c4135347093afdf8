package com.example.pregen;

import java.nio.file.Path;
import java.util.function.Consumer;

/** Profiles a pregen run ({@code /pregen start <k> profile}). Not written yet: it reports that and records nothing. */
final class PreGenProfiler {
    private PreGenProfiler() {
    }

    /** Never throws; returns null when no profile is recorded. */
    static PreGenProfiler start(Path serverDirectory, Consumer<String> log) {
        log.accept("[PreGen] Profiling is not implemented yet; this run is not profiled.");
        return null;
    }

    void finish(Consumer<String> log) {
    }
}
