/*
 * Settings dialog for the SSH server titled "Lambda" in the shared SSHServerFactory list. It shows
 * the stored server's host, user, key file, work directory and first queue's GPU devices, or
 * defaults when there is no such server. On OK it updates that server, or creates it, with port
 * 22, binary sending on and a single "gpu" queue whose process count is the number of GPU devices.
 * It then saves the whole server list.
 */
package jalvazo.app.lambda;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;

import javafx.scene.control.TextField;

/**
 * A cloud GPU instance, entered as the SSH server "Lambda": its address, user, key file, work
 * directory and GPUs. Jobs run on it with one process per GPU and the program's own binaries.
 */
public class NLFXLambdaDialog extends FXSettingDialog {

    private static final String LAMBDA_TITLE = "Lambda";

    private final TextField hostField;

    private final TextField userField;

    private final TextField keyFileField;

    private final TextField workDirField;

    private final TextField gpuField;

    public NLFXLambdaDialog(NLFXMainController mainController) {
        super(mainController, "Lambda GPU Cloud", "Set the GPU instance, which is entered as an SSH server.");

        // Any step may be missing: no server, or a server with no queues. Each leaves the field
        // defaults below in place.
        SSHServer sshServer = findLambdaServer();
        SSHData data = sshServer == null ? null : sshServer.getData();
        SSHData.Queue queue = data == null || data.getQueues().isEmpty() ? null : data.getQueues().get(0);

        // Defaults used without a stored server: user ubuntu, work directory /home/ubuntu, GPU
        // device 0.
        this.hostField = this.addTextField("IP address", data == null ? "" : data.getHost());
        this.userField = this.addTextField("User", data == null ? "ubuntu" : data.getUser());
        this.keyFileField = this.addTextField("SSH key file", data == null ? "" : data.getKeyFile());
        this.workDirField = this.addTextField("Work directory", data == null ? "/home/ubuntu" : data.getWorkDirectory());
        this.gpuField = this.addTextField("GPU devices", queue == null ? "0" : queue.getGpuDevices());
    }

    /**
     * Matches on the title alone and returns the first server with it, so the title is the only
     * link between this dialog and its stored entry.
     */
    private static SSHServer findLambdaServer() {
        for (SSHServer sshServer : SSHServerFactory.getInstance().getSSHServers()) {
            if (LAMBDA_TITLE.equals(sshServer.getData().getTitle())) {
                return sshServer;
            }
        }
        return null;
    }

    /**
     * Updates the stored Lambda server, or adds one, and saves the server list.
     */
    @Override
    protected void setProperties() {
        SSHServer sshServer = findLambdaServer();
        if (sshServer == null) {
            // The new server is added to the factory first and then filled in through the same
            // SSHData reference.
            sshServer = new SSHServer(new SSHData());
            SSHServerFactory.getInstance().addSSHServer(sshServer);
        }

        SSHData data = sshServer.getData();
        // The title is always rewritten, so the next findLambdaServer finds this entry.
        data.setTitle(LAMBDA_TITLE);
        data.setHost(this.hostField.getText().trim());
        // The port is fixed at 22; the dialog has no field for it.
        data.setPort(22);
        data.setUser(this.userField.getText().trim());
        data.setKeyFile(this.keyFileField.getText().trim());
        data.setWorkDirectory(this.workDirField.getText().trim());
        data.setSendingBinaries(true);

        SSHData.Queue queue = new SSHData.Queue();
        queue.setName("gpu");
        queue.setGpuDevices(this.gpuField.getText().trim());
        // Any earlier queues are dropped, leaving exactly one queue named "gpu".
        data.getQueues().clear();
        data.getQueues().add(queue);
        // One process per parsed GPU device; for example, two devices give two processes. If the
        // devices cannot be parsed (null), one process is used.
        int[] gpuDevices = data.getGpuDevices(queue.getName());
        queue.setProcesses(gpuDevices == null ? 1 : gpuDevices.length);

        // The whole server list is saved, not only this entry.
        SSHServerFactory.getInstance().saveSSHServers();
    }
}
