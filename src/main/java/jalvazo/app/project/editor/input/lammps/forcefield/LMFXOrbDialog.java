/*
 * Fills the shared information dialog for one potential with constant data: its title, project
 * address, a 630 by 165 text area, and a body of install notes, two usage notes and one BibTeX
 * citation. Every hook returns a static constant, so the values are the same whenever the base
 * constructor calls them.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

// dialog for Orb
public final class LMFXOrbDialog extends LMFXGNNPDialog {

    /**
     * Acts as the Browse target and also appears in the body's first line.
     */
    private static final String ORB_URL = "https://github.com/orbital-materials/orb-models";

    /**
     * Preferred width in pixels. With wrapping off, lines longer than this, such as the author
     * list, scroll horizontally.
     */
    private static final double TEXTAREA_WIDTH = 630.0;

    private static final double TEXTAREA_HEIGHT = 165.0;

    /**
     * The constructor is protected on a final class, so only this package can create the dialog;
     * it is shown through the inherited showAndBrowse.
     */
    protected LMFXOrbDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "Orb";
    }

    @Override
    protected String getURL() {
        return ORB_URL;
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
        // createAlert hands in a fresh TextArea, so this guard only matters if the method is
        // called from elsewhere.
        if (textArea == null) {
            return;
        }

        // A separator opens every section, producing a blank first line and blank lines before
        // NOTE and CITE.
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This is the driver of `ORB' <" + ORB_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" a family of universal interatomic potentials for atomistic modelling of materials.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Example Corp <https://www.vendor.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python and orb-models.");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   2) cannot use MPI parallelization, only OpenMP");
        textArea.appendText(System.lineSeparator());

        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for ORB:");
        textArea.appendText(System.lineSeparator());
        // The citation is printed as literal BibTeX for copying; the braces are text, not Java
        // syntax.
        textArea.appendText(" @misc{neumann2024orbfastscalableneural,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       title={Orb: A Fast, Scalable Neural Network Potential},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       author={Mark Neumann and James Gin and Benjamin Rhodes and Steven Bennett and Zhiyi Li and Hitarth Choubisa and Arthur Hussey and Jonathan Godwin},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       year={2024},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       eprint={2410.22570},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       archivePrefix={arXiv},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       primaryClass={cond-mat.mtrl-sci},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("       url={https://arxiv.org/abs/2410.22570},");
        textArea.appendText(System.lineSeparator());
        // This entry's closing brace follows a field that ends in a comma, and the text is printed
        // exactly as written.
        textArea.appendText(" }");
        textArea.appendText(System.lineSeparator());
    }
}
