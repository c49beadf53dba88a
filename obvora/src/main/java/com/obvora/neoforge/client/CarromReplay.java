/*
 * Turns a list of recorded carrom replay frames into a smoothly animated picture for any elapsed
 * time. duration gives the playback length in milliseconds. sample finds the two frames around
 * that time and linearly blends disc and striker positions between them, matching discs by id.
 * Frames are spaced FRAME_MS apart, and from the end time on (or with a single frame) the last
 * frame is returned unchanged.
 */
package com.obvora.neoforge.client;

import com.obvora.core.carrom.CarromState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CarromReplay {
    private static final long FRAME_MS = 80L;

    private CarromReplay() {
    }

    record Sample(List<CarromState.Disc> discs, double strikerX, double strikerY) {
        Sample {
            // The disc list is copied so the sample cannot change if the caller's list changes
            // afterwards.
            discs = List.copyOf(discs);
        }
    }

    static long duration(List<CarromState.ReplayFrame> frames) {
        // Covers the frame gaps plus 120 ms of hold, with a 900 ms minimum: 5 frames give 80*4+120
        // = 440, raised to 900, while 20 frames give 80*19+120 = 1640.
        return frames == null || frames.isEmpty()
                ? 0L
                : Math.max(900L, FRAME_MS * (frames.size() - 1L) + 120L);
    }

    static Sample sample(List<CarromState.ReplayFrame> frames, long elapsedMs) {
        if (frames == null || frames.isEmpty()) {
            return null;
        }
        if (frames.size() == 1 || elapsedMs >= duration(frames)) {
            CarromState.ReplayFrame frame = frames.getLast();
            return new Sample(frame.discs(), frame.strikerX(), frame.strikerY());
        }
        // Example: elapsed 200 ms gives exact 2.5, index 2 and progress 0.5, halfway from frame 2
        // to frame 3. The index is capped at size-2 so index+1 always exists, and progress is
        // capped at 1 so the hold time past the last gap stays on the final frame; with 3 frames
        // at 500 ms, exact is 6.25, index is 1 and progress is 1.
        long clamped = Math.max(0L, elapsedMs);
        float exact = (float) clamped / FRAME_MS;
        int index = Math.min(frames.size() - 2, (int) exact);
        float progress = Math.min(1f, exact - index);
        CarromState.ReplayFrame before = frames.get(index);
        CarromState.ReplayFrame after = frames.get(index + 1);
        List<CarromState.Disc> discs = interpolateDiscs(before, after, progress);
        return new Sample(discs, lerp(before.strikerX(), after.strikerX(), progress),
                lerp(before.strikerY(), after.strikerY(), progress));
    }

    private static List<CarromState.Disc> interpolateDiscs(
            CarromState.ReplayFrame before, CarromState.ReplayFrame after, float progress) {
        // Discs without a match in the earlier frame are shown at their new position.
        Map<Integer, CarromState.Disc> oldById = new HashMap<>();
        // Relies on discIds being index-aligned with discs in each frame.
        for (int i = 0; i < before.discs().size(); i++) {
            oldById.put(before.discIds().get(i), before.discs().get(i));
        }
        List<CarromState.Disc> result = new ArrayList<>(after.discs().size());
        for (int i = 0; i < after.discs().size(); i++) {
            CarromState.Disc next = after.discs().get(i);
            CarromState.Disc old = oldById.get(after.discIds().get(i));
            result.add(old == null ? next : new CarromState.Disc(
                    next.kind(), lerp(old.x(), next.x(), progress), lerp(old.y(), next.y(), progress)));
        }
        return result;
    }

    private static double lerp(double before, double after, float progress) {
        return before + (after - before) * progress;
    }
}
