package jalvazo.app.proxy;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;

/**
 * Edits the proxy of the program's web browser: host and port, or a PAC address, which wins.
 */
public final class NLFXProxyDialog extends Dialog<ButtonType> {

    private static final String PROP_HOST = "proxy_host";
    private static final String PROP_PORT = "proxy_port";
    private static final String PROP_PAC = "proxy_pac";

    private static final double FIELD_WIDTH = 320.0;

    private TextField hostField;
    private TextField portField;
    private TextField pacField;

    public NLFXProxyDialog() {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Proxy");
        dialogPane.setHeaderText("Set the proxy of web pages (leave empty for a direct connection).");

        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        this.hostField = new TextField(Environments.getProp().getProperty(PROP_HOST, ""));
        this.hostField.setPrefWidth(FIELD_WIDTH);
        this.portField = new TextField(Environments.getProp().getProperty(PROP_PORT, ""));
        // the port takes digits only
        this.portField.setTextFormatter(new TextFormatter<String>(change -> {
            return change.getControlNewText().matches("\\d{0,5}") ? change : null;
        }));
        this.pacField = new TextField(Environments.getProp().getProperty(PROP_PAC, ""));
        this.pacField.setPromptText("http://.../proxy.pac");

        GridPane gridPane = new GridPane();
        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);
        gridPane.addRow(0, new Label("Host"), this.hostField);
        gridPane.addRow(1, new Label("Port"), this.portField);
        gridPane.addRow(2, new Label("PAC address"), this.pacField);
        dialogPane.setContent(gridPane);

        this.setResultConverter(buttonType -> buttonType);
    }

    /**
     * Hands the stored proxy to the browser engine.
     */
    public static void applyProxy() {
        JxBrowserDriver.setProxy(Environments.getProp().getProperty(PROP_HOST),
                Environments.getProp().getProperty(PROP_PORT), Environments.getProp().getProperty(PROP_PAC));
    }

    /**
     * On OK stores the fields (an empty one removes its setting) and applies the proxy.
     */
    public boolean showAndSetProperties() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent() || optButtonType.get() != ButtonType.OK) {
            return false;
        }

        this.store(PROP_HOST, this.hostField);
        this.store(PROP_PORT, this.portField);
        this.store(PROP_PAC, this.pacField);
        applyProxy();
        return true;
    }

    private void store(String key, TextField field) {
        String value = field.getText() == null ? "" : field.getText().trim();
        Environments.getProp().setProperty(key, value.isEmpty() ? null : value);
    }
}
