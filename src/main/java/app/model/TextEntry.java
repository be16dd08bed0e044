/*
 * Mutable record pairing a key and value with display text and a selection flag.
 */
package app.model;

public class TextEntry {
    public CharSequence displayText;
    public boolean selected;
    public String key;
    public String value;

    public TextEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
