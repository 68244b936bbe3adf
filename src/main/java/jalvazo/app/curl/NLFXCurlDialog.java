/*
 * Settings dialog for the curl executable and its extra command-line options, stored under the
 * keys that SentinelActivator reads when it activates a licence over the network. The command
 * field shows "curl" when nothing is stored yet.
 */
package jalvazo.app.curl;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.license.sentinel.SentinelActivator;

import javafx.scene.control.TextField;

/**
 * Edits the curl command, and its extra options, with which the licence activation reaches the
 * vendor's licence server.
 */
public final class NLFXCurlDialog extends FXSettingDialog {

    private static final String DEFAULT_COMMAND = "curl";

    private final TextField commandField;
    private final TextField optionsField;

    public NLFXCurlDialog(NLFXMainController mainController) {
        super(mainController, "Setting of curl", "Set the curl command, which activates licenses through the network.");

        // Prefilled with "curl" when no command has been stored.
        this.commandField = this.addTextField("Command",
                Environments.getProp().getProperty(SentinelActivator.PROP_CURL_COMMAND, DEFAULT_COMMAND));
        this.optionsField = this.addTextField("Options",
                Environments.getProp().getProperty(SentinelActivator.PROP_CURL_OPTIONS));
        // The prompt shows the expected format: options separated by blanks, such as a --proxy
        // option followed by its address.
        this.optionsField.setPromptText("separated by blanks, e.g. --proxy http://host:8080");
    }

    /**
     * On OK stores the command (an empty one returns to "curl") and the options.
     */
    @Override
    protected void setProperties() {
        storeText(SentinelActivator.PROP_CURL_COMMAND, this.commandField);
        storeText(SentinelActivator.PROP_CURL_OPTIONS, this.optionsField);
    }
}
