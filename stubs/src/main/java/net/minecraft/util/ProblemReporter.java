// Stand-in for the game's net.minecraft.util.ProblemReporter (not served by any registry).
package net.minecraft.util;

/** Collects problems met while reading or writing saved data. */
public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    /** One problem. */
    interface Problem {
        String description();
    }

    /** One step of the path to where a problem was met. */
    interface PathElement {
        String get();
    }
}
