/*
 * Fills the main window's bars: it loads the FXML menu into NLFXTopMenuController, puts the menus
 * into the menu bar, adds three tool-bar buttons and binds Shortcut+Q to quit. The Jupyter button
 * starts one Jupyter server process per program run. A daemon thread reads that process's output
 * until it finds the first local URL, and that URL is then opened in a tab on the FX thread.
 * jupyterProcess and jupyterUrl are shared between clicks and the reader thread. A Life hook
 * destroys the process when the program dies.
 */
package jalvazo.app.menu;

import jalvazo.app.NLFXMainController;
import jalvazo.app.jupyter.NLFXJupyterSettingDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.life.Life;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Puts the top menu (NLFXTopMenu.fxml with NLFXTopMenuController) into the main window's menu bar
 * and the MOLECULE, JUPYTER and CHATBOT buttons into its tool bar.
 */
public final class NLFXTopMenu {

    /**
     * The address Jupyter prints once its server is up, with the access token.
     */
    private static final Pattern JUPYTER_URL = Pattern.compile("http://(localhost|127\\.0\\.0\\.1):\\d+/\\S*");

    /**
     * Touched only from button handlers on the FX thread. It is kept after the process exits, and
     * isAlive decides whether a new one is started.
     */
    private static Process jupyterProcess = null;
    /**
     * Volatile because the reader thread writes it and the FX thread reads it. It stays null until
     * the URL appears in the output.
     */
    private static volatile String jupyterUrl = null;

    private NLFXTopMenu() {
    }

    /**
     * Called once, when the main window is built. Without the FXML nothing is installed.
     */
    public static void install(NLFXMainController mainController) {
        // The controller is set before load, so the FXML's fields and handlers bind to this
        // instance. If loading fails, no menu, buttons or shortcut are installed.
        NLFXTopMenuController controller = new NLFXTopMenuController(mainController, mainController.getToolBar());
        FXMLLoader fxmlLoader = new FXMLLoader(NLFXTopMenu.class.getResource("NLFXTopMenu.fxml"));
        fxmlLoader.setController(controller);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        MenuBar menuBar = mainController.getMenuBar();
        // On macOS the menus move to the system menu bar as separate top-level menus. Elsewhere
        // the single menu goes in at index 0, ahead of any menu already added.
        if (Environments.isMac()) {
            menuBar.setUseSystemMenuBar(true);
            menuBar.getMenus().addAll(controller.extractMenusForMac());
        } else {
            menuBar.getMenus().add(0, controller.getMenu());
        }

        controller.setToolbarButton(ToolbarButtonType.MOLECULE, createButton("Molecule", e -> {
            mainController.openProject();
        }));
        controller.setToolbarButton(ToolbarButtonType.JUPYTER, createButton("Jupyter", e -> {
            showJupyter(mainController);
        }));
        controller.setToolbarButton(ToolbarButtonType.CHATBOT, createButton("Chatbot", e -> {
            mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboChatbotWebsite());
        }));
        // Called after all three buttons are set, so the controller can place them together.
        controller.updateToolbarButtons();

        // The quit item's label names this shortcut.
        mainController.getStage().getScene().getAccelerators().put(
            new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN), () -> mainController.quitSystem());
    }

    /**
     * Buttons are not focus traversable, so clicking one does not take keyboard focus away from
     * the open tab.
     */
    private static Button createButton(String text, EventHandler<ActionEvent> handler) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.setOnAction(handler);
        return button;
    }

    /**
     * Starts Jupyter with the Jupyter settings unless it runs already, and shows its page once it
     * is up. Only where the licence has Jupyter.
     */
    private static void showJupyter(NLFXMainController mainController) {
        // Without a licence that includes Jupyter, nothing is started and only a warning appears.
        if (!License.getInstance().isWithJupyter()) {
            ImportAction.showAlert(AlertType.WARNING, "The license has no Jupyter Interface.");
            return;
        }

        // A running server is reused. If its URL has not been read yet, the click does nothing and
        // a later click opens the page.
        if (jupyterProcess != null && jupyterProcess.isAlive()) {
            if (jupyterUrl != null) {
                mainController.showWebPage(jupyterUrl);
            }
            return;
        }

        String command = Environments.getProp().getProperty(
            NLFXJupyterSettingDialog.PROP_COMMAND, NLFXJupyterSettingDialog.DEFAULT_COMMAND);
        int port = Environments.getProp().getIntProperty(
            NLFXJupyterSettingDialog.PROP_PORT, NLFXJupyterSettingDialog.DEFAULT_PORT);

        // The command is split on whitespace, so no single argument can contain a space. "jupyter
        // lab" with port 8888 gives [jupyter, lab, --no-browser, --port=8888].
        List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        args.add("--no-browser");
        args.add("--port=" + port);

        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            // Jupyter starts in the regular projects folder, which becomes the root of the files
            // it serves.
            builder.directory(new File(Environments.getProjectsPathRegular()));
            // Merging stderr into stdout lets one reader see a URL printed on either stream, and
            // draining it keeps the process from blocking on a full pipe.
            builder.redirectErrorStream(true);
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            ImportAction.showAlert(AlertType.ERROR, "Cannot start Jupyter: " + command);
            return;
        }

        jupyterProcess = process;
        // Cleared so that a URL from an earlier, dead process is never shown for the new one.
        jupyterUrl = null;
        // Registered once per started process, so quitSystem's die also stops this server.
        Life.getInstance().addOnDead(() -> process.destroy());

        // The reader keeps reading to the end of the stream, even after the URL is found, so the
        // output pipe never fills.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = JUPYTER_URL.matcher(line);
                    if (jupyterUrl == null && matcher.find()) {
                        String url = matcher.group();
                        jupyterUrl = url;
                        // The URL is copied to a local variable before runLater, and the tab is
                        // opened on the FX thread because showWebPage changes the UI.
                        Platform.runLater(() -> mainController.showWebPage(url));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so a server still producing output never keeps the Java VM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
