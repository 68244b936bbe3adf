/*
 * Builds and owns the main window: a menu bar and a tool bar stacked above a tab pane, sized
 * 1200×800 with the shared stylesheet. Other classes add their content through the getters, and
 * NLFXTopMenu.install fills the bars at the end of construction. Closing the window, the menus'
 * quit and restartSystem all go through quitSystem. restartSystem rebuilds the java command line,
 * using the javavm_memory setting, starts the new process and only then quits this one. Web pages
 * and LAMMPS projects each open as a new selected tab.
 */
package jalvazo.app;

import jalvazo.app.menu.NLFXTopMenu;
import jalvazo.app.project.LMFXProjectTab;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.life.Life;
import jalvazo.project.lammps.LMProject;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The main window: the menu bar and the tool bar above a pane of tabs (projects, web pages).
 */
public class NLFXMainController {

    /**
     * The Java VM setting that restartSystem applies: the maximum heap in megabytes (-Xmx). None,
     * or 0, keeps the setting of the running VM.
     */
    public static final String PROP_JAVAVM_MEMORY = "javavm_memory";

    private static final String TITLE = "jalvazo";

    private static final double WIDTH = 1200.0;

    private static final double HEIGHT = 800.0;

    private Stage stage;

    private MenuBar menuBar;

    private ToolBar toolBar;

    private TabPane tabPane;

    public NLFXMainController(Stage stage) {
        if (stage == null) {
            throw new IllegalArgumentException("stage is null.");
        }

        this.stage = stage;
        this.menuBar = new MenuBar();
        this.toolBar = new ToolBar();
        this.tabPane = new TabPane();

        // The menu bar sits above the tool bar in the top region, and the tabs fill the centre.
        BorderPane basePane = new BorderPane(this.tabPane);
        basePane.setTop(new VBox(this.menuBar, this.toolBar));

        Scene scene = new Scene(basePane, WIDTH, HEIGHT);
        scene.getStylesheets().add(NLFXMain.STYLE_SHEET);

        this.stage.setTitle(TITLE);
        this.stage.setScene(scene);

        // Closing the window quits the program as the menu's Quit does.
        this.stage.setOnCloseRequest(event -> {
            // Consuming the event stops JavaFX's own hide, so quitSystem is the only path that
            // closes the window and runs the on-dead hooks.
            event.consume();
            this.quitSystem();
        });

        // Called last because install reads the scene's accelerators and the menu and tool bars,
        // which all have to exist by this point.
        NLFXTopMenu.install(this);
    }

    public Stage getStage() {
        return this.stage;
    }

    public MenuBar getMenuBar() {
        return this.menuBar;
    }

    public ToolBar getToolBar() {
        return this.toolBar;
    }

    public TabPane getTabPane() {
        return this.tabPane;
    }

    public void setMinimized(boolean minimized) {
        this.stage.setIconified(minimized);
    }

    /**
     * Runs the on-dead hooks, closes the window and ends the JavaFX application. The Java VM ends
     * when its last thread does, so a caller may still set the exit status (NLFXLicenseChecker).
     */
    public void quitSystem() {
        // The on-dead hooks run before the window closes; NLFXTopMenu registers one of them to
        // destroy a running Jupyter process.
        Life.getInstance().die();
        this.stage.close();
        Platform.exit();
    }

    /**
     * Starts this program again with the same Java VM options (the maximum heap taken from the
     * Java VM setting), class path and arguments, then quits. False when it cannot be started.
     */
    public boolean restartSystem() {
        // The heap in MB; 0 or a missing value keeps whatever -Xmx the current VM was started
        // with.
        int memory = Environments.getProp().getIntProperty(PROP_JAVAVM_MEMORY, 0);

        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Copies the running VM's options. With memory 4096 and the options [-Xmx2g, -Dx=1], the
        // command becomes "java -Dx=1 -Xmx4096m"; with memory 0, -Xmx2g is kept unchanged.
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (memory <= 0 || !argument.startsWith("-Xmx")) {
                command.add(argument);
            }
        }
        if (memory > 0) {
            command.add("-Xmx" + memory + "m");
        }
        // The input arguments do not include the class path, the main class or the program
        // arguments, so these are appended here.
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(NLFXMain.class.getName());
        command.addAll(NLFXMain.getArguments());

        try {
            // inheritIO sends the new process's output to this process's console.
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        System.out.println("[System] restarted: " + String.join(" ", command));
        // This instance quits only after the new process has started; if the start fails, it keeps
        // running and returns false.
        this.quitSystem();
        return true;
    }

    /**
     * Opens the page in a new tab. Nothing opens when the browser engine cannot make a browser.
     */
    public void showWebPage(String url) {
        if (url == null || url.isBlank()) {
            return;
        }

        // A null browser means the engine could not create one; the request is then only logged.
        Browser browser = JxBrowserDriver.getInstance().newBrowser();
        if (browser == null) {
            System.out.println("[Browser] cannot open " + url);
            return;
        }

        Tab tab = new Tab(url, BrowserView.newInstance(browser));
        // The browser is closed together with its tab, so it does not outlive its view.
        tab.setOnClosed(event -> browser.close());
        this.tabPane.getTabs().add(tab);
        this.tabPane.getSelectionModel().select(tab);

        // The page loads after the tab is added and selected, so loading shows up in the visible
        // tab.
        browser.navigation().loadUrl(url);
    }

    /**
     * Opens an XYZ file as a new LAMMPS project and shows its tab.
     */
    public void openProject() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open structure");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XYZ format (*.xyz)", "*.xyz"));
        File file = chooser.showOpenDialog(this.stage);
        // A cancelled chooser returns null, and nothing opens.
        if (file == null) {
            return;
        }

        try {
            // If LMProject fails to read the file, no tab is added and the exception message is
            // shown in an error alert.
            Tab tab = new LMFXProjectTab(this, new LMProject(file));
            this.tabPane.getTabs().add(tab);
            this.tabPane.getSelectionModel().select(tab);
        } catch (IOException e) {
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.showAndWait();
        }
    }
}
