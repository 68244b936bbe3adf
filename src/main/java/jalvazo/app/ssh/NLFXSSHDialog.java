/*
 * Edits SSH server settings and their job queues in one form, writing straight into the SSHData
 * and SSHData.Queue objects taken from SSHServerFactory. A selection listener on each list calls
 * showData or showQueue. Each of these first copies the form into the object shown before, then
 * fills the form from the new one, so only one object is bound to the form at a time. The title
 * and name listeners write into the bound objects as the user types, so the lists update live. On
 * OK the form is flushed once more and the factory saves; any other button reloads the factory.
 */
package jalvazo.app.ssh;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Edits the SSH servers (login, work directory, queues), or with jobSetting this machine's job
 * settings (work directory, queues). Changes are saved on OK and dropped on Cancel.
 */
public class NLFXSSHDialog extends Dialog<ButtonType> {

    /**
     * The server data bound to the form, or null when the form is blank and disabled; only
     * showData assigns it.
     */
    private SSHData shownData;

    /**
     * The queue bound to the queue form, or null; only showQueue assigns it, and the name listener
     * writes to it.
     */
    private SSHData.Queue shownQueue;

    private GridPane serverGrid;

    private TextField titleField = new TextField();

    private TextField hostField = new TextField();

    private TextField portField = new TextField();

    private TextField userField = new TextField();

    private PasswordField passwordField = new PasswordField();

    private TextField keyFileField = new TextField();

    private TextField workDirField = new TextField();

    private CheckBox binariesCheck = new CheckBox("Send the program's LAMMPS binaries");

    private VBox queuePane;

    private ListView<SSHData.Queue> queueList = new ListView<>();

    private TextField nameField = new TextField();

    private TextField processesField = new TextField();

    private TextField gpuField = new TextField();

    private TextArea headArea = new TextArea();

    private TextField mpirunField = new TextField();

    private TextArea tailArea = new TextArea();

    private TextField submitField = new TextField();

    public NLFXSSHDialog(NLFXMainController mainController) {
        this(mainController, false);
    }

