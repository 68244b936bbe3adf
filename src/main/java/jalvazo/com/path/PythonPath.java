/*
 * Keeps one PythonPath per environment name, each storing its folder and command under keys that
 * carry that name as a suffix. It also derives the environment's lib folder from the stored
 * executable folder.
 */
package jalvazo.com.path;

import jalvazo.com.env.Environments;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Python of one environment (e.g. "orb"): the folder of its executable (the path) and the
 * command run there, each kept in the settings under keys of that environment.
 */
public final class PythonPath extends AbstractPath {

    private static final Map<String, PythonPath> INSTANCES = new HashMap<>();

    /**
     * Synchronized, so concurrent callers share one instance per name; null and "" are separate
     * map entries but both use the unsuffixed keys.
     */
    public static synchronized PythonPath getInstance(String env) {
        return INSTANCES.computeIfAbsent(env, PythonPath::new);
    }

    private final String keySuffix;

    private PythonPath(String env) {
        // Example: "orb" gives the keys "python_path_orb" and "python_command_orb"; null or ""
        // gives "python_path" and "python_command".
        this.keySuffix = (env == null || env.isEmpty()) ? "" : ("_" + env);
    }

    @Override
    protected String getPathKey() {
        return "python_path" + this.keySuffix;
    }

    public String getCommand() {
        return Environments.getProp().getProperty("python_command" + this.keySuffix);
    }

    /**
     * A null or blank command removes the setting.
     */
    public void setCommand(String command) {
        store("python_command" + this.keySuffix, command);
    }

    /**
     * The lib folder of the environment, beside the bin folder that holds the executable (for
     * ".../envs/orb/bin" it is ".../envs/orb/lib"); null without a path.
     */
    public String getLibraryPath() {
        String path = this.getPath();
        if (path == null || path.trim().isEmpty()) {
            return null;
        }

        File directory = new File(path.trim());
        // Only a last folder named exactly "bin" is stepped over: "/usr/local" gives
        // "/usr/local/lib", and a bare relative "bin", having no parent, gives "bin/lib".
        if ("bin".equals(directory.getName()) && directory.getParentFile() != null) {
            directory = directory.getParentFile();
        }
        return new File(directory, "lib").getPath();
    }
}
