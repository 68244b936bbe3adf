/*
 * Fills the shared information dialog for one potential with constant data: its title, project
 * address, a 590 by 165 text area, and a body with install notes, two usage notes and one BibTeX
 * citation. Because every hook reads a static constant, the values are ready even when the base
 * constructor calls the hooks before this class's constructor runs. Browsing to the project page
 * and showing the dialog are handled by the inherited showAndBrowse.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

// dialog for MatterSim
public final class LMFXMatterSimDialog extends LMFXGNNPDialog {

    /**
     * Shared by getURL and the body text, so the Browse target and the address printed in the
     * dialog cannot drift apart.
     */
    private static final String MATTERSIM_URL = "https://github.com/microsoft/mattersim";

    /**
     * Preferred size in pixels. Without wrapping, lines wider than this scroll horizontally.
     */
    private static final double TEXTAREA_WIDTH = 590.0;

    /**
     * Shorter than some of the other dialogs, so more of the body is reached by vertical
     * scrolling.
     */
    private static final double TEXTAREA_HEIGHT = 165.0;

    /**
     * Protected on a final class, so only code in this package creates it; construction builds the
     * Alert but does not show it.
     */
    protected LMFXMatterSimDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "MatterSim";
    }

    @Override
    protected String getURL() {
        return MATTERSIM_URL;
    }

    @Override
    protected double getTextAreaWidth() {
        return TEXTAREA_WIDTH;
    }

    @Override
    protected double getTextAreaHeight() {
        return TEXTAREA_HEIGHT;
    }

    @Override
    protected void writeToTextArea(TextArea textArea) {
        // createAlert always passes a new TextArea, so this early return only affects other
        // callers.
        if (textArea == null) {
            return;
        }

        // Each block opens with a separator, which yields a blank first line and one blank line
        // before NOTE and before CITE.
        textArea.appendText(System.lineSeparator());
        // Each body line starts with a space, which keeps the text off the area's left edge.
        textArea.appendText(" This is the driver of `MatterSim' <" + MATTERSIM_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" a deep learning atomistic model across elements, temperatures and pressures.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Example Corp <https://www.vendor.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python and mattersim.");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   2) cannot use MPI parallelization, only OpenMP");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for MatterSim:");
        textArea.appendText(System.lineSeparator());
        // The entry is printed as literal BibTeX so it can be copied. Its indentation is wider
        // than the notes above it, and wrapping is off, so the author line scrolls horizontally.
        textArea.appendText(" @article{yang2024mattersim,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       title={MatterSim: A Deep Learning Atomistic Model Across Elements, Temperatures and Pressures},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       author={Han Yang and Chenxi Hu and Yichi Zhou and Xixian Liu and Yu Shi and Jielan Li and Guanzhi Li and Zekun Chen and Shuizhou Chen and Claudio Zeni and Matthew Horton and Robert Pinsler and Andrew Fowler and Daniel Zügner and Tian Xie and Jake Smith and Lixin Sun and Qian Wang and Lingyu Kong and Chang Liu and Hongxia Hao and Ziheng Lu},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       year={2024},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       eprint={2405.04967},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       archivePrefix={arXiv},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       primaryClass={cond-mat.mtrl-sci},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       url={https://arxiv.org/abs/2405.04967},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       journal={arXiv preprint arXiv:2405.04967}");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" }");
        // The final separator leaves the caret on an empty line after the closing brace.
        textArea.appendText(System.lineSeparator());
    }
}
