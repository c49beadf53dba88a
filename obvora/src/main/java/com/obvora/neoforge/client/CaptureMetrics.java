/*
 * Records frame intervals and rendered-table counts in static state between start and finish.
 * active() only tests whether a label is set, so frame() and tableRendered() do nothing outside a
 * capture. frame() stores the nanosecond gap since the previous frame, and finish() reports those
 * gaps in milliseconds, then clears the label and the intervals.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.Locale;

/** Frame timing for client profiling captures. */
public final class CaptureMetrics {
    private static String label;
    private static long lastFrame;
    private static long tables;
    private static final ArrayList<Long> intervals = new ArrayList<>();

    private CaptureMetrics() {}

    static boolean active() { return label != null; }

    static void start(String name) {
        label = name;
        lastFrame = 0;
        tables = 0;
        intervals.clear();
    }

    static void tableRendered() {
        if (active()) tables++;
    }

    public static void frame() {
        if (!active()) return;
        long now = System.nanoTime();
        if (lastFrame != 0) intervals.add(now - lastFrame);
        lastFrame = now;
    }

    /** Summarises the recorded frame intervals and ends the capture. */
    static String finish() {
        long[] values = intervals.stream().mapToLong(Long::longValue).sorted().toArray();
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0) / 1_000_000.0;
        // With 21 sorted intervals the index is (int) (20 * 0.95) = 19.
        double p95 = values.length == 0 ? 0 : values[(int) ((values.length - 1) * 0.95)] / 1_000_000.0;
        String result = String.format(Locale.ROOT,
                "Profile %s frames=%d mean_ms=%.3f p95_ms=%.3f tables_per_frame=%.2f",
                label, lastFrame == 0 ? 0 : values.length + 1, mean, p95, tables / (double) Math.max(1, values.length + 1));
        label = null;
        intervals.clear();
        return result;
    }
}
