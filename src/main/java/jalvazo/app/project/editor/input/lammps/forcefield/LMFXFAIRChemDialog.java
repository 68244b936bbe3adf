/*
 * Supplies the FAIR-Chem-specific parts of an information dialog whose layout and showing come
 * from LMFXGNNPDialog. The overrides give a title, a web address, a fixed text-area size, and the
 * text that fills the area. writeToTextArea appends a fixed block of lines that describes the
 * driver, its requirements (metal units, OpenMP instead of MPI) and the dataset citation.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

// dialog for FAIR-Chem
public final class LMFXFAIRChemDialog extends LMFXGNNPDialog {

    private static final String URL = "https://github.com/FAIR-Chem/fairchem";

    /**
     * The dialog text, one entry per line. The empty entries make blank lines. Line breaks are
     * added while writing, not stored here.
     */
    private static final String[] LINES = {
        "",
        " This is the driver of `FAIR-Chem' <" + URL + ">,",
        " the machine learning potentials of the Open Catalyst Project and its successors.",
        " This driver is developed by Example Corp <https://www.vendor.example>.",
        " Before you use this driver, you have to install python and fairchem-core.",
        "",
        " NOTE:",
        "   1) the units must be metal",
        "   2) cannot use MPI parallelization, only OpenMP",
        "",
        " CITE for FAIR-Chem (Open Catalyst 2020):",
        " @article{ocp_dataset,",
        "   title={Open Catalyst 2020 (OC20) Dataset and Community Challenges},",
        "   author={Chanussot, Lowik and Das, Abhishek and Goyal, Siddharth and Lavril, Thibaut and Shuaibi, Muhammed and others},",
        "   journal={ACS Catalysis},",
        "   year={2021},",
        "   doi={10.1021/acscatal.0c04525}",
        " }",
    };

    protected LMFXFAIRChemDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "FAIR-Chem";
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
        // A null area is ignored instead of throwing.
        if (textArea == null) {
            return;
        }

        for (String line : LINES) {
            // The lines are appended, not set, so the area's earlier content stays in front of
            // them.
            textArea.appendText(line + System.lineSeparator());
        }
    }
}
