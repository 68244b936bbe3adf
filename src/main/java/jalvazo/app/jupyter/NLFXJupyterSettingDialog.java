/*
 * Settings dialog for the command that starts Jupyter (default "jupyter lab") and its port
 * (default 8888). NLFXTopMenu.showJupyter reads the same public keys and defaults when it starts
 * the server.
 */
package jalvazo.app.jupyter;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;

import javafx.scene.control.TextField;

/**
 * The command that starts Jupyter and the port of its page, used by the JUPYTER tool-bar button.
 */
public class NLFXJupyterSettingDialog extends FXSettingDialog {

    public static final String PROP_COMMAND = "jupyter.command";

    public static final String PROP_PORT = "jupyter.port";

    public static final String DEFAULT_COMMAND = "jupyter lab";

    public static final int DEFAULT_PORT = 8888;

    private final TextField commandField;

    private final TextField portField;

    public NLFXJupyterSettingDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Jupyter", "Set the command and the port of Jupyter.");

        this.commandField = this.addTextField("Command", Environments.getProp().getProperty(PROP_COMMAND, DEFAULT_COMMAND));
        // The port is shown as text, with 8888 filled in when none is stored.
        this.portField = this.addTextField("Port",
                Integer.toString(Environments.getProp().getIntProperty(PROP_PORT, DEFAULT_PORT)));
    }

    @Override
    protected void setProperties() {
        storeText(PROP_COMMAND, this.commandField);
        storeInt(PROP_PORT, this.portField);
    }
}
