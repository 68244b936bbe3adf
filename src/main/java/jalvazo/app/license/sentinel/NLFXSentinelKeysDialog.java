/*
 * A modal dialog that lists license keys and returns the one the user picks, with the currently
 * running key as the fallback result. The constructor captures the running key from the license
 * singleton, builds the dialog pane, and then loads the FXML layout with this object as
 * controller, so initialize fills the list before the content is attached. The key can be
 * confirmed by the OK button, by Enter in the list, or by double-clicking a cell. Cancel, Escape,
 * or OK with nothing selected all yield the running key, which may itself be null. Each list row
 * is drawn by a nested cell class that reads the dialog's running key to mark the logged-in entry.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMain;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelFeature;
import jalvazo.com.license.sentinel.SentinelKey;
import jalvazo.com.license.sentinel.SentinelLicense;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The result type is the chosen key, and it is null only when no key is selected and no key is
 * running.
 */
public final class NLFXSentinelKeysDialog extends Dialog<SentinelKey> implements Initializable {

    /**
     * These are the keys to offer, used as given. A null or empty list leaves the view showing its
     * placeholder.
     */
    private List<SentinelKey> sentinelKeys;
    /**
     * This is read once at construction, so later changes to the running key are not reflected. It
     * serves both as the fallback result and as the key marked "(logged-in)" in the list.
     */
    private SentinelKey runningSentinelKey;

    /**
     * The FXML loader injects this field. It stays null if loading fails, which is why every use
     * checks for null.
     */
    @FXML
    private ListView<SentinelKey> sentinelKeyView;

    @FXML
    private Hyperlink accLink;

    public NLFXSentinelKeysDialog(List<SentinelKey> sentinelKeys) {
        super();

        this.sentinelKeys = sentinelKeys;
        SentinelLicense license = License.getInstance().asSentinel();
        // A license that is not key-based makes asSentinel return null, and then there is no
        // running key to fall back on.
        this.runningSentinelKey = license == null ? null : license.getRunningKey();

        final DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Select a Sentinel License Key");
        dialogPane.setHeaderText("Select a Sentinel License Key to login.");

        // The pane is cleared first so that exactly OK and Cancel are offered, whatever the pane
        // held before.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Node node = null;
        try {
            // FXMLLoader.load calls initialize on this Initializable controller before returning,
            // so the list is already populated when the content is set below.
            node = this.createContent();

        } catch (Exception e) {
            // On failure the list view is never injected, so the result converter can only return
            // the running key.
            node = new Label("ERROR: cannot show NLFXSentinelKeysDialog.");
            e.printStackTrace();
        }

        dialogPane.setContent(node);

        // This converter runs for button-driven closes. For example, with keys A and B where B is
        // running, pressing OK with A selected returns A, while pressing Cancel returns B.
        this.setResultConverter((buttonType) -> {
            SentinelKey sentinelKey = null;

            if (buttonType == ButtonType.OK) {
                MultipleSelectionModel<SentinelKey> selectionModel = null;
                selectionModel = this.sentinelKeyView == null ? null : this.sentinelKeyView.getSelectionModel();

                if (selectionModel != null) {
                    sentinelKey = selectionModel.getSelectedItem();
                }
            }

            if (sentinelKey == null) {
                sentinelKey = this.runningSentinelKey;
            }

            return sentinelKey;
        });
    }

    private Node createContent() throws IOException {
        // The layout file is resolved relative to this class's package on the classpath.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXSentinelKeysDialog.fxml"));
        // Setting the controller here makes the loader inject the @FXML fields into this instance
        // and call initialize on it. The FXML file therefore should not name a controller of its
        // own.
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupSentinelKeyView();
        this.setupAccLink();
    }

