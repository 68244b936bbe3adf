/*
 * Keeps one potential-file button and the Tersoff-family pair_style and pair_coeff commands in
 * step. updateTextOfTersoffButton shows the file from pair_coeff when the style belongs to the
 * tersoff family; it runs at setup and whenever the input reports its commands refreshed.
 * modifyPairStyle derives the pair style from whatever follows the Tersoff base name in the chosen
 * file name, then writes both commands.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import javafx.scene.control.Button;
import javafx.stage.FileChooser;

/**
 * Tersoff: the potential file, written as "pair_coeff * * file elements" with the pair style its
 * name gives (X.tersoff: tersoff, .tersoff.mod: tersoff/mod, .tersoff.modc: tersoff/mod/c,
 * .tersoff.zbl: tersoff/zbl).
 */
public final class TersoffSetupper extends ForceFieldSetupper {

    private Button tersoffButton;

    protected TersoffSetupper(NLFXMainController mainController, LMInput input, Button tersoffButton) {
        super(mainController, input);

        this.tersoffButton = tersoffButton;

        // With a null input no listener is registered, so the button is set only from setup.
        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> this.updateTextOfTersoffButton());
        }
    }

    @Override
    protected void setup() {
        this.setupFileButton(this.tersoffButton, this::selectPotFileTersoff);
        this.updateTextOfTersoffButton();
    }

    private void updateTextOfTersoffButton() {
        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String style = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        LMCommand cmdPairCoeff = this.input == null ? null : this.input.getCommand("pair_coeff");
        String[] values = cmdPairCoeff == null ? new String[0] : cmdPairCoeff.getValues();

        // Accepts "tersoff" and any "tersoff/..." variant. For any other style null is passed, so
        // a file left over from an unrelated pair_coeff is not shown.
        boolean isTersoff = style != null && ("tersoff".equals(style) || style.startsWith("tersoff/"));
        this.updateFileButton(this.tersoffButton, isTersoff && values.length > 2 ? values[2] : null);
    }

    private void selectPotFileTersoff() {
        this.selectPotentialFile(this.tersoffButton, "Select potential file of Tersoff",
                new FileChooser.ExtensionFilter("Tersoff", "*" + ForceFieldUtil.getTersoffFileName() + "*"),
                (dir, name) -> ForceFieldUtil.isTersoffFamilyFileName(name), null);
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null) {
            return;
        }

        // Both commands are removed before the file check, so with no file chosen the input ends
        // with no Tersoff commands.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.tersoffButton.getText();
        if (name == null || POTFILE_INIT_TEXT.equals(name)) {
            return;
        }

        String base = ForceFieldUtil.getTersoffFileName();
        // The suffix is the text after the last occurrence of the base name. For a name made of
        // "X", the base, and ".mod", the suffix is ".mod", which selects tersoff/mod.
        String suffix = name.substring(name.lastIndexOf(base) + base.length());
        // Matching is exact, so an empty suffix or extra text such as ".mod.bak" falls to plain
        // tersoff.
        String style = switch (suffix) {
            case ".mod" -> "tersoff/mod";
            case ".modc" -> "tersoff/mod/c";
            case ".zbl" -> "tersoff/zbl";
            default -> "tersoff";
        };

        this.input.addCommand("pair_style " + style);
        this.input.addCommand("pair_coeff * * " + name + this.mapElements());
    }
}
