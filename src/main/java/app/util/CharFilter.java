/*
 * Singleton that decides whether a character is accepted by asking CharClassifier.INSTANCE.
 */
package app.util;

import text.CharClassifier;

public final class CharFilter {
    public static final CharFilter INSTANCE = new CharFilter();

    private CharFilter() {
    }

    public final boolean accepts(char ch) {
        return CharClassifier.INSTANCE.accepts(ch);
    }
}
