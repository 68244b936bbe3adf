/*
 * Fills the shared information dialog for one potential with constant data: its title, project
 * address, a 620 by 180 text area, and a body with install notes, two usage notes and one
 * plain-text citation. The hooks read only static values, so they give the same result whenever
 * the base constructor calls them.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

public final class LMFXMatGLDialog extends LMFXGNNPDialog {

    /**
     * Serves as the Browse target and is also printed in the body's first line.
     */
    private static final String MATGL_URL = "https://github.com/materialsvirtuallab/matgl";

    /**
     * Wider than the other dialogs so more of the long citation line shows without horizontal
     * scrolling.
     */
    private static final double TEXTAREA_WIDTH = 620.0;

    private static final double TEXTAREA_HEIGHT = 180.0;

    protected LMFXMatGLDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "MatGL";
    }

    @Override
    protected String getURL() {
        return MATGL_URL;
    }

    @Override
    protected double getTextAreaWidth() {
        return TEXTAREA_WIDTH;
    }

    @Override
    protected double getTextAreaHeight() {
        return TEXTAREA_HEIGHT;
    }

    /**
     * Called once from createAlert on a fresh TextArea; the null check only guards other callers.
     */
    @Override
    protected void writeToTextArea(TextArea textArea) {
        if (textArea == null) {
            return;
        }

        // Starts with a separator, which leaves an empty first line above the text.
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This is the driver of `M3GNet' <" + MATGL_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" a universal interatomic potential for materials based on graph neural networks");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" with three-body interactions.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Example Corp <https://www.vendor.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python and matgl.");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   2) cannot use MPI parallelization, only OpenMP");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for M3GNet:");
        textArea.appendText(System.lineSeparator());
        // The escaped quotes print as literal double quotes around the paper title.
        textArea.appendText(" Chi Chen, and Shyue Ping Ong. \"A Universal Graph Deep Learning Interatomic Potential for the Periodic Table.\"");
        textArea.appendText(System.lineSeparator());
        // The bracketed link is plain text; the TextArea does not render it as a clickable link.
        textArea.appendText(" arXiv preprint [arXiv:2202.02450](https://arxiv.org/abs/2202.02450) (2022).");
        textArea.appendText(System.lineSeparator());
    }
}
