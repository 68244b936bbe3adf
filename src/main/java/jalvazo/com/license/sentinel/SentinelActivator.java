/*
 * Runs the three activation steps against the Sentinel runtime; each can be called on its own and
 * ends in report(), which passes the success flag to that step's callback and returns it.
 * createC2V stores the written file's path in the settings, and createV2CP reads that path back,
 * so it needs a successful createC2V first, in this run or in an earlier one when the settings are
 * saved to a file. applyV2CP records the applied file's path only on success. The file chooser,
 * file browser and callbacks are optional; without a chooser every step uses the default file.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Activates a Sentinel license on this machine in three steps: the C2V file (this machine's
 * fingerprint, from the runtime), the V2CP file (sent for by curl from EMS with a product key), and
 * applying the V2CP file to the runtime. Each step reports through its callback. The forms with
 * auto = true ask nothing: they use the default files in the system folder.
 */
public final class SentinelActivator implements VendorCode {

    /**
     * The curl command and its extra options (separated by blanks), as the curl settings store them.
     */
    public static final String PROP_CURL_COMMAND = "curl_command";
    public static final String PROP_CURL_OPTIONS = "curl_options";

    /**
     * Settings keys under which the last created C2V file and the last applied V2CP file are
     * remembered.
     */
    private static final String PROP_C2V_FILE = "sentinel_c2v_file";
    private static final String PROP_V2CP_FILE = "sentinel_v2cp_file";

    private static final String FILE_NAME = "sentinel";
    private static final String C2V_EXTENSION = ".c2v";
    private static final String V2CP_EXTENSION = ".v2cp";

    /**
     * The longest wait for curl before it is killed and the step counts as failed.
     */
    private static final long CURL_TIMEOUT_SECONDS = 120L;

    /**
     * Scope for getInfo that limits the query to the license manager on this machine.
     */
    private static final String C2V_SCOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspscope>"
            + "    <license_manager hostname=\"localhost\" />" + "</haspscope>";

    /**
     * Asks getInfo for the C2V in host fingerprint format.
     */
    private static final String C2V_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<haspformat format=\"host_fingerprint\" />";

    private static SentinelActivator instance = null;

    /**
     * Created lazily on the first call; later calls return the same instance, with its hooks.
     */
    public static SentinelActivator getInstance() {
        if (instance == null) {
            instance = new SentinelActivator();
        }
        return instance;
    }

    private Consumer<File> fileBrowser;
    private BiFunction<String, File, File> fileChooser;

    private Consumer<Boolean> onCreatedC2V;
    private Consumer<Boolean> onCreatedV2CP;
    private Consumer<Boolean> onAppliedV2CP;

    private SentinelActivator() {
        this.fileBrowser = null;
        this.fileChooser = null;
        this.onCreatedC2V = null;
        this.onCreatedV2CP = null;
        this.onAppliedV2CP = null;
    }

    /**
     * Shows a created file to the user.
     */
    public void setFileBrowser(Consumer<File> fileBrowser) {
        this.fileBrowser = fileBrowser;
    }

    /**
     * Asks for a file: (extension, initial file) -&gt; the chosen file, or null when cancelled.
     */
    public void setFileChooser(BiFunction<String, File, File> fileChooser) {
        this.fileChooser = fileChooser;
    }

    public void setOnCreatedC2V(Consumer<Boolean> onCreatedC2V) {
        this.onCreatedC2V = onCreatedC2V;
    }

    public void setOnCreatedV2CP(Consumer<Boolean> onCreatedV2CP) {
        this.onCreatedV2CP = onCreatedV2CP;
    }

    public void setOnAppliedV2CP(Consumer<Boolean> onAppliedV2CP) {
        this.onAppliedV2CP = onAppliedV2CP;
    }

    public String getC2VFileName() {
        return FILE_NAME + C2V_EXTENSION;
    }

    public String getV2CPFileName() {
        return FILE_NAME + V2CP_EXTENSION;
    }

    /**
     * The last C2V file created, or null.
     */
    public File getCreatedC2VFile() {
        return Environments.getProp().getFileProperty(PROP_C2V_FILE, null);
    }

    /**
     * The last V2CP file applied, or null.
     */
    public File getAppliedV2CPFile() {
        return Environments.getProp().getFileProperty(PROP_V2CP_FILE, null);
    }

    public boolean createC2V() {
        return this.createC2V(false);
    }

