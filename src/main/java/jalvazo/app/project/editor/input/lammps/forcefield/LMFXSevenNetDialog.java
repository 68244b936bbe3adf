/*
 * Supplies the SevenNet-specific parts of an information dialog built on LMFXGNNPDialog: title,
 * web address, fixed text-area size and text. Unlike the other driver dialogs, the text is written
 * by a static writeText. This lets SevenNetSetupper fill the text area of its own tab with the
 * same lines without creating a dialog. The text describes the serial and MPI model files that
 * SevenNetSetupper later writes into pair_coeff.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

// dialog for SevenNet
public final class LMFXSevenNetDialog extends LMFXGNNPDialog {

    private static final String URL = "https://github.com/MDIL-SNU/SevenNet";

    /**
     * One entry per line, with empty entries for blank lines. The file names mentioned here,
     * deployed_serial.pt and deployed_parallel_*.pt, are the same names SevenNetSetupper looks for
     * inside an imported model folder.
     */
    private static final String[] LINES = {
        "",
        " This is `SevenNet' <" + URL + ">,",
        " a graph neural network interatomic potential that runs inside LAMMPS",
        " (pair styles e3gnn and e3gnn/parallel), so that it scales with MPI.",
        " An imported model is a folder with deployed_serial.pt (serial)",
        " and deployed_parallel_*.pt (MPI), as made by sevenn_get_model.",
        "",
        " NOTE:",
        "   1) the units must be metal",
        "   2) with MPI, the model is split into one file per message-passing layer",
        "",
        " CITE for SevenNet:",
        " @article{park_scalable_2024,",
        "   title={Scalable Parallel Algorithm for Graph Neural Network Interatomic Potentials in Molecular Dynamics Simulations},",
        "   author={Park, Yutack and Kim, Jaesun and Hwang, Seungwoo and Han, Seungwu},",
        "   journal={Journal of Chemical Theory and Computation},",
        "   volume={20},",
        "   pages={4857--4868},",
        "   year={2024},",
        "   doi={10.1021/acs.jctc.4c00190}",
        " }",
    };

    protected LMFXSevenNetDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "SevenNet";
    }

    @Override
    protected String getURL() {
        return URL;
    }

    @Override
    protected double getTextAreaWidth() {
        // Fixed size, 640 by 180, matching the other driver dialogs.
        return 640.0;
    }

    @Override
    protected double getTextAreaHeight() {
        return 180.0;
    }

    @Override
    protected void writeToTextArea(TextArea textArea) {
        // Delegates to the static writer, so the dialog and the tab always show identical text.
        writeText(textArea);
    }

    /**
     * Also fills the text area of the SevenNet tab.
     */
    protected static void writeText(TextArea textArea) {
        // A null area is ignored. This also covers a tab whose area is absent.
        if (textArea == null) {
            return;
        }

        for (String line : LINES) {
            // Appends after any existing content, so the caller should pass an empty area to get
            // the text exactly once.
            textArea.appendText(line + System.lineSeparator());
        }
    }
}