    public NLFXSSHDialog(NLFXMainController mainController, boolean jobSetting) {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(true);
        this.setTitle(jobSetting ? "Job setting of this machine" : "Setting of SSH servers");
        dialogPane.setHeaderText(jobSetting ? "Set the work directory and the queues of jobs on this machine."
                : "Set the SSH servers and their queues.");
        dialogPane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        SSHServerFactory factory = SSHServerFactory.getInstance();
        this.serverGrid = new GridPane();
        this.serverGrid.setHgap(10.0);
        this.serverGrid.setVgap(6.0);
        // In job-setting mode the login rows and the binaries check are never added. showData
        // still fills and reads them, so the dummy server's host, port, user and other hidden
        // values are written back unchanged.
        if (!jobSetting) {
            Button keyButton = new Button("...");
            keyButton.setOnAction(event -> this.chooseKeyFile());
            addRow(this.serverGrid, "Title", this.titleField);
            addRow(this.serverGrid, "Host", this.hostField);
            addRow(this.serverGrid, "Port", this.portField);
            addRow(this.serverGrid, "User", this.userField);
            addRow(this.serverGrid, "Password", this.passwordField);
            addRow(this.serverGrid, "Key file", new HBox(4.0, this.keyFileField, keyButton));
        }
        addRow(this.serverGrid, "Work directory (absolute)", this.workDirField);
        if (!jobSetting) {
            addRow(this.serverGrid, "", this.binariesCheck);
        }

        GridPane queueGrid = new GridPane();
        queueGrid.setHgap(10.0);
        queueGrid.setVgap(6.0);
        this.headArea.setPrefRowCount(4);
        this.tailArea.setPrefRowCount(2);
        addRow(queueGrid, "Queue name", this.nameField);
        addRow(queueGrid, "Processes", this.processesField);
        addRow(queueGrid, "GPU devices (e.g. 0 1)", this.gpuField);
        addRow(queueGrid, "Head of job script", this.headArea);
        addRow(queueGrid, "mpirun (the processes follow)", this.mpirunField);
        addRow(queueGrid, "Tail of job script", this.tailArea);
        addRow(queueGrid, "Submit command", this.submitField);

        this.queueList.setPrefSize(140.0, 200.0);
        // showQueue sets shownQueue before calling nameField.setText, so this listener rewrites
        // the new queue's own name rather than renaming the previous queue. refresh redraws the
        // cell, because the list itself did not change.
        this.nameField.textProperty().addListener((o, oldName, name) -> {
            if (this.shownQueue != null) {
                this.shownQueue.setName(name.trim());
                this.queueList.refresh();
            }
        });
        // A null selection, as when a removal empties the list, shows a blank queue form with
        // nothing bound.
        this.queueList.getSelectionModel().selectedItemProperty().addListener((o, oldQueue, queue) -> this.showQueue(queue));
        Node queueButtons = listButtons(event -> {
            // The fresh queue is appended and selected. Selecting it runs showQueue, which first
            // saves the previous queue's form.
            SSHData.Queue queue = new SSHData.Queue();
            this.queueList.getItems().add(queue);
            this.queueList.getSelectionModel().select(queue);
        }, event -> {
            // The form is flushed into the queue and unbound before the removal. The selection
            // change that follows the remove then finds no shownQueue to write the stale form
            // into.
            SSHData.Queue queue = this.shownQueue;
            this.showQueue(null);
            this.queueList.getItems().remove(queue);
        });
        this.queuePane = new VBox(6.0, new Label("Queues"), new HBox(10.0, new VBox(6.0, this.queueList, queueButtons), queueGrid));

        VBox formPane = new VBox(12.0, this.serverGrid, this.queuePane);
        // Job setting binds the form at once to the dummy server's data. There is no server list,
        // so that data stays bound until OK flushes it.
        if (jobSetting) {
            dialogPane.setContent(formPane);
            this.showData(factory.getDummySSHServer().getData());

        } else {
            // observableList wraps the list getSSHServers returned, so Add and Remove below change
            // that list itself.
            ObservableList<SSHServer> servers = FXCollections.observableList(factory.getSSHServers());
            ListView<SSHServer> serverList = new ListView<>(servers);
            serverList.setPrefSize(160.0, 400.0);
            serverList.getSelectionModel().selectedItemProperty().addListener(
                    (o, oldServer, server) -> this.showData(server == null ? null : server.getData()));
            Node serverButtons = listButtons(event -> {
                // A new server starts titled New server with one empty queue, so its queue form is
                // usable at once.
                SSHData data = new SSHData();
                data.setTitle("New server");
                data.getQueues().add(new SSHData.Queue());
                SSHServer server = new SSHServer(data);
                servers.add(server);
                serverList.getSelectionModel().select(server);
            }, event -> {
                // Like the queue Remove, showData(null) flushes the form into the server being
                // removed and unbinds it before the list changes.
                SSHServer server = serverList.getSelectionModel().getSelectedItem();
                this.showData(null);
                servers.remove(server);
            });
            // This listener exists only in server mode. showData sets shownData before filling
            // titleField, so each server's own title is written back to it rather than to the
            // previous server.
            this.titleField.textProperty().addListener((o, oldTitle, title) -> {
                if (this.shownData != null) {
                    this.shownData.setTitle(title.trim());
                    serverList.refresh();
                }
            });
            dialogPane.setContent(new HBox(12.0, new VBox(6.0, serverList, serverButtons), formPane));
            // The form starts blank and disabled; selecting the first server then binds it. With
            // no servers the form stays disabled.
            this.showData(null);
            serverList.getSelectionModel().selectFirst();
        }

        // The form edits the data objects in place, so OK must flush the last form values with
        // showData(null) before saving, or those edits would be missing from the save.
        this.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                this.showData(null);
                factory.saveSSHServers();
            } else {
                factory.reload();
            }
            return buttonType;
        });
    }

    private static void addRow(GridPane gridPane, String label, Node node) {
        // Uses the current row count as the index, so each call appends a label and control below
        // the existing rows.
        gridPane.addRow(gridPane.getRowCount(), new Label(label), node);
    }

    private static Node listButtons(EventHandler<ActionEvent> onAdd, EventHandler<ActionEvent> onRemove) {
        Button addButton = new Button("Add");
        addButton.setOnAction(onAdd);
        Button removeButton = new Button("Remove");
        removeButton.setOnAction(onRemove);
        return new HBox(6.0, addButton, removeButton);
    }

    /**
     * The chooser starts in the user's .ssh folder when that folder exists. If the chooser is
     * cancelled (null), the field is left unchanged.
     */
    private void chooseKeyFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Key file");
        File sshDir = new File(System.getProperty("user.home"), ".ssh");
        if (sshDir.isDirectory()) {
            chooser.setInitialDirectory(sshDir);
        }
        File file = chooser.showOpenDialog(this.getDialogPane().getScene().getWindow());
        if (file != null) {
            this.keyFileField.setText(file.getPath());
        }
    }

    /**
     * Stores the form into the data shown, then shows the other data (none: an empty, disabled
     * form).
     */
    private void showData(SSHData data) {
        // The current queue is flushed and unbound first, because the queue list is about to be
        // replaced by the new server's queues.
        this.showQueue(null);
        if (this.shownData != null) {
            this.shownData.setHost(text(this.hostField));
            try {
                // An unparsable port such as 22a leaves the stored port as it was, and the next
                // fill shows that old value again.
                this.shownData.setPort(Integer.parseInt(text(this.portField)));
            } catch (NumberFormatException e) {
                // the port stays
            }
            this.shownData.setUser(text(this.userField));
            // Unlike the fields read through text, the password is stored untrimmed, so leading or
            // trailing spaces are kept.
            this.shownData.setPassword(this.passwordField.getText());
            this.shownData.setKeyFile(text(this.keyFileField));
            this.shownData.setWorkDirectory(text(this.workDirField));
            this.shownData.setSendingBinaries(this.binariesCheck.isSelected());
        }

        this.shownData = data;
        // With no data, a fresh SSHData only supplies blank default values for the form; it is
        // never bound.
        SSHData shown = data == null ? new SSHData() : data;
        this.titleField.setText(shown.getTitle());
        this.hostField.setText(shown.getHost());
        this.portField.setText(Integer.toString(shown.getPort()));
        this.userField.setText(shown.getUser());
        this.passwordField.setText(shown.getPassword());
        this.keyFileField.setText(shown.getKeyFile());
        this.workDirField.setText(shown.getWorkDirectory());
        this.binariesCheck.setSelected(shown.isSendingBinaries());
        this.serverGrid.setDisable(data == null);
        this.queuePane.setDisable(data == null);
        // Adds and removes on the queue list go through this wrapper to the list getQueues
        // returned. selectFirst then binds the first queue through the selection listener; an
        // empty list leaves no queue bound.
        this.queueList.setItems(FXCollections.observableList(shown.getQueues()));
        this.queueList.getSelectionModel().selectFirst();
    }

    /**
     * Stores the queue form into the queue shown, then shows the other queue.
     */
    private void showQueue(SSHData.Queue queue) {
        if (this.shownQueue != null) {
            try {
                // As with the port, text that is not an integer keeps the previous process count.
                this.shownQueue.setProcesses(Integer.parseInt(text(this.processesField)));
            } catch (NumberFormatException e) {
                // the number stays
            }
            this.shownQueue.setGpuDevices(text(this.gpuField));
            // Head and tail are stored as typed, untrimmed, so script indentation and blank lines
            // survive.
            this.shownQueue.setHead(this.headArea.getText());
            this.shownQueue.setMpirun(text(this.mpirunField));
            this.shownQueue.setTail(this.tailArea.getText());
            this.shownQueue.setSubmit(text(this.submitField));
        }

        this.shownQueue = queue;
        // A null queue leaves the form showing a new Queue's default values, with nothing bound.
        SSHData.Queue shown = queue == null ? new SSHData.Queue() : queue;
        this.nameField.setText(shown.getName());
        this.processesField.setText(Integer.toString(shown.getProcesses()));
        this.gpuField.setText(shown.getGpuDevices());
        this.headArea.setText(shown.getHead());
        this.mpirunField.setText(shown.getMpirun());
        this.tailArea.setText(shown.getTail());
        this.submitField.setText(shown.getSubmit());
    }

    private static String text(TextInputControl field) {
        // Returns the field's text trimmed, with null read as an empty string.
        return field.getText() == null ? "" : field.getText().trim();
    }
}