    private void setupSentinelKeyView() {
        if (this.sentinelKeyView == null) {
            return;
        }

        // The placeholder appears whenever the item list is empty, including when no keys were
        // passed in.
        final Label emptyLabel = new Label("There are no keys.");
        emptyLabel.getStyleClass().add("italic-text");
        this.sentinelKeyView.setPlaceholder(emptyLabel);

        // Each cell holds a reference to this dialog so that a double-click can set the result and
        // close it directly.
        this.sentinelKeyView.setCellFactory((listView) -> new SentinelKeyCell(this));

        // Enter and Escape set the result themselves and then close the dialog, mirroring the
        // converter's OK and Cancel behaviour, including the fallback to the running key.
        this.sentinelKeyView.setOnKeyPressed((event) -> {
            KeyCode code = null;
            if (event != null) {
                code = event.getCode();
            }

            if (code == null) {
                return;
            }

            if (code.equals(KeyCode.ENTER)) {
                MultipleSelectionModel<SentinelKey> selectionModel = this.sentinelKeyView.getSelectionModel();

                if (selectionModel != null) {
                    SentinelKey sentinelKey = selectionModel.getSelectedItem();

                    this.setResult(sentinelKey == null ? this.runningSentinelKey : sentinelKey);
                    this.close();
                }

            } else if (code.equals(KeyCode.ESCAPE)) {
                this.setResult(this.runningSentinelKey);
                this.close();
            }
        });

        // Clearing first prevents duplicate rows if initialize runs more than once.
        this.sentinelKeyView.getItems().clear();

        if (this.sentinelKeys == null || this.sentinelKeys.isEmpty()) {
            return;
        }

        for (SentinelKey sentinelKey : this.sentinelKeys) {
            this.sentinelKeyView.getItems().add(sentinelKey);
        }

        // The membership test uses equals, so an equal key object from the list counts as present.
        // For example, with keys [A, B] and B running, B is scrolled into view and selected.
        if (this.runningSentinelKey != null && this.sentinelKeyView.getItems().contains(this.runningSentinelKey)) {
            this.sentinelKeyView.scrollTo(this.runningSentinelKey);
            MultipleSelectionModel<SentinelKey> selectionModel = this.sentinelKeyView.getSelectionModel();
            if (selectionModel != null) {
                selectionModel.select(this.runningSentinelKey);
            }

        } else {
            // When no running key is in the list, the first row is preselected so that OK returns
            // a real key rather than the fallback. This path runs only for non-empty lists, so
            // index 0 is valid.
            MultipleSelectionModel<SentinelKey> selectionModel = this.sentinelKeyView.getSelectionModel();
            if (selectionModel != null) {
                selectionModel.select(0);
            }
        }
    }

    private void setupAccLink() {
        // The link is optional in the layout. When present, it opens a browser page through the
        // browsings helper.
        if (this.accLink == null) {
            return;
        }

        this.accLink.setOnAction((event) -> {
            NLFXSentinelBrowsings.browseACC();
        });
    }

    /**
     * ListView reuses cells for different items. This cell caches the pane it built for the key it
     * last showed and rebuilds only when the key changes.
     */
    private static class SentinelKeyCell extends ListCell<SentinelKey>  {

        private NLFXSentinelKeysDialog dialog;
        private BorderPane basePane;
        /**
         * This is the key the cached pane was built for. It is also read by the double-click
         * handler and by getVBox.
         */
        private SentinelKey sentinelKey;

        public SentinelKeyCell(final NLFXSentinelKeysDialog dialog) {
            super();

            if (dialog == null) {
                throw new IllegalArgumentException("dialog is null.");
            }

            this.dialog = dialog;
            this.basePane = null;
            this.sentinelKey = null;

            this.setupMouseDoubleClicked();
        }

        private void setupMouseDoubleClicked() {
            this.setOnMouseClicked((event) -> {
                if (event == null) {
                    return;
                }

                // Any click count of two or more on a cell holding a key confirms that key
                // immediately, bypassing the OK button.
                if (event.getClickCount() >= 2 && this.sentinelKey != null) {
                    this.dialog.setResult(this.sentinelKey);
                    this.dialog.close();
                }
            });
        }

        @Override
        protected void updateItem(SentinelKey sentinelKey, boolean empty) {
            super.updateItem(sentinelKey, empty);

            // No text is ever set on the cell, so the row's content comes entirely from the
            // graphic, and an empty row shows nothing.
            if (!empty) {
                this.setGraphic(this.getBasePane(sentinelKey));

            } else {
                this.setGraphic(null);
            }
        }

