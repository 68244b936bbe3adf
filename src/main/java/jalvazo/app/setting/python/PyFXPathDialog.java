/*
 * Shows a modal dialog where the user picks a Python executable for each of six environments, each
 * backed by a PythonPath instance. The constructor loads the FXML with this object as controller,
 * which runs initialize. That fills each button with the stored directory joined to the first word
 * of the stored command. Clicking a button opens a file chooser and shows the chosen path, in red
 * when it is not an existing file. Only after OK in showAndSetProperties are the button paths
 * split and written back to the PythonPath instances.
 */
package jalvazo.app.setting.python;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.path.AbstractPath;
import jalvazo.com.path.PythonPath;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class PyFXPathDialog extends Dialog<ButtonType> implements Initializable {

  /**
   * Shown on a button with no path set; getExeButtonText turns this exact text back into null, so
   * it is never saved as a path.
   */
  private static final String DEFAULT_TEXT_EXE = "Select Executable File";

  /**
   * Applied to a button whose path does not name an existing regular file.
   */
  private static final String ERROR_STYLE = "-fx-base: red";

  /**
   * Each key picks one PythonPath instance. Each button is paired with the same key in both
   * initialize and showAndSetProperties, so the two lists must stay in the same order.
   */
  private static final String ENV_M3GNET = "m3gnet";
  private static final String ENV_CHGNET = "chgnet";
  private static final String ENV_MACE = "mace";
  private static final String ENV_ORB = "orb";
  private static final String ENV_MATTERSIM = "mattersim";
  private static final String ENV_FAIRCHEM = "fairchem";

  /**
   * Supplies the stage that owns each file chooser; if it has no stage, the chooser is never
   * shown.
   */
  private NLFXMainController controller;

  /**
   * Injected by FXMLLoader from matching fx:id values; every helper returns early on a null
   * control.
   */
  @FXML
  private Label exeLabel1;

  @FXML
  private Label exeLabel2;

  @FXML
  private Label exeLabel3;

  @FXML
  private Label exeLabel4;

  @FXML
  private Label exeLabel5;

  @FXML
  private Label exeLabel6;

  @FXML
  private Button exeButton1;

  @FXML
  private Button exeButton2;

  @FXML
  private Button exeButton3;

  @FXML
  private Button exeButton4;

  @FXML
  private Button exeButton5;

  @FXML
  private Button exeButton6;

  public PyFXPathDialog(NLFXMainController controller) {
    super();

    if (controller == null) {
      throw new IllegalArgumentException("controller is null.");
    }
    this.controller = controller;

    DialogPane dialogPane = this.getDialogPane();

    NLFXMain.initializeStyleSheets(dialogPane);
    NLFXMain.initializeDialogOwner(this);

    this.setResizable(false);

    this.setTitle("Setting of Python");
    dialogPane.setHeaderText("Set details of Python.");

    dialogPane.getButtonTypes().clear();
    dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

    // A failed load does not abort construction: the dialog shows an error label instead, and the
    // helpers skip any control left null.
    Node node = null;
    try {
      node = this.createContent();
    } catch (Exception e) {
      node = new Label("ERROR: cannot show PyFXPathDialog.fxml.");
      e.printStackTrace();
    }
    dialogPane.setContent(node);

    // Passes the pressed button type through unchanged, so showAndSetProperties can compare it
    // with OK.
    this.setResultConverter(buttonType -> buttonType);
  }

  private Node createContent() throws IOException {
    FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("PyFXPathDialog.fxml"));
    // Needed so the @FXML fields are injected into this instance and initialize is called on it
    // during load().
    fxmlLoader.setController(this);
    return fxmlLoader.load();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    this.setupExeLabel(this.exeLabel1);
    this.setupExeLabel(this.exeLabel2);
    this.setupExeLabel(this.exeLabel3);
    this.setupExeLabel(this.exeLabel4);
    this.setupExeLabel(this.exeLabel5);
    this.setupExeLabel(this.exeLabel6);
    this.setupExeButton(this.exeButton1, ENV_M3GNET);
    this.setupExeButton(this.exeButton2, ENV_CHGNET);
    this.setupExeButton(this.exeButton3, ENV_MACE);
    this.setupExeButton(this.exeButton4, ENV_ORB);
    this.setupExeButton(this.exeButton5, ENV_MATTERSIM);
    this.setupExeButton(this.exeButton6, ENV_FAIRCHEM);
  }

  private void setupExeLabel(Label exeLabel) {
    if (exeLabel == null) {
      return;
    }

    // on Windows the executable is shown with its .exe suffix
    if (Environments.isWindows()) {
      String text = exeLabel.getText();
      if (text != null) {
        // replaceAll changes every occurrence, so a label reading "Path of python" becomes "Path
        // of python.exe".
        text = text.replaceAll("python", "python.exe");
      }
      exeLabel.setText(text);
    }
  }

  private void setupExeButton(Button exeButton, String env) {
    if (exeButton == null) {
      return;
    }
    // Only the first whitespace-separated word of the command is the executable name; an all-blank
    // command splits to a single empty word, so no file is built.
    String name = null;
    String command = this.getExeCommand(env);
    command = command == null ? null : command.trim();
    String[] subCommand = command == null ? null : command.split("\\s+");
    if (subCommand != null && subCommand.length > 0) {
      name = subCommand[0];
    }
    String dirPath = this.getAbstractPath(env).getPath();
    if (dirPath != null) {
      dirPath = dirPath.trim();
    }
    File file = null;
    if (name != null && !name.isEmpty() && dirPath != null && !dirPath.isEmpty()) {
      // For example, command "python -u run.py" and directory "/opt/env/bin" give
      // "/opt/env/bin/python".
      file = new File(dirPath, name);
    }
    this.updateExeButtonPath(exeButton, file == null ? null : file.getPath());

    exeButton.setOnAction(event -> {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("Path of Python");
      chooser.getExtensionFilters().clear();
      if (Environments.isWindows()) {
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Executable file", "*.exe"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All file", "*"));
      } else if (Environments.isMac()) {
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Executable file", "*.*"));
      } else {
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Executable file", "*"));
      }

      // The browse starts in the folder of the current button path when that folder exists, with
      // its file name preselected.
      String initPath = this.getExeButtonText(exeButton);
      File initFile = initPath == null ? null : new File(initPath);
      if (initFile != null) {
        try {
          File initDir = initFile.getParentFile();
          if (initDir != null && initDir.isDirectory()) {
            chooser.setInitialDirectory(initDir);
          }
          String initName = initFile.getName();
          if (initName != null && !initName.isEmpty()) {
            chooser.setInitialFileName(initName);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      File exeFile = null;
      Stage stage = this.controller.getStage();
      // Without a stage, exeFile stays null and the button keeps its current path.
      if (stage != null) {
        exeFile = chooser.showOpenDialog(stage);
      }

      String exePath = exeFile == null ? null : exeFile.getPath();
      exePath = exePath == null ? null : exePath.trim();
      // Cancelling the chooser returns null, which leaves the previous path in place.
      if (exePath != null && !exePath.isEmpty()) {
        this.updateExeButtonPath(exeButton, exePath);
      }
    });
  }

  private void updateExeButtonPath(Button exeButton, String path) {
    if (exeButton == null) {
      return;
    }

    // A null or empty path resets the button to the placeholder and drops the tooltip and error
    // style.
    if (path == null || path.isEmpty()) {
      exeButton.setText(DEFAULT_TEXT_EXE);
      exeButton.setTooltip(null);
      exeButton.setStyle("");
    } else {
      exeButton.setText(path);
      exeButton.setTooltip(new Tooltip(path));
      try {
        File file = new File(path);
        // The path is kept even when no such file exists; it is only marked red, and it is still
        // saved on OK.
        if (file.isFile()) {
          exeButton.setStyle("");
        } else {
          exeButton.setStyle(ERROR_STYLE);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private String getExeButtonText(Button exeButton) {
    if (exeButton == null) {
      return null;
    }

    String value = exeButton.getText();
    if (DEFAULT_TEXT_EXE.equals(value)) {
      value = null;
    }

    return value == null ? null : value.trim();
  }

  /**
   * The same key always goes through PythonPath.getInstance, so reads here and writes in
   * setExePath reach the same settings.
   */
  private AbstractPath getAbstractPath(String env) {
    return PythonPath.getInstance(env);
  }

  private String getExeCommand(String env) {
    return PythonPath.getInstance(env).getCommand();
  }

  private void setExeCommand(String env, String command) {
    PythonPath.getInstance(env).setCommand(command);
  }

  public boolean showAndSetProperties() {
    Optional<ButtonType> optButtonType = this.showAndWait();
    // An empty result means the dialog closed without a button result, and nothing is saved.
    if (optButtonType == null || !optButtonType.isPresent()) {
      return false;
    }

    if (optButtonType.get() != ButtonType.OK) {
      return false;
    }

    // Writes happen only after OK; on cancel, paths picked in the dialog are discarded and the
    // stored settings stay as they were.
    this.setExePath(this.exeButton1, ENV_M3GNET);
    this.setExePath(this.exeButton2, ENV_CHGNET);
    this.setExePath(this.exeButton3, ENV_MACE);
    this.setExePath(this.exeButton4, ENV_ORB);
    this.setExePath(this.exeButton5, ENV_MATTERSIM);
    this.setExePath(this.exeButton6, ENV_FAIRCHEM);

    return true;
  }

  private void setExePath(Button exeButton, String env) {
    if (exeButton == null) {
      return;
    }

    String exeName = null;
    String exeDirPath = null;
    // The button text is split into file name and parent directory; a bare name has no parent, so
    // the directory becomes null.
    String exePath = this.getExeButtonText(exeButton);
    if (exePath != null && !exePath.isEmpty()) {
      File exeFile = new File(exePath);
      exeName = exeFile.getName();
      exeDirPath = exeFile.getParent();
    }

    if (exeName != null && !exeName.isEmpty()) {
      // Any arguments after the first word of the old command are kept, so old "python -u run.py"
      // with new file "python3" becomes "python3 -u run.py".
      String exeCommand = exeName;
      String command = this.getExeCommand(env);
      command = command == null ? null : command.trim();
      String[] subCommand = command == null ? null : command.split("\\s+");
      if (subCommand != null && subCommand.length > 1) {
        for (int i = 1; i < subCommand.length; i++) {
          if (subCommand[i] != null && !subCommand[i].isEmpty()) {
            exeCommand += " " + subCommand[i];
          }
        }
      }
      this.setExeCommand(env, exeCommand);
    } else {
      // With no executable chosen, the command is cleared, old arguments included.
      this.setExeCommand(env, null);
    }

    // Update path setting
    if (exeDirPath != null && !exeDirPath.isEmpty()) {
      this.getAbstractPath(env).setPath(exeDirPath);
    } else {
      this.getAbstractPath(env).setPath(null);
    }
  }
}
