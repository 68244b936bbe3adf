/*
 * Drives three setting dialogs on the FX thread. Each case builds a dialog from a supplier, fills
 * its text fields, check boxes and path buttons in grid order, and presses OK or Cancel. It then
 * reads what a second, newly built dialog shows. Because every reading comes from a fresh
 * instance, a value that survives must have been kept by the dialog family, not held by the closed
 * dialog. Within a test method the steps depend on each other, since each entry starts from what
 * the previous one left stored.
 */
package jalvazo.app.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.app.NLFXMainController;
import jalvazo.app.javavm.NLFXJavaVMSettingDialog;
import jalvazo.app.jupyter.NLFXJupyterSettingDialog;
import jalvazo.app.setting.qe.QEFXPathDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Each dialog family stores on OK, shows the stored values again and keeps them on Cancel. */
@Timeout(60)
class FXSettingDialogTest {

    /**
     * Keeps only text fields, buttons and check boxes, in the grid's child order, so the nth value
     * given to enter lands on the nth editable control. Labels and other nodes are dropped.
     * Working on a copied list means removeIf never touches the grid's own children.
     */
    private static List<Node> controls(FXSettingDialog dialog) {
        List<Node> nodes = new ArrayList<>(((GridPane) dialog.getDialogPane().getContent()).getChildren());
        nodes.removeIf(node -> !(node instanceof TextField || node instanceof Button || node instanceof CheckBox));
        return nodes;
    }

    /** The values a newly made dialog shows. */
    private static List<String> shown(Supplier<FXSettingDialog> maker) throws Exception {
        // Runs on the FX thread through FX.call because the nodes are built and read there. The
        // dialog is only constructed and read, never shown.
        return FX.call(() -> {
            List<String> values = new ArrayList<>();
            for (Node node : controls(maker.get())) {
                // A path button shows its chosen file as its text, so that text is read as its
                // value.
                values.add(node instanceof TextField ? ((TextField) node).getText()
                        : node instanceof CheckBox ? Boolean.toString(((CheckBox) node).isSelected())
                        : ((Labeled) node).getText());
            }
            return values;
        });
    }

    /** Opens the dialog, enters the values (an executable as the button's path), presses the button. */
    private static List<String> enter(Supplier<FXSettingDialog> maker, ButtonType buttonType, String... values)
            throws Exception {
        FX.call(() -> {
            FXSettingDialog dialog = maker.get();
            // The edits and the button press are queued with runLater so they run after
            // showAndSetProperties has opened the dialog and is waiting on it. Firing the button
            // then closes the dialog with that button type, which decides whether the values are
            // stored.
            Platform.runLater(() -> {
                List<Node> nodes = controls(dialog);
                // More values than controls would throw an index error. Fewer values leave the
                // remaining controls as they were loaded.
                for (int i = 0; i < values.length; i++) {
                    if (nodes.get(i) instanceof TextField) {
                        ((TextField) nodes.get(i)).setText(values[i]);
                    } else if (nodes.get(i) instanceof CheckBox) {
                        ((CheckBox) nodes.get(i)).setSelected(Boolean.parseBoolean(values[i]));
                    } else {
                        ((Button) nodes.get(i)).setText(values[i]);
                    }
                }
                ((Button) dialog.getDialogPane().lookupButton(buttonType)).fire();
            });
            return dialog.showAndSetProperties();
        });
        // The result is read from a newly made dialog, not from the one just closed.
        return shown(maker);
    }

    @Test
    void pathDialogShowsBundledExecutableThenTheChosenOne() throws Exception {
        Supplier<FXSettingDialog> qe = () -> new QEFXPathDialog(null);
        String bundled = Environments.getFilePaths().getQuantumESPRESSOExecFile().getPath();
        String chosen = File.createTempFile("pw.", ".x").getPath();
        // With the stored key removed, the first dialog falls back to the bundled executable path.
        Environments.getProp().removeProperty("path_qe_pw");

        assertEquals(List.of(bundled), shown(qe));
        assertEquals(List.of(chosen), enter(qe, ButtonType.OK, chosen));
        // Cancel with the bundled path entered leaves the chosen path stored.
        assertEquals(List.of(chosen), enter(qe, ButtonType.CANCEL, bundled));
    }

    @Test
    void javaVMMemoryIsWhatRestartUses() throws Exception {
        Supplier<FXSettingDialog> javavm = () -> new NLFXJavaVMSettingDialog(null);

        assertEquals(List.of("2048", "true"), enter(javavm, ButtonType.OK, "2048", "true"));
        // OK stores the memory under PROP_JAVAVM_MEMORY, and the check box state reaches
        // JxBrowserDriver.
        assertEquals(2048, Environments.getProp().getIntProperty(NLFXMainController.PROP_JAVAVM_MEMORY, 0));
        assertTrue(JxBrowserDriver.isHardwareAccelerated());

        assertEquals(List.of("2048", "true"), enter(javavm, ButtonType.CANCEL, "512", "false"));
        // not a number keeps the memory; blank would go back to the running VM's
        assertEquals(List.of("2048", "false"), enter(javavm, ButtonType.OK, "lots", "false"));
        // An empty memory field is accepted on OK and shows as empty again.
        assertEquals(List.of("", "false"), enter(javavm, ButtonType.OK, "", "false"));
    }

    @Test
    void jupyterCommandAndPort() throws Exception {
        Supplier<FXSettingDialog> jupyter = () -> new NLFXJupyterSettingDialog(null);

        assertEquals(List.of("jupyter notebook", "9999"), enter(jupyter, ButtonType.OK, "jupyter notebook", "9999"));
        assertEquals("jupyter notebook", Environments.getProp().getProperty("jupyter.command"));
        assertEquals(9999, Environments.getProp().getIntProperty("jupyter.port", 0));

        assertEquals(List.of("jupyter notebook", "9999"), enter(jupyter, ButtonType.CANCEL, "other", "1"));
        // A blank command and an empty port both come back as the defaults "jupyter lab" and
        // "8888" after OK.
        assertEquals(List.of("jupyter lab", "8888"), enter(jupyter, ButtonType.OK, " ", ""));
    }
}
