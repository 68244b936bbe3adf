/*
 * Settings dialog with three text fields for the autopilot's service address, model name and
 * access key. Each field is filled from the stored property with the same key and written back to
 * that key in setProperties.
 */
package jalvazo.app.autopilot.ui.settingdialog;

import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;

import javafx.scene.control.TextField;

/**
 * The language-model service the autopilot talks to: its address, model name and access key.
 */
public class NLFXAutopilotSettingDialog extends FXSettingDialog {

    private static final String PROP_URL = "autopilot.url";

    private static final String PROP_MODEL = "autopilot.model";

    private static final String PROP_KEY = "autopilot.key";

    private final TextField urlField;

    private final TextField modelField;

    private final TextField keyField;

    public NLFXAutopilotSettingDialog() {
        super(null, "Setting of Autopilot", "Set the language-model service of the autopilot.");

        // A key with no stored value gives no default, so the field starts with whatever
        // getProperty returns for a missing key.
        this.urlField = this.addTextField("Address (URL)", Environments.getProp().getProperty(PROP_URL));
        this.modelField = this.addTextField("Model", Environments.getProp().getProperty(PROP_MODEL));
        this.keyField = this.addTextField("Access key", Environments.getProp().getProperty(PROP_KEY));
    }

    @Override
    protected void setProperties() {
        // All three keys are written, in the same order as the fields.
        storeText(PROP_URL, this.urlField);
        storeText(PROP_MODEL, this.modelField);
        storeText(PROP_KEY, this.keyField);
    }
}
