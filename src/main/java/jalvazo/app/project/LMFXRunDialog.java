/*
 * Asks for a server and a queue, then runs a LAMMPS project there. The local dummy server always
 * comes first, followed by the configured SSH servers. showAndRun blocks on the dialog, writes the
 * input for the chosen server, hands the project to an SSH runner, and reports each outcome in an
 * alert that does not block. The job's end is reported later from its future, on the FX thread.
 */
package jalvazo.app.project;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lammps.LMFXInputFactory;
import jalvazo.run.ssh.SSHRuntimeException;
import jalvazo.run.ssh.lammps.LMSSHRunner;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Runs a LAMMPS project: on this machine or an SSH server, in one of its queues.
 */
public class LMFXRunDialog extends Dialog<ButtonType> {

    private LMProject project;

    private ComboBox<SSHServer> serverBox;

    private ComboBox<SSHData.Queue> queueBox;

    public LMFXRunDialog(NLFXMainController mainController, LMProject project) {
        super();

        this.project = project;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setTitle("Run LAMMPS");
        dialogPane.setHeaderText("Run " + project.getDirectory().getName() + " on a server.");
        dialogPane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        this.serverBox = new ComboBox<>();
        this.serverBox.getItems().add(SSHServerFactory.getInstance().getDummySSHServer());
        this.serverBox.getItems().addAll(SSHServerFactory.getInstance().getSSHServers());
        this.queueBox = new ComboBox<>();
        this.serverBox.valueProperty().addListener((o, oldServer, server) -> {
            // Choosing a server replaces the queue list with that server's queues and selects the
            // first. A server without queues leaves the queue empty, which later runs with a null
            // queue name.
            this.queueBox.getItems().setAll(server.getData().getQueues());
            this.queueBox.getSelectionModel().selectFirst();
        });
        // The first server is selected only after the listener is added, so the queue box is
        // filled for the initial server too.
        this.serverBox.getSelectionModel().selectFirst();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10.0);
        gridPane.setVgap(10.0);
        gridPane.addRow(0, new Label("Server"), this.serverBox);
        gridPane.addRow(1, new Label("Queue"), this.queueBox);
        dialogPane.setContent(gridPane);

        // Passes the pressed button through, so showAndWait yields OK or CANCEL.
        this.setResultConverter(buttonType -> buttonType);
    }

    /**
     * On OK writes the input for the chosen server and posts the job; a message tells why it
     * cannot run, and later how the job ended. True when the job was posted.
     */
    public boolean showAndRun() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        SSHServer sshServer = this.serverBox.getValue();
        // Cancel, closing the dialog or having no server ends here before anything is written.
        if (!optButtonType.isPresent() || optButtonType.get() != ButtonType.OK || sshServer == null) {
            return false;
        }

        LMFXInputFactory factory = new LMFXInputFactory();
        // Input is written for Linux unless the server is the local dummy one on Windows. The
        // dummy server on Windows gives false; the dummy server elsewhere, or any SSH server,
        // gives true.
        factory.setLinuxServer(!(sshServer instanceof DummySSHServer) || !Environments.isWindows());
        // Every directory setter receives the chosen server before the input is created.
        factory.setBinDirectory(sshServer);
        factory.setMatGLDirectory(sshServer);
        factory.setCHGNetDirectory(sshServer);
        factory.setMACEDirectory(sshServer);
        factory.setMACEOFFDirectory(sshServer);
        factory.setOrbDirectory(sshServer);
        factory.setMatterSimDirectory(sshServer);
        factory.setFAIRChemDirectory(sshServer);
        factory.setSevenNetDirectory(sshServer);
        String name = this.project.getDirectory().getName();
        // A null result means the input was not written, so no run is attempted.
        if (factory.createInputOnFX(this.project) == null) {
            showMessage(AlertType.ERROR, "Cannot write the input of " + name + ".");
            return false;
        }

        SSHData.Queue queue = this.queueBox.getValue();
        try {
            SSHJob<LMProject> job = new LMSSHRunner(this.project, RunningType.LAMMPS, sshServer,
                    queue == null ? null : queue.getName()).run();
            if (job == null) {
                showMessage(AlertType.ERROR, "Cannot run " + name + ".");
                return false;
            }

            // The future may complete off the FX thread, so the alert goes through
            // Platform.runLater. A failure shows the error's own message.
            job.getFinished().whenComplete((result, error) -> Platform.runLater(() -> showMessage(
                    error == null ? AlertType.INFORMATION : AlertType.ERROR,
                    error == null ? ("LAMMPS has finished: " + name) : error.getMessage())));
            // True means only that the job was posted; its outcome arrives later as an alert.
            return true;

        } catch (SSHRuntimeException e) {
            showMessage(AlertType.ERROR, e.getMessage());
            return false;
        }
    }

    /**
     * Uses show rather than showAndWait, so the caller goes on at once and several messages can be
     * open together.
     */
    private static void showMessage(AlertType alertType, String message) {
        Alert alert = new Alert(alertType);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(message);
        alert.show();
    }
}
