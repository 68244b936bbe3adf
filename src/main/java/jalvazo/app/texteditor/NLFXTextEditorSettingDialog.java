/*
 * Lets the user set the text editor's font family and size. The fields are prefilled from the
 * properties texteditor.font.family and texteditor.font.size, with Monospaced and 13 passed as
 * defaults.
 */
package jalvazo.app.texteditor;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;

import javafx.scene.control.TextField;

/**
 * The font family and size of the text editor.
 */
public class NLFXTextEditorSettingDialog extends FXSettingDialog {

    private static final String PROP_FONT_FAMILY = "texteditor.font.family";

    private static final String PROP_FONT_SIZE = "texteditor.font.size";

    private static final String DEFAULT_FONT_FAMILY = "Monospaced";

    private static final int DEFAULT_FONT_SIZE = 13;

    private final TextField familyField;

    private final TextField sizeField;

    public NLFXTextEditorSettingDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Text Editor", "Set the font of the text editor.");

        this.familyField = this.addTextField("Font family",
                Environments.getProp().getProperty(PROP_FONT_FAMILY, DEFAULT_FONT_FAMILY));
        this.sizeField = this.addTextField("Font size",
                Integer.toString(Environments.getProp().getIntProperty(PROP_FONT_SIZE, DEFAULT_FONT_SIZE)));
    }

    @Override
    protected void setProperties() {
        // The family is saved through storeText and the size through storeInt, under the same keys
        // the fields were read from.
        storeText(PROP_FONT_FAMILY, this.familyField);
        storeInt(PROP_FONT_SIZE, this.sizeField);
    }
}
