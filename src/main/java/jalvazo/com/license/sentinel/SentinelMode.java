/*
 * Maps the sentinel_licensing property in the shared Environments properties to ON, OFF or
 * NOT_DEFINED, and writes it back.
 */
package jalvazo.com.license.sentinel;

import jalvazo.com.env.Environments;

public enum SentinelMode {

    ON("true"),

    OFF("false"),

    NOT_DEFINED("not_defined");

    private static final String PROP_SENTINEL = "sentinel_licensing";

    private String label;

    public static SentinelMode get() {
        String prop = Environments.getProp().getProperty(PROP_SENTINEL, null);
        prop = prop == null ? null : prop.trim();
        if (prop != null) {
            // The trimmed value is matched case-insensitively, so " TRUE " gives ON; missing or
            // unknown text falls through to NOT_DEFINED.
            for (SentinelMode value : SentinelMode.values()) {
                if (value != null && prop.equalsIgnoreCase(value.label)) {
                    return value;
                }
            }
        }

        return NOT_DEFINED;
    }

    /**
     * Null removes the property, after which get returns NOT_DEFINED.
     */
    public static void set(SentinelMode value) {
        if (value != null) {
            Environments.getProp().setProperty(PROP_SENTINEL, value.label);
        } else {
            Environments.getProp().removeProperty(PROP_SENTINEL);
        }
    }

    private SentinelMode(String label) {
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException("label is empty.");
        }

        this.label = label;
    }

}
