package app.base;

import core.ErrorReporter;

/** Checks that report a broken expectation instead of crashing. */
public final class Checks {
    private Checks() {
    }

    public static void assertNotNull(Object o, String message) {
        // Reported, not thrown: execution goes on with the null.
        if (o == null) ErrorReporter.report(new IllegalStateException(message));
    }
}
