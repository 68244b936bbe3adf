/*
 * Keeps one button in step with the EAM-family potential of a LAMMPS input and lets the user
 * replace that potential. The constructor hooks command refreshes to updateTextOfEamButton, which
 * derives the label from pair_style and pair_coeff. setup wires clicks, the Enter key and a red
 * warning style for an unset file. Choosing a file runs selectPotFileEam, which clears old
 * potential files and copies the new one, plus the MEAM library when needed. It then sets the
 * button text and calls modifyPairStyle, which rebuilds the pair commands from that text before
 * the input is reloaded.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import java.io.File;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class EAMSetupper extends ForceFieldSetupper {

    private static final String BUTTON_CLASS = "file-button";

    private Button eamButton;

    /**
     * Rejects a null button. When an input exists, every refresh of its commands recomputes the
     * button text.
     */
    protected EAMSetupper(NLFXMainController mainController, LMInput input, Button eamButton) {
        super(mainController, input);

        if (eamButton == null) {
            throw new IllegalArgumentException("eamButton is null.");
        }

        this.eamButton = eamButton;

        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> updateTextOfEamButton());
        }
    }

    /**
     * Meant to run once after construction: it adds the style class, sets the initial text and
     * colour, and wires click, Enter and listeners that recolour the button whenever its text or
     * disabled state changes.
     */
    @Override
    protected void setup() {
        if (this.eamButton == null) {
            return;
        }

        this.eamButton.getStyleClass().add(BUTTON_CLASS);

        this.updateTextOfEamButton();

        this.updateStatusOfEamButton();

        this.eamButton.setOnAction(event -> {
            if (!checkProjectDirectory()) {
                return;
            }

            this.selectPotFileEam();
        });

        this.eamButton.setOnKeyPressed(event -> {
            if (event == null || !KeyCode.ENTER.equals(event.getCode())) {
                return;
            }

            // The handler is read when the key is pressed, so Enter fires whatever click handler
            // is set at that moment, with a fresh ActionEvent.
            EventHandler<ActionEvent> handle = this.eamButton.getOnAction();

            if (handle != null) {
                handle.handle(new ActionEvent());
            }
        });

        this.eamButton.textProperty().addListener(o -> {
            this.updateStatusOfEamButton();
        });

        this.eamButton.disableProperty().addListener(o -> {
            this.updateStatusOfEamButton();
        });
    }

    /**
     * Only pair styles eam, meam or their slash variants count. The file name comes from
     * pair_coeff, and the button shows it only when that file exists in the input directory;
     * otherwise it falls back to the initial text.
     */
    private void updateTextOfEamButton() {
        if (this.eamButton == null) {
            return;
        }

        String eamName = null;

        boolean isEam = false;
        boolean isMeam = false;

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        if (valPairStyle != null) {
            if ("eam".equals(valPairStyle) || valPairStyle.startsWith("eam/")) {
                isEam = true;
            }
            if ("meam".equals(valPairStyle) || valPairStyle.startsWith("meam/")) {
                isMeam = true;
            }
        }

        if (isEam || isMeam) {
            LMCommand cmdPairCoeff = this.input == null ? null : this.input.getCommand("pair_coeff");
            if (cmdPairCoeff != null) {
                String[] values = cmdPairCoeff.getValues();
                if (values != null && 2 < values.length) {
                    // For commands written by modifyPairStyle, index 2 is the EAM file or, for
                    // MEAM, the library.
                    eamName = values[2];
                }

                // for MEAM, the potential file follows the library file and the elements
                if (isMeam) {
                    // Example: with values * * LIB Cu Ni P where only P passes isMEAMFileName, the
                    // name becomes P. If no later value passes, the value at index 2 stays.
                    for (int i = 3; i < values.length; i++) {
                        String value = values[i];
                        if (value != null && ForceFieldUtil.isMEAMFileName(value)) {
                            eamName = value;
                            break;
                        }
                    }
                }

                eamName = eamName == null ? null : eamName.trim();
            }
        }

        File eamFile = null;

        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory != null && eamName != null && !eamName.isEmpty()) {
            eamFile = new File(directory, eamName);
        }

        boolean hasEamFile = false;
        if (eamFile != null) {
            // isFile can throw a SecurityException; any failure counts as no file.
            try {
                hasEamFile = eamFile.isFile();
            } catch (Exception e) {
                hasEamFile = false;
            }
        }

        if (hasEamFile) {
            this.eamButton.setText(eamName);
            this.eamButton.setTooltip(new Tooltip(eamFile.getPath()));

        } else {
            this.eamButton.setText(POTFILE_INIT_TEXT);
            this.eamButton.setTooltip(null);
        }
    }

    /**
     * Marks the button red while it is enabled yet still shows the initial text, meaning no
     * potential file is set. A disabled button or a set file clears the style.
     */
    private void updateStatusOfEamButton() {
        if (this.eamButton == null) {
            return;
        }

        if (!this.eamButton.isDisable() && POTFILE_INIT_TEXT.equals(this.eamButton.getText())) {
            this.eamButton.setStyle("-fx-base: red");
        } else {
            this.eamButton.setStyle(null);
        }
    }

    /**
     * Cancelling, or a missing stage, name or directory, returns before anything is deleted or
     * copied.
     */
    private void selectPotFileEam() {
        FileChooser chooser = new FileChooser();

        chooser.setTitle("Select potential file of EAM");

        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("EAM", "*" + ForceFieldUtil.getEAMFileName()));

        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("EAM alloy", "*" + ForceFieldUtil.getEAMAlloyFileName()));

        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("FS EAM", "*" + ForceFieldUtil.getEAMFSFileName()));

        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("MEAM", "*" + ForceFieldUtil.getMEAMFileName()));

        // The chooser starts in the configured force-field directory when that exists. initPath is
        // also the second place searched for the MEAM library.
        String initPath = Environments.getFilePaths().getForceFieldPath();
        File initDir = initPath == null ? null : new File(initPath);
        try {
            if (initDir != null && initDir.isDirectory()) {
                chooser.setInitialDirectory(initDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File srcFile = null;

        Stage stage = this.mainController == null ? null : this.mainController.getStage();
        if (stage != null) {
            srcFile = chooser.showOpenDialog(stage);
        }

        if (srcFile == null) {
            return;
        }

        String fileName = srcFile.getName();
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        File directory = this.input == null ? null : this.input.getDirectory();
        if (directory == null) {
            return;
        }

        // remove previously copied potential files from the project directory
        try {
            // This deletion runs before the copy. If the copy then fails, no potential file
            // remains and the button returns to the initial text. A chosen file that already is
            // in the project directory, and the MEAM library beside it, are the copy's sources
            // and stay.
            File[] files = directory.listFiles((dir, name) -> {
                return ForceFieldUtil.isEAMFamilyFileName(name);
            });
            // Absolute forms are compared so different spellings of the same directory still
            // match.
            boolean inDirectory = directory.getAbsoluteFile()
                    .equals(srcFile.getAbsoluteFile().getParentFile());

            if (files != null && 0 < files.length) {
                for (File file : files) {
                    if (file != null && !(inDirectory && (file.getName().equals(fileName)
                            || ForceFieldUtil.isMEAMLibraryName(file.getName())))) {
                        file.delete();
                    }
                }
            }

        } catch (Exception e) {
        }

        // The copy keeps the source file name, so the button and pair_coeff can refer to it
        // relative to the input directory.
        File dstFile = new File(directory, fileName);

        boolean copied = false;
        try {
            copied = FileTools.copyAllFiles(srcFile, dstFile);
        } catch (Exception e) {
            copied = false;
        }

        // a MEAM potential also needs the library file, taken from the source or the force-field directory
        if (copied && ForceFieldUtil.isMEAMFileName(fileName) && !ForceFieldUtil.isMEAMLibraryName(fileName)) {
            boolean copiedMeam = false;

            // The library is tried first beside the chosen file, then in the force-field
            // directory. The first successful copy ends the loop, and the whole selection counts
            // as failed if neither copy works.
            for (int i = 0; i < 2; i++) {
                File srcMeam = new File((i == 0) ? srcFile.getParent() : initPath, ForceFieldUtil.getMEAMLibraryName());
                File dstMeam = new File(dstFile.getParent(), ForceFieldUtil.getMEAMLibraryName());

                try {
                    copiedMeam = FileTools.copyAllFiles(srcMeam, dstMeam);
                } catch (Exception e) {
                    copiedMeam = false;
                }

                if (copiedMeam) {
                    break;
                }
            }

            copied = copied && copiedMeam;
        }

        // The text must be set before modifyPairStyle runs, because that method reads the file
        // name back from the button.
        if (this.eamButton != null) {
            if (copied) {
                this.eamButton.setText(dstFile.getName());
                this.eamButton.setTooltip(new Tooltip(dstFile.getPath()));

            } else {
                this.eamButton.setText(POTFILE_INIT_TEXT);
                this.eamButton.setTooltip(null);
            }
        }

        if (copied) {
            this.modifyPairStyle();

            if (this.input != null) {
                this.input.reload();
            }
        }
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null) {
            return;
        }

        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.eamButton == null ? null : this.eamButton.getText();
        name = name == null ? null : name.trim();

        if (name == null || name.isEmpty() || POTFILE_INIT_TEXT.equals(name)) {
            return;
        }

        if (ForceFieldUtil.isEAMFileName(name)) {
            this.input.addCommand("pair_style eam");
            this.input.addCommand("pair_coeff * * " + name);

        } else if (ForceFieldUtil.isEAMAlloyFileName(name)) {
            // The mapElements result is appended straight after the file name, so any separating
            // space must come from it; null becomes empty.
            String elems = this.mapElements();
            elems = elems == null ? "" : elems;

            this.input.addCommand("pair_style eam/alloy");
            this.input.addCommand("pair_coeff * * " + name + elems);

        } else if (ForceFieldUtil.isEAMFSFileName(name)) {
            String elems = this.mapElements();
            elems = elems == null ? "" : elems;

            this.input.addCommand("pair_style eam/fs");
            this.input.addCommand("pair_coeff * * " + name + elems);

        } else if (ForceFieldUtil.isMEAMFileName(name)) {
            // Example: MEAM file P whose name yields Cu and Ni gives pair_coeff * * LIB Cu Ni P
            // followed by the mapped elements, where LIB is the library name.
            String meamElems = meamElements(name);
            String mappedElems = this.mapElements();

            meamElems = meamElems == null ? "" : meamElems;
            mappedElems = mappedElems == null ? "" : mappedElems;

            String potName = null;
            // When the chosen file is the library itself, NULL fills the potential-file slot.
            if (ForceFieldUtil.isMEAMLibraryName(name)) {
                potName = " NULL";
            } else {
                potName = " " + name;
            }

            this.input.addCommand("pair_style meam/c");
            this.input.addCommand("pair_coeff * * "
                    + ForceFieldUtil.getMEAMLibraryName() + meamElems + potName + mappedElems);
        }
    }

    /**
     * Builds a space-prefixed element list from the MEAM file name, skipping null or empty
     * entries; for example [Cu, "", Ni] gives " Cu Ni". When the name yields no elements,
     * listElements supplies them instead.
     */
    private String meamElements(String name) {
        List<String> elements = ForceFieldUtil.elementsOfMEAMFileName(name);

        if (elements == null || elements.isEmpty()) {
            return this.listElements();
        }

        String str = "";

        for (String element : elements) {
            if (element == null || element.isEmpty()) {
                continue;
            }

            str = str + " " + element;
        }

        return str;
    }
}
