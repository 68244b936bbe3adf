/*
 * Shows a modal dialog that asks for a product key and, when OK is pressed, runs the three
 * Sentinel activation steps in order. The constructor builds the pane and loads the FXML layout
 * with this object as its controller, so the loader injects the @FXML fields and calls initialize,
 * which wires the key field and the two settings buttons. showAndActivateSentinelLicense blocks in
 * showAndWait, then reads the trimmed key and calls createC2V, createV2CP and applyV2CP, stopping
 * at the first failure. If the layout cannot be loaded, an error label takes the place of the
 * content and the dialog still opens.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.curl.NLFXCurlDialog;
import jalvazo.app.proxy.NLFXProxyDialog;
import jalvazo.com.license.sentinel.SentinelActivator;
import jalvazo.com.svg.SVGLibrary;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class NLFXSentinelActivatorDialog extends Dialog<ButtonType> implements Initializable {

    /**
     * Inline CSS put on the key field while its trimmed text is null or empty, and removed again
     * once it holds a key.
     */
    public static final String ERROR_STYLE = "-fx-base: red";

    private static final double GRAPHIC_SIZE = 20.0;

    private static final String GRAPHIC_CLASS = "piclight-button";

    @FXML
    private TextField pkidField;

    @FXML
    private Button proxyButton;

    @FXML
    private Button curlButton;

    /**
     * Kept only so the curl button can hand it to the dialog it opens; the constructor rejects
     * null, so it is never null here.
     */
    private NLFXMainController mainController;

    public NLFXSentinelActivatorDialog(NLFXMainController mainController) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;

        DialogPane dialogPane = getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Activate Sentinel License");

        dialogPane.setHeaderText("Enter \"Product Key\", which your Entitlement of Sentinel License has.");

        // The button types are cleared first so that only OK and CANCEL appear.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // A failure while loading the layout is printed and replaced by a label, so construction
        // itself never fails for that reason.
        Node node = null;
        try {
            node = this.createContent();
        } catch (Exception e) {
            node = new Label("ERROR: cannot show NLFXSentinelActivatorDialog.");
            e.printStackTrace();
        }
        dialogPane.setContent(node);

        // Passes the pressed button through unchanged, which lets showAndActivateSentinelLicense
        // compare the result with ButtonType.OK.
        this.setResultConverter(buttonType -> {
            return buttonType;
        });
    }

    /**
     * Resolves "NLFXSentinelActivatorDialog.fxml" relative to this class's package. The controller
     * must be set before load() so that the fields are injected and initialize is called on this
     * instance.
     */
    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource(NLFXSentinelActivatorDialog.class.getSimpleName() + ".fxml"));
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    /**
     * Called by the FXMLLoader during load(). Each setup step returns early when its field was not
     * injected, so a layout without that element still loads.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupPkidField();
        this.setupProxyButton();
        this.setupCurlButton();
    }

    private void setupPkidField() {
        if (this.pkidField == null) {
            return;
        }

        // The listener is registered before the reset below, so the reset goes through the same
        // red/normal styling rule as typing does.
        this.pkidField.textProperty().addListener(observable -> {
            String pkid = this.getPkid();
            if (pkid == null || pkid.isEmpty()) {
                this.pkidField.setStyle(ERROR_STYLE);
            } else {
                this.pkidField.setStyle(null);
            }
        });
        this.pkidField.setText(null);

        // Defers the focus request until queued UI work has run, after the dialog has been built.
        Platform.runLater(() -> this.pkidField.requestFocus());
    }

    /**
     * Returns the text with surrounding blanks removed, or null: "  AB12 " gives "AB12", and "   "
     * gives "", which both the listener and activation treat as empty.
     */
    private String getPkid() {
        if (this.pkidField == null) {
            return null;
        }

        String text = this.pkidField.getText();

        return text == null ? null : text.trim();
    }

    private void setupProxyButton() {
        if (this.proxyButton == null) {
            return;
        }

        // The text is cleared so only the gear graphic shows; both buttons use the same graphic,
        // size and style class.
        this.proxyButton.setText("");

        this.proxyButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, GRAPHIC_SIZE, null, GRAPHIC_CLASS));

        this.proxyButton.setOnAction(event -> {
            NLFXProxyDialog dialog = new NLFXProxyDialog();
            dialog.showAndSetProperties();
        });
    }

    private void setupCurlButton() {
        if (this.curlButton == null) {
            return;
        }

        this.curlButton.setText("");

        this.curlButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, GRAPHIC_SIZE, null, GRAPHIC_CLASS));

        this.curlButton.setOnAction(event -> {
            NLFXCurlDialog dialog = new NLFXCurlDialog(this.mainController);
            dialog.showAndSetProperties();
        });
    }

    /**
     * Returns false without any message on Cancel, on an empty result or on an empty key. Returns
     * true only when all three activation calls return true.
     */
    public boolean showAndActivateSentinelLicense() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return false;
        }

        if (optButtonType.get() != ButtonType.OK) {
            return false;
        }

        String pkid = this.getPkid();
        if (pkid == null || pkid.isEmpty()) {
            return false;
        }

        // && short-circuits, so a false step skips the rest: if createC2V returns true and
        // createV2CP returns false, applyV2CP is never called and the result is false.
        boolean succeeded = true;
        succeeded = succeeded && SentinelActivator.getInstance().createC2V(true);
        succeeded = succeeded && SentinelActivator.getInstance().createV2CP(pkid, true);
        succeeded = succeeded && SentinelActivator.getInstance().applyV2CP(true);

        // The confirmation alert appears only on success; this method shows no alert of its own on
        // failure.
        if (succeeded) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Sentinel License has been activated, successfully.");
            alert.showAndWait();
        }

        return succeeded;
    }
}
