/*
 * Fills the shared information dialog for one potential with fixed data: its title, project
 * address, a 585 by 180 text area, and a body of install notes, two usage notes and two BibTeX
 * citations. Every hook reads only static constants, so each returns the same value whenever it is
 * called.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

public final class LMFXMACEDialog extends LMFXGNNPDialog {

    /**
     * Used both as the Browse target and inside the first line of the body, so the two always
     * agree.
     */
    private static final String MACE_URL = "https://github.com/ACEsuit/mace";

    /**
     * Preferred width in pixels. Wrapping is off and the dialog is not resizable, so the long
     * citation lines scroll horizontally.
     */
    private static final double TEXTAREA_WIDTH = 585.0;

    /**
     * The height fits only part of the text, so the rest scrolls vertically.
     */
    private static final double TEXTAREA_HEIGHT = 180.0;

    /**
     * The class is final, so this protected constructor can be reached only from this package;
     * building it creates the Alert, and the inherited showAndBrowse displays it.
     */
    protected LMFXMACEDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "MACE";
    }

    @Override
    protected String getURL() {
        return MACE_URL;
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
        // createAlert passes a fresh TextArea, so this check matters only for other callers.
        if (textArea == null) {
            return;
        }

        // A separator before each section gives a blank first line and blank lines before NOTE and
        // CITE. System.lineSeparator makes the breaks follow the host platform.
        textArea.appendText(System.lineSeparator());
        // Every line starts with a space so the text does not touch the area's left edge.
        textArea.appendText(" This is the driver of `MACE' <" + MACE_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" a fast and accurate machine learning interatomic potentials");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" with higher order equivariant message passing.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Example Corp <https://www.vendor.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python and mace.");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        // These notes are shown as plain text only; nothing here checks or enforces them.
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   2) cannot use MPI parallelization, only OpenMP");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for MACE:");
        textArea.appendText(System.lineSeparator());
        // The citations are shown verbatim so they can be copied, and the inner braces are literal
        // characters, not Java syntax.
        textArea.appendText(" @inproceedings{Batatia2022mace,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   title={{MACE}: Higher Order Equivariant Message Passing Neural Networks for Fast and Accurate Force Fields},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   author={Ilyes Batatia and David Peter Kovacs and Gregor N. C. Simm and Christoph Ortner and Gabor Csanyi},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   booktitle={Advances in Neural Information Processing Systems},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   editor={Alice H. Oh and Alekh Agarwal and Danielle Belgrave and Kyunghyun Cho},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   year={2022},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   url={https://openreview.net/forum?id=YPpSngE-ZU}");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" }");
        textArea.appendText(System.lineSeparator());

        // No blank line separates this entry from the one above it, unlike the section breaks.
        textArea.appendText(" @misc{Batatia2022Design,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   title = {The Design Space of E(3)-Equivariant Atom-Centered Interatomic Potentials},");
        textArea.appendText(System.lineSeparator());
        // The doubled backslashes are Java escapes, so the area shows single backslashes as BibTeX
        // accent commands.
        textArea.appendText("   author = {Batatia, Ilyes and Batzner, Simon and Kov{\\'a}cs, D{\\'a}vid P{\\'e}ter and Musaelian, Albert and Simm, Gregor N. C. and Drautz, Ralf and Ortner, Christoph and Kozinsky, Boris and Cs{\\'a}nyi, G{\\'a}bor},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   year = {2022},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   number = {arXiv:2205.06643},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   eprint = {2205.06643},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   eprinttype = {arxiv},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   doi = {10.48550/arXiv.2205.06643},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   archiveprefix = {arXiv}");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" }");
        textArea.appendText(System.lineSeparator());
    }
}
