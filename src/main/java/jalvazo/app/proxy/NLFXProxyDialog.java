/*
 * A settings dialog with three text fields, prefilled from the stored properties. On OK,
 * setProperties stores each field and then pushes the stored proxy to the browser driver.
 * applyProxy is static and reads only the stored properties, so the saved proxy can be applied
 * without opening the dialog.
 */
package jalvazo.app.proxy;

import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Edits the proxy of the program's web browser: host and port, or a PAC address, which wins.
 */
public final class NLFXProxyDialog extends FXSettingDialog {

    /**
     * Property keys shared by the dialog fields and by applyProxy.
     */
    private static final String PROP_HOST = "proxy_host";
    private static final String PROP_PORT = "proxy_port";
    private static final String PROP_PAC = "proxy_pac";

    private final TextField hostField;
    private final TextField portField;
    private final TextField pacField;

    public NLFXProxyDialog() {
        // No main controller is needed, so null is passed.
        super(null, "Proxy", "Set the proxy of web pages (leave empty for a direct connection).");

        this.hostField = this.addTextField("Host", Environments.getProp().getProperty(PROP_HOST));
        this.portField = this.addTextField("Port", Environments.getProp().getProperty(PROP_PORT));
        // the port takes digits only
        this.portField.setTextFormatter(new TextFormatter<String>(change -> {
            // Allows 0 to 5 digits, so an empty field is accepted, and so are values above 65535
            // such as 99999. Returning null drops the edit; for example, typing "a" after "80"
            // would make "80a" and is rejected.
            return change.getControlNewText().matches("\\d{0,5}") ? change : null;
        }));
        this.pacField = this.addTextField("PAC address", Environments.getProp().getProperty(PROP_PAC));
        this.pacField.setPromptText("http://.../proxy.pac");
    }

    /**
     * Hands the stored proxy to the browser engine.
     */
    public static void applyProxy() {
        // All three values are read at call time, so each call reflects the latest stored
        // settings.
        JxBrowserDriver.setProxy(Environments.getProp().getProperty(PROP_HOST),
                Environments.getProp().getProperty(PROP_PORT), Environments.getProp().getProperty(PROP_PAC));
    }

    /**
     * On OK stores the fields (an empty one removes its setting) and applies the proxy.
     */
    @Override
    protected void setProperties() {
        // Stored first so that applyProxy, which reads the stored properties, sees the new values.
        storeText(PROP_HOST, this.hostField);
        storeText(PROP_PORT, this.portField);
        storeText(PROP_PAC, this.pacField);
        applyProxy();
    }
}
