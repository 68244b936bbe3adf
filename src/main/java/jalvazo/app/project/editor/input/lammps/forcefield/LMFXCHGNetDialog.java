/*
 * Supplies the CHGNet-specific parts of an information dialog whose layout and showing come from
 * LMFXGNNPDialog. The overrides give a title, a web address, a fixed text-area size, and the text
 * that fills the area. writeToTextArea appends a fixed block of lines that describes the driver,
 * its requirements (metal units, OpenMP instead of MPI) and its citation.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import javafx.scene.control.TextArea;

// dialog for CHGNet
public final class LMFXCHGNetDialog extends LMFXGNNPDialog {

    private static final String URL = "https://github.com/CederGroupHub/chgnet";

    /**
     * The dialog text, one entry per line. The empty entries make blank lines. Each entry is
     * written with the platform line separator added, so the array itself holds no line breaks.
     */
    private static final String[] LINES = {
        "",
        " This is the driver of `CHGNet' <" + URL + ">,",
        " a pretrained universal neural network potential for charge-informed atomistic modelling.",
        " This driver is developed by Example Corp <https://www.vendor.example>.",
        " Before you use this driver, you have to install python and chgnet.",
        "",
        " NOTE:",
        "   1) the units must be metal",
        "   2) cannot use MPI parallelization, only OpenMP",
        "",
        " CITE for CHGNet:",
        " @article{deng_2023_chgnet,",
        "   title={CHGNet as a pretrained universal neural network potential for charge-informed atomistic modelling},",
        "   author={Deng, Bowen and Zhong, Peichen and Jun, KyuJung and Riebesell, Janosh and Han, Kevin and Bartel, Christopher J. and Ceder, Gerbrand},",
        "   journal={Nature Machine Intelligence},",
        "   volume={5},",
        "   pages={1031--1041},",
        "   year={2023},",
        "   doi={10.1038/s42256-023-00716-3}",
        " }",
    };

    protected LMFXCHGNetDialog() {
        super();
    }

    @Override
    protected String getTitle() {
        return "CHGNet";
    }

    @Override
    protected String getURL() {
        return URL;
    }

    @Override
    protected double getTextAreaWidth() {
        // Width and height are fixed at 640 by 180, the same values the other driver dialogs here
        // return.
        return 640.0;
    }

    @Override
    protected double getTextAreaHeight() {
        return 180.0;
    }

    @Override
    protected void writeToTextArea(TextArea textArea) {
        // A null area is skipped rather than failing, so the caller need not check.
        if (textArea == null) {
            return;
        }

        for (String line : LINES) {
            // appendText adds after whatever the area already holds, so writing twice into the
            // same area repeats the whole block.
            textArea.appendText(line + System.lineSeparator());
        }
    }
}
