/*
 * Shows a modal license-registration guidance dialog and carries out the user's choice. The
 * constructor loads the form from an FXML file with this object as controller, so the injected
 * fields are filled and initialize runs before loading returns. initialize writes a description
 * and presets the options, depending on whether the current license uses Sentinel and on whether
 * the host is macOS. showGuidanceAndRestartSystem must be called afterwards: it shows the dialog,
 * applies each selected choice in a fixed order (mode switch, automatic activation, C2V creation,
 * V2CP application) and asks the main controller to restart only when one of them requires it.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.license.sentinel.NLFXSentinelActivatorDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelActivator;
import jalvazo.com.license.sentinel.SentinelMode;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

public final class NLFXLicenseGuidance extends Dialog<ButtonType> implements Initializable {

    /**
     * Custom button; showGuidanceAndRestartSystem compares against this exact instance by
     * identity.
     */
    private static final ButtonType BUTTON_TYPE_MAIL =
        new ButtonType("Mail", ButtonBar.ButtonData.YES);

    /**
     * Each FXML-injected control may be null if the form does not define it, so every method
     * checks for null and skips a missing control.
     */
    @FXML
    private VBox baseVBox;

    @FXML
    private TextArea descriptionArea;

    @FXML
    private CheckBox sentinelCheck;

    @FXML
    private RadioButton flexnetRadio;

    @FXML
    private RadioButton autoRadio;

    @FXML
    private RadioButton c2vRadio;

    @FXML
    private RadioButton v2cpRadio;

    /**
     * Required; it owns the automatic activation dialog and performs the restart.
     */
    private NLFXMainController mainController;

    /**
     * Rejects a null controller up front. A failure to build the content still leaves a usable
     * dialog showing an error label.
     */
    public NLFXLicenseGuidance(NLFXMainController mainController) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);

        String title = "License Registration Guidance";
        this.setTitle(title);

        dialogPane.setHeaderText(title);

        // Cleared first so the dialog has exactly OK, Mail and Cancel, in that order.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, BUTTON_TYPE_MAIL, ButtonType.CANCEL);

        Node node = null;
        try {
            node = this.createContent();
        } catch (Exception e) {
            node = new Label("ERROR: cannot show NLFXLicenseGuidance.");
            e.printStackTrace();
        }

        dialogPane.setContent(node);

        // Returns the pressed button unchanged, which lets the identity checks in
        // showGuidanceAndRestartSystem work.
        this.setResultConverter(buttonType -> buttonType);
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXLicenseGuidance.fxml"));
        fxmlLoader.setController(this);

        return fxmlLoader.load();
    }

    /**
     * Key handlers and label rewriting apply in every mode; the option presets then depend on
     * whether Sentinel is already in use.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupDescriptionArea();
        this.setupActionSelectionItems();

        if (License.getInstance().withSentinel()) {
            this.setupActionSelectionForSentinel();
        } else {
            this.setupActionSelectionForFlexNet();
        }
    }

    private void setupDescriptionArea() {
        if (this.descriptionArea == null) {
            return;
        }

        // The message starts with a blank line, and paragraphs are separated by blank lines; both
        // count toward the row total below.
        String message = "";

        message += System.lineSeparator();
        message += "If you do not have the Entitlement of Sentinel License,";
        message += System.lineSeparator();
        message += "please request trial or paid one to <" + Environments.getAdvanceSoft().getOfficialMail() + ">.";
        message += System.lineSeparator();
        message += System.lineSeparator();

        message += "If you have the Entitlement and want to activate the license automatically,";
        message += System.lineSeparator();
        message += "please check \"Activate your license ...\" .";
        message += System.lineSeparator();
        message += System.lineSeparator();

        message += "If you have the Entitlement and want to activate the license manually,";
        message += System.lineSeparator();
        message += "please check \"Create C2V file ...\" or Apply V2CP file ...\" .";
        message += System.lineSeparator();
        message += System.lineSeparator();

        // The closing paragraph differs by mode: with Sentinel it offers falling back to the older
        // mode, otherwise it offers switching to Sentinel. On macOS the word FlexNet is avoided.
        if (License.getInstance().withSentinel()) {
            if (!Environments.isMac()) {
                message += "If you want to use the conventional FlexNet licensing mode temporarily,";
            } else {
                message += "If you want to use the conventional licensing mode temporarily,";
            }
            message += System.lineSeparator();

            if (!Environments.isMac()) {
                message += "please check \"Use FlexNet licensing mode temporarily [deprecated]\".";
            } else {
                message += "please check \"Use the conventional licensing mode temporarily [deprecated]\".";
            }
        } else {
            if (License.getInstance().withFlexNet()) {
                message += "If you want to change the licensing mode from FlexNet to Sentinel,";
            } else {
                message += "If you want to change the licensing mode to Sentinel,";
            }
            message += System.lineSeparator();
            message += "please check \"Use Sentinel licensing mode [recommended]\".";
        }

        this.descriptionArea.setText(message);
        // Sizes the text area to the message so it shows without scrolling.
        this.descriptionArea.setPrefRowCount(this.countRow(message));
    }

    // Number of lines in the string, plus two rows of margin
    private int countRow(String string) {
        String separator = System.lineSeparator();

        int row = 0;
        // The first pass always runs because row is 0, which counts the first line; each separator
        // found afterwards adds one. For "a", separator, "b": row becomes 1, the separator is
        // found and row becomes 2, the next search returns -1, and 4 is returned. An empty string
        // gives 3.
        for (int indexSep = -1; row == 0 || indexSep != -1; indexSep = string.indexOf(separator, indexSep + 1)) {
            row++;
        }

        return row + 2;
    }

    /**
     * autoRadio keeps its FXML label; the other radios have placeholders or the FlexNet name
     * rewritten.
     */
    private void setupActionSelectionItems() {
        if (this.sentinelCheck != null) {
            this.setupCheckAction(this.sentinelCheck);
        }

        if (this.flexnetRadio != null) {
            this.modifyLabel(this.flexnetRadio);
            this.setupRadioAction(this.flexnetRadio);
        }

        if (this.autoRadio != null) {
            this.setupRadioAction(this.autoRadio);
        }

        if (this.c2vRadio != null) {
            this.modifyLabel(this.c2vRadio);
            this.setupRadioAction(this.c2vRadio);
        }

        if (this.v2cpRadio != null) {
            this.modifyLabel(this.v2cpRadio);
            this.setupRadioAction(this.v2cpRadio);
        }
    }

    /**
     * On macOS "FlexNet" becomes "the conventional". The _c2v_ and _v2cp_ placeholders are
     * replaced by the activator's file names. Null or blank text is left untouched.
     */
    private void modifyLabel(Labeled labeled) {
        if (labeled == null) {
            return;
        }

        String text = labeled.getText();
        if (text == null || text.isBlank()) {
            return;
        }

        if (Environments.isMac()) {
            text = text.replace("FlexNet", "the conventional");
        }

        text = text.replace("_c2v_", SentinelActivator.getInstance().getC2VFileName());
        text = text.replace("_v2cp_", SentinelActivator.getInstance().getV2CPFileName());

        labeled.setText(text);
    }

    private void setupCheckAction(CheckBox check) {
        if (check == null) {
            return;
        }

        // Enter toggles the check box like Space. Consuming the event stops the key press from
        // being handled further up.
        check.setOnKeyPressed(event -> {
            if (event != null && event.getCode() == KeyCode.ENTER) {
                check.setSelected(!check.isSelected());
                event.consume();
            }
        });
    }

    private void setupRadioAction(RadioButton radio) {
        if (radio == null) {
            return;
        }

        // Enter on a radio accepts the dialog at once. The result is set before close so that
        // showAndWait yields OK.
        radio.setOnKeyPressed(event -> {
            if (event != null && event.getCode() == KeyCode.ENTER) {
                this.setResult(ButtonType.OK);
                this.close();
            }
        });
    }

    /**
     * Sentinel is already active, so the check box that would turn it on is removed from the
     * layout. Automatic activation is preselected.
     */
    private void setupActionSelectionForSentinel() {
        if (this.sentinelCheck != null && this.baseVBox != null) {
            this.baseVBox.getChildren().remove(this.sentinelCheck);
        }

        if (this.flexnetRadio != null) {
            this.flexnetRadio.setSelected(false);
        }

        if (this.autoRadio != null) {
            this.autoRadio.setSelected(true);
        }

        if (this.c2vRadio != null) {
            this.c2vRadio.setSelected(false);
        }

        if (this.v2cpRadio != null) {
            this.v2cpRadio.setSelected(false);
        }
    }

    /**
     * The FlexNet fallback radio is removed because that mode is already in effect.
     */
    private void setupActionSelectionForFlexNet() {
        if (this.flexnetRadio != null && this.baseVBox != null) {
            this.baseVBox.getChildren().remove(this.flexnetRadio);
        }

        if (this.sentinelCheck != null) {
            // While the Sentinel check box is unchecked, the three activation radios are disabled,
            // and isRadioSelected then ignores them.
            this.sentinelCheck.selectedProperty().addListener(observable -> {
                boolean disable = !this.sentinelCheck.isSelected();
                if (this.autoRadio != null) {
                    this.autoRadio.setDisable(disable);
                }
                if (this.c2vRadio != null) {
                    this.c2vRadio.setDisable(disable);
                }
                if (this.v2cpRadio != null) {
                    this.v2cpRadio.setDisable(disable);
                }
            });

            // The listener is registered before this call so that the selection can update the
            // radios. It reacts only if the value actually changes.
            this.sentinelCheck.setSelected(true);
        }

        if (this.autoRadio != null) {
            this.autoRadio.setSelected(true);
        }

        if (this.c2vRadio != null) {
            this.c2vRadio.setSelected(false);
        }

        if (this.v2cpRadio != null) {
            this.v2cpRadio.setSelected(false);
        }
    }

    /**
     * Returns the result of restartSystem when a restart is needed; Cancel, Mail, closing the
     * dialog, or choices needing no restart all return false.
     */
    public boolean showGuidanceAndRestartSystem() {
        Optional<ButtonType> result = this.showAndWait();
        // An empty Optional means the dialog closed without a result.
        if (result == null || !result.isPresent()) {
            return false;
        }

        ButtonType buttonType = result.get();
        // Mail sends the license mail and skips every other action, even if options were selected.
        if (buttonType == BUTTON_TYPE_MAIL) {
            NLFXLicenseMailer mailer = new NLFXLicenseMailer();
            mailer.sendMail();

            return false;
        } else if (buttonType != ButtonType.OK) {
            return false;
        }

        boolean shallRestart = false;

        // Only the stored mode is switched here; it takes effect through the restart below.
        if (this.sentinelCheck != null && this.sentinelCheck.isSelected()) {
            License.setSentinelMode(SentinelMode.ON);
            shallRestart = true;
        }

        if (this.isRadioSelected(this.flexnetRadio)) {
            License.setSentinelMode(SentinelMode.OFF);
            shallRestart = true;
        }

        // Opens a second dialog; a restart is requested only if activation reports success.
        if (this.isRadioSelected(this.autoRadio)) {
            NLFXSentinelActivatorDialog dialog = new NLFXSentinelActivatorDialog(this.mainController);
            boolean succeeded = dialog.showAndActivateSentinelLicense();

            if (succeeded) {
                shallRestart = true;
            }
        }

        // Creating a C2V file never requires a restart by itself.
        if (this.isRadioSelected(this.c2vRadio)) {
            SentinelActivator.getInstance().createC2V();
        }

        if (this.isRadioSelected(this.v2cpRadio)) {
            boolean succeeded = SentinelActivator.getInstance().applyV2CP();

            if (succeeded) {
                shallRestart = true;
            }
        }

        if (shallRestart) {
            return this.mainController.restartSystem();
        } else {
            return false;
        }
    }

    /**
     * A radio counts only if it is enabled: isDisable checks its own flag, isDisabled also covers
     * a disabled parent.
     */
    private boolean isRadioSelected(RadioButton radio) {
        if (radio == null) {
            return false;
        }

        if (radio.isDisable() || radio.isDisabled()) {
            return false;
        }

        return radio.isSelected();
    }
}