    public boolean createC2V(boolean auto) {
        String info = null;
        try {
            Hasp hasp = new Hasp(0L);
            info = hasp.getInfo(C2V_SCOPE, C2V_FORMAT, CODE);
            // The text from getInfo is kept only when the runtime reports status 0. Throwable is
            // caught too, so errors such as a missing native library end in failure rather than a
            // crash.
            int status = hasp.getLastError();
            if (status != 0) {
                System.out.println("[License] C2V can't be read. HaspStatus code is " + status);
                info = null;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            info = null;
        }

        File file = null;
        if (info != null && !info.isBlank()) {
            // An empty fingerprint writes no file. A cancelled chooser or a write error also
            // leaves file null, which counts as failure.
            file = this.chooseFile(C2V_EXTENSION, this.getDefaultFile(this.getC2VFileName()), auto);
            if (file != null && !this.writeFile(file, info)) {
                file = null;
            }
        }

        if (file != null) {
            Environments.getProp().setProperty(PROP_C2V_FILE, file);
            // The browser is shown only in interactive mode.
            if (!auto && this.fileBrowser != null) {
                this.fileBrowser.accept(file);
            }
        }

        return this.report(this.onCreatedC2V, file != null);
    }

    /**
     * Sends the created C2V file and the product key to EMS with the curl of the curl settings, and
     * saves the answer as the V2CP file.
     */
    public boolean createV2CP(String productKey, boolean auto) {
        File c2vFile = this.getCreatedC2VFile();
        File v2cpFile = null;
        // Nothing is sent without a non-blank key and a recorded C2V file that still exists;
        // otherwise v2cpFile stays null and the step reports failure without running curl.
        if (productKey != null && !productKey.isBlank() && c2vFile != null && c2vFile.isFile()) {
            v2cpFile = this.chooseFile(V2CP_EXTENSION, this.getDefaultFile(this.getV2CPFileName()), auto);
        }

        boolean succeeded = false;
        if (v2cpFile != null) {
            List<String> command = new ArrayList<String>();
            command.add(Environments.getProp().getProperty(PROP_CURL_COMMAND, "curl"));
            String options = Environments.getProp().getProperty(PROP_CURL_OPTIONS, null);
            if (options != null && !options.isBlank()) {
                // Extra options are split on runs of whitespace, e.g. "-k  -v" adds -k and -v
                // after the command; a quoted value that contains blanks is not kept together.
                command.addAll(Arrays.asList(options.trim().split("\\s+")));
            }
            // --fail turns HTTP errors into a non-zero exit, --form-string sends the key as
            // literal text, and --form with @ uploads the content of the C2V file.
            command.addAll(Arrays.asList("--fail", "--silent", "--show-error", "--create-dirs", "--output", v2cpFile.getPath(),
                    "--form-string", "productKey=" + productKey.trim(), "--form", "c2v=@" + c2vFile.getPath(),
                    SentinelLicense.EMS_URL + "/activation"));

            try {
                // Removing an old V2CP file first means a leftover file cannot pass the non-empty
                // check after a failed download.
                Files.deleteIfExists(v2cpFile.toPath());
                // inheritIO sends curl's messages to this program's console.
                Process process = new ProcessBuilder(command).inheritIO().start();
                if (!process.waitFor(CURL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    System.out.println("[License] curl for V2CP timed out.");

                } else {
                    int exitCode = process.exitValue();
                    // Success needs both exit code 0 and a non-empty output file.
                    succeeded = exitCode == 0 && v2cpFile.length() > 0L;
                    if (exitCode != 0) {
                        System.out.println("[License] curl for V2CP failed. Exit code is " + exitCode);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.report(this.onCreatedV2CP, succeeded);
    }

    public boolean applyV2CP() {
        return this.applyV2CP(false);
    }

    public boolean applyV2CP(boolean auto) {
        // In auto mode this is the default V2CP file, the same one createV2CP writes in auto mode.
        File file = this.chooseFile(V2CP_EXTENSION, this.getDefaultFile(this.getV2CPFileName()), auto);

        boolean succeeded = false;
        if (file != null && file.isFile()) {
            try {
                Hasp hasp = new Hasp(0L);
                // The file is read as UTF-8 text and handed to the runtime whole.
                hasp.update(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                int status = hasp.getLastError();
                succeeded = status == 0;
                if (!succeeded) {
                    System.out.println("[License] V2CP can't be applied. HaspStatus code is " + status);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (succeeded) {
            // Only a successful apply is remembered, so getAppliedV2CPFile() keeps the last good
            // file after later failures.
            Environments.getProp().setProperty(PROP_V2CP_FILE, file);
        }

        return this.report(this.onAppliedV2CP, succeeded);
    }

    /**
     * &lt;system folder&gt;/license/name.
     */
    private File getDefaultFile(String name) {
        // With no system folder the parent is null and the path becomes the relative license/name.
        return new File(new File(Environments.getSystemPathRegular(), "license"), name);
    }

    private File chooseFile(String extension, File initFile, boolean auto) {
        if (auto || this.fileChooser == null) {
            return initFile;
        }

        // The chooser gets the extension and the default file and may return null to cancel, which
        // fails the step.
        return this.fileChooser.apply(extension, initFile);
    }

    private boolean writeFile(File file, String text) {
        try {
            File directory = file.getAbsoluteFile().getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            // Missing folders are made first; an existing file is replaced.
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean report(Consumer<Boolean> callback, boolean succeeded) {
        if (callback != null) {
            // The callback runs on the calling thread, before the value is returned.
            callback.accept(succeeded);
        }
        return succeeded;
    }
}
