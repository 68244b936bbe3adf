/*
 * Builds file locations from folder names. installedDirectory resolves a name either to a macOS
 * Application Support folder or to an absolute path under the working directory. execFile nests an
 * OS folder, a program folder and an executable name under that location.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * Names and paths of the program's folders and bundled executables. Bundled folders are relative
 * to the working directory (the install folder), or in Application Support on macOS.
 */
public final class EnvFilePaths {

    EnvFilePaths() {
    }

    /**
     * The bundled force-field files.
     */
    public String getForceFieldPath() {
        return installedDirectory("potentials").getPath();
    }

    /**
     * The pseudopotentials of Quantum ESPRESSO.
     */
    public String getPseudosPath() {
        return installedDirectory("pseudos").getPath();
    }

    /**
     * The name of the projects folder, also used for it under a server's work directory.
     */
    public String getProjectsName() {
        // Returns only the last part of the projects path, e.g. projects for /data/projects.
        return new File(Environments.getProjectsPath()).getName();
    }

    /**
     * The name of the system folder inside the projects folder.
     */
    public String getSystemName() {
        return ".system";
    }

    public File getLAMMPSExecFile() {
        return execFile("lammps_parallel", "lammps");
    }

    public File getQuantumESPRESSOExecFile() {
        return execFile("qe_parallel", "pw.x");
    }

    private static File execFile(String dirName, String exeName) {
        // Example: on Windows, getQuantumESPRESSOExecFile gives pw.x.exe inside qe_parallel inside
        // exec.WIN; on Linux it gives pw.x inside qe_parallel inside exec.LINUX.
        String osDir = Environments.isWindows() ? "exec.WIN" : (Environments.isMac() ? "exec.MAC" : "exec.LINUX");
        String suffix = Environments.isWindows() ? ".exe" : "";
        return new File(new File(installedDirectory(osDir), dirName), exeName + suffix);
    }

    private static File installedDirectory(String name) {
        File directory = Environments.getMacOS().getApplicationSupportDirectory(name);
        // A null from getApplicationSupportDirectory selects the fallback: the name resolved
        // against the working directory.
        return directory == null ? new File(name).getAbsoluteFile() : directory;
    }
}
