/*
 * Keeps program settings in a java.util.Properties that is loaded once from a file and written
 * back whole after every change. All readers and the String setter lock on the instance, and the
 * typed setters go through that setter, so each change and its save happen under one lock. Typed
 * getters parse the stored text and fall back to the given default when the key is absent or, for
 * numbers, when the text does not parse.
 */
package jalvazo.com.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The key/value settings of the program. Every set or remove is saved to the file at once.
 */
public final class EnvProperties {

    static final String FILE_NAME = "settings.properties";

    private final File file;

    private final Properties properties;

    /**
     * Reads the settings from the file, if it exists. A null file keeps them in memory only.
     */
    EnvProperties(File file) {
        this.file = file;
        this.properties = new Properties();

        if (this.file != null && this.file.isFile()) {
            try (InputStream stream = new FileInputStream(this.file)) {
                // A read error is only printed; the store keeps whatever was loaded, and the next
                // save rewrites the file from that content.
                this.properties.load(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized String getProperty(String key) {
        return this.properties.getProperty(key);
    }

    public synchronized String getProperty(String key, String def) {
        return this.properties.getProperty(key, def);
    }

    /**
     * The value to use on a Unix host: on Windows the path separators turn into slashes.
     */
    public synchronized String getUnixProperty(String key) {
        String value = this.properties.getProperty(key);
        if (value != null && Environments.isWindows()) {
            value = value.replace('\\', '/');
        }
        return value;
    }

    public synchronized int getIntProperty(String key, int def) {
        try {
            String value = this.properties.getProperty(key);
            // The text is trimmed before parsing, so " 8 " gives 8 while "8.0" or "x" give def.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized long getLongProperty(String key, long def) {
        try {
            String value = this.properties.getProperty(key);
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized boolean getBoolProperty(String key, boolean def) {
        String value = this.properties.getProperty(key);
        // Only "true", in any letter case, gives true; any other stored text, e.g. "yes", gives
        // false rather than def.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public synchronized File getFileProperty(String key, File def) {
        String value = this.properties.getProperty(key);
        // An empty stored value still yields a File with the empty path, not def.
        return value == null ? def : new File(value);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            this.properties.remove(key);
        } else {
            this.properties.setProperty(key, value);
        }
        this.save();
    }

    public void setProperty(String key, int value) {
        this.setProperty(key, Integer.toString(value));
    }

    public void setProperty(String key, long value) {
        this.setProperty(key, Long.toString(value));
    }

    public void setProperty(String key, boolean value) {
        this.setProperty(key, Boolean.toString(value));
    }

    public void setProperty(String key, File value) {
        this.setProperty(key, value == null ? null : value.getPath());
    }

    public synchronized void removeProperty(String key) {
        this.properties.remove(key);
        this.save();
    }

    private void save() {
        if (this.file == null) {
            return;
        }

        // The whole set is rewritten each time; a write error is only printed, and the change
        // stays in memory.
        try (OutputStream stream = new FileOutputStream(this.file)) {
            this.properties.store(stream, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
