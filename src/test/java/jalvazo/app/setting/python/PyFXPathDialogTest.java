/*
 * Checks that PyFXPathDialog rewrites the "mace" PythonPath only on OK. The path on the dialog's
 * button is split into its directory, which becomes the stored path, and its file name, which
 * replaces the first word of the stored command. An NLFXMainController on a new Stage is built on
 * the FX thread to own the dialog.
 */
package jalvazo.app.setting.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.app.NLFXMainController;
import jalvazo.com.path.PythonPath;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class PyFXPathDialogTest {

    @Test
    void storedOnOkAndUntouchedOnCancel() throws Exception {
        PythonPath mace = PythonPath.getInstance("mace");
        mace.setCommand("python -u run.py");
        mace.setPath("/old/bin");
        NLFXMainController mainController = FX.call(() -> new NLFXMainController(new Stage()));

        // Cancel returns false and changes neither value. The next choose call also asserts that
        // the button still shows /old/bin/python, which holds only if nothing was stored.
        assertFalse(choose(mainController, "/new/bin/python4", ButtonType.CANCEL));
        assertEquals("python -u run.py", mace.getCommand());
        assertEquals("/old/bin", mace.getPath());

        assertTrue(choose(mainController, "/opt/env/bin/python3", ButtonType.OK));
        // "/opt/env/bin/python3" gives the path "/opt/env/bin" and the command "python3 -u
        // run.py". Only the first word of the command changes.
        assertEquals("python3 -u run.py", mace.getCommand());
        assertEquals("/opt/env/bin", mace.getPath());
    }

    /**
     * Shows the dialog, puts the path on the MACE button as its file chooser does, and presses the
     * dialog's button.
     */
    private static boolean choose(NLFXMainController mainController, String path, ButtonType buttonType)
            throws Exception {
        return FX.call(() -> {
            PyFXPathDialog dialog = new PyFXPathDialog(mainController);
            // The MACE entry's button is found by its CSS id "exeButton3". Its text is the
            // directory and "python" joined.
            Button exeButton = (Button) dialog.getDialogPane().lookup("#exeButton3");
            assertEquals(new File("/old/bin", "python").getPath(), exeButton.getText());
            exeButton.setText(path);
            // The press is queued so it runs after showAndSetProperties has opened the dialog.
            Platform.runLater(() -> ((Button) dialog.getDialogPane().lookupButton(buttonType)).fire());
            return dialog.showAndSetProperties();
        });
    }
}
