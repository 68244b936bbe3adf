/*
 * Dialog that shows a file's whole contents as UTF-8 text in a read-only, non-wrapping monospace
 * area, 640×480, with only a Close button. The file is read once, in the constructor, so later
 * changes to the file do not appear.
 */
package jalvazo.app.fileview;

import jalvazo.app.NLFXMain;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/**
 * Shows the text of a file, read only. Open it with show(), which does not wait.
 */
public final class NLFXFileViewDialog extends Dialog<ButtonType> {

    private static final double TEXTAREA_WIDTH = 640.0;

    private static final double TEXTAREA_HEIGHT = 480.0;

    public NLFXFileViewDialog(File file) {
        super();

        // A null file is rejected before any setup, so the title and header can use its name and
        // path.
        if (file == null) {
            throw new IllegalArgumentException("file is null.");
        }

        NLFXMain.initializeStyleSheets(this);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(true);
        this.setTitle(file.getName());
        this.setHeaderText(file.getPath());
        this.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        // Wrapping is off so that columns of the file line up in the monospace font.
        textArea.setWrapText(false);
        textArea.setPrefSize(TEXTAREA_WIDTH, TEXTAREA_HEIGHT);
        textArea.setStyle("-fx-font-family: monospace");

        try {
            // The whole file is read into memory at once. Bytes that are not valid UTF-8 are
            // replaced, not rejected.
            textArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable file still opens the dialog, showing an error line in place of the
            // text.
            textArea.setText("ERROR: cannot read " + file.getPath());
        }

        this.getDialogPane().setContent(textArea);
    }
}
