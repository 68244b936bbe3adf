/*
 * Parses one LAMMPS input line into a key and values, splitting on whitespace outside double
 * quotes. toString writes the command back, quoting any value that would not survive a re-parse.
 * Fields never change after construction, and the arrays are copied both in and out.
 */
package jalvazo.input.lammps;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a LAMMPS input: a key and its values. Double-quoted words are one value (the quotes
 * are dropped, and put back on output for values that hold blanks). Instances do not change.
 */
public class LMCommand {

    private final String key;

    private final String[] values;

    /**
     * Example: pair_style "lj/cut 10.0" gives the key pair_style and one value, lj/cut 10.0. A
     * quote inside a word joins the pieces, so a"b c"d is one value, ab cd.
     */
    public LMCommand(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;

        // A null line is read as an empty one, giving an empty key and no values.
        String text = line == null ? "" : line;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                // The word is started at a quote, so a pair of quotes with nothing between them
                // still yields a value instead of being dropped.
                word = word == null ? new StringBuilder() : word;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }

        this.key = words.isEmpty() ? "" : words.get(0);
        this.values = words.isEmpty() ? new String[0] : words.subList(1, words.size()).toArray(new String[0]);
    }

    public LMCommand(String key, String[] values) {
        this.key = key == null ? "" : key.trim();
        this.values = values == null ? new String[0] : values.clone();
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The first value, or null when there is none.
     */
    public String getValue() {
        return this.values.length > 0 ? this.values[0] : null;
    }

    /**
     * A copy of the values; changing it leaves this command as it is.
     */
    public String[] getValues() {
        return this.values.clone();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.key);
        for (String value : this.values) {
            // Null values, empty values and values holding whitespace are quoted, so parsing the
            // output gives the same values back; a null value is written as a pair of quotes.
            boolean blank = value == null || value.isEmpty() || value.chars().anyMatch(Character::isWhitespace);
            builder.append(' ').append(blank ? ("\"" + (value == null ? "" : value) + "\"") : value);
        }

        return builder.toString();
    }
}