        private BorderPane getBasePane(SentinelKey sentinelKey) {
            if (sentinelKey == null) {
                return null;
            }

            // The comparison is by reference, so an equal but distinct key object triggers a
            // rebuild. The field is updated before getVBox is called because getVBox reads the
            // field rather than a parameter.
            if (this.basePane == null || this.sentinelKey == null || this.sentinelKey != sentinelKey) {
                this.sentinelKey = sentinelKey;
                this.basePane = new BorderPane(this.getVBox());
            }

            return this.basePane;
        }

        private VBox getVBox() {
            String sentinelKeyId = this.sentinelKey == null ? null : this.sentinelKey.getHaspId();
            // A null or whitespace-only id is shown as "Key ID : unknown".
            if (sentinelKeyId == null || sentinelKeyId.isBlank()) {
                sentinelKeyId = "unknown";
            }

            String name = "Key ID : " + sentinelKeyId;
            if (this.sentinelKey != null && this.sentinelKey.equals(this.dialog.runningSentinelKey)) {
                name += " (logged-in)";
            }

            Label nameLabel = null;
            if (name != null && !name.isEmpty()) {
                nameLabel = new Label(name);
                nameLabel.getStyleClass().add("list-caption-head");
            }

            String prop = null;
            // Features are listed one per line. Only getBasePane calls this method, and it
            // guarantees the key is non-null here.
            SentinelFeature[] features = this.sentinelKey.getFeatures();
            if (features != null && features.length > 0) {
                for (int i = 0; i < features.length; i++) {
                    SentinelFeature feature = features[i];
                    // Null entries are skipped, but numbering still follows the array index and
                    // the array length. For example, [null, F] produces the single line "Feature2:
                    // F".
                    if (feature == null) {
                        continue;
                    }

                    String featureName = feature.getFeatureName();
                    String loginCount = feature.getLoginCount();
                    String concurrency = feature.getConcurrency();
                    String expDate = feature.getExpDate();

                    if (featureName == null) {
                        featureName = "????";
                    }

                    // The first feature starts from an empty string, so no line separator is
                    // placed before it.
                    if (prop == null) {
                        prop = "";
                    } else {
                        prop += System.lineSeparator();
                    }

                    if (features.length > 1) {
                        prop += "Feature" + (i + 1) + ": " + featureName;
                    } else {
                        prop += "Feature: " + featureName;
                    }

                    // The optional details are collected from non-blank values only and joined
                    // with ", ". For example, loginCount "3", a blank concurrency, and expDate
                    // "a,b" give " (logins: 3, end-date: ab)", because commas are stripped from
                    // the date.
                    String opt = null;

                    if (loginCount != null && !loginCount.isBlank()) {
                        opt = "logins: " + loginCount;
                    }

                    if (concurrency != null && !concurrency.isBlank()) {
                        String concurrencyText = "concurrency: " + concurrency;
                        if (opt != null) {
                            opt += ", " + concurrencyText;
                        } else {
                            opt = concurrencyText;
                        }
                    }

                    if (expDate != null && !expDate.isBlank()) {
                        String expDateText = "end-date: " + expDate.replace(",", "");
                        if (opt != null) {
                            opt += ", " + expDateText;
                        } else {
                            opt = expDateText;
                        }
                    }

                    if (opt != null) {
                        prop += " (" + opt + ")";
                    }
                }
            }

            Label propLabel = null;
            // The feature label is added only when at least one non-null feature produced text.
            // Otherwise the row shows the id line alone.
            if (prop != null && !prop.isEmpty()) {
                propLabel = new Label(prop);
                propLabel.getStyleClass().add("list-caption");
            }

            VBox vbox = new VBox();
            vbox.getChildren().clear();
            if (nameLabel != null) {
                vbox.getChildren().add(nameLabel);
            }
            if (propLabel != null) {
                vbox.getChildren().add(propLabel);
            }

            return vbox;
        }
    }
}
