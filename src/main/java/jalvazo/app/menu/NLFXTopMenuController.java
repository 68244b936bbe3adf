/*
 * Wires the application's top menu: it gives the root menu an arrow graphic, attaches click
 * handlers to the FXML-injected menu items, and removes items that do not apply to the current
 * licence mode, locale, platform or Exabyte activation. initialize runs setupTopMenu and then
 * setupMenuItems, and the group setup methods skip any menu item whose field is null, so an FXML
 * that omits an item simply leaves it out. Most handlers do one of three things: open a web page
 * through the main controller, build a fresh settings or path dialog, or hand a directory, title,
 * extension filter and refresh callback to ImportAction for an import or a delete. The licence
 * items share one acceptance check and one warning, and some of them restart the system after a
 * confirmed change. Toolbar check items go to a ToolbarButtons helper that exists only when a tool
 * bar was passed to the constructor, and extractMenusForMac regroups the same menus into top-level
 * menus.
 */
package jalvazo.app.menu;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.about.NLFXAboutDialog;
import jalvazo.app.autopilot.ui.settingdialog.NLFXAutopilotSettingDialog;
import jalvazo.app.curl.NLFXCurlDialog;
import jalvazo.app.exabyte.NLFXExabyteClusterDialog;
import jalvazo.app.javavm.NLFXJavaVMSettingDialog;
import jalvazo.app.jupyter.NLFXJupyterSettingDialog;
import jalvazo.app.lambda.NLFXLambdaDialog;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.license.sentinel.NLFXSentinelActivatorDialog;
import jalvazo.app.license.sentinel.NLFXSentinelBrowsings;
import jalvazo.app.license.sentinel.NLFXSentinelKeyChanger;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.app.proxy.NLFXProxyDialog;
import jalvazo.app.setting.advancephase.APFXPathDialog;
import jalvazo.app.setting.julia.JLFXPathDialog;
import jalvazo.app.setting.lammps.LMFXPathDialog;
import jalvazo.app.setting.neuralmd.NMDFXPathDialog;
import jalvazo.app.setting.python.PyFXPathDialog;
import jalvazo.app.setting.qe.QEFXPathDialog;
import jalvazo.app.ssh.NLFXSSHDialog;
import jalvazo.app.texteditor.NLFXTextEditorSettingDialog;
import jalvazo.app.upgrade.UpgradeChecker;
import jalvazo.app.upgrade.VersionStatus;
import jalvazo.com.env.Environments;
import jalvazo.com.exabyte.Exabyte;
import jalvazo.com.keys.KeyNames;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelActivator;
import jalvazo.com.license.sentinel.SentinelKey;
import jalvazo.com.license.sentinel.SentinelLicense;
import jalvazo.com.license.sentinel.SentinelMode;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;
import jalvazo.input.lammps.gnnp.CHGNetModelType;
import jalvazo.input.lammps.gnnp.FAIRChemModelType;
import jalvazo.input.lammps.gnnp.MACEModelType;
import jalvazo.input.lammps.gnnp.MACEOFFModelType;
import jalvazo.input.lammps.gnnp.MatGLModelType;
import jalvazo.input.lammps.gnnp.MatterSimModelType;
import jalvazo.input.lammps.gnnp.OrbModelType;
import jalvazo.input.lammps.gnnp.SevenNetModelType;
import jalvazo.pseudo.qe.QEPseudoLibrary;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class NLFXTopMenuController extends NLFXAppController {

    /**
     * Style for the root menu itself. Setting -fx-base recolours every colour that the JavaFX
     * default stylesheet derives from it for this control.
     */
    private static final String TOPMENU_STYLE = "-fx-base: lightslategray";

    /**
     * Size passed to SVGLibrary.getGraphic for the arrow. TOPMENU_GRAPHIC_WIDTH is the preferred
     * width of the StackPane around the arrow, and the StackPane centres its child by default, so
     * a 16-unit arrow sits in the middle of a 64-unit-wide pane.
     */
    private static final double TOPMENU_GRAPHIC_SIZE = 16.0;
    private static final double TOPMENU_GRAPHIC_WIDTH = 64.0;
    /**
     * The style classes of the SVG arrow and of the StackPane around it.
     */
    private static final String TOPMENU_ARROW_CLASS = "picblack-button";
    private static final String TOPMENU_PANE_CLASS = "pictured-button";
    /**
     * Rounded background for the pane. A radius given in em follows the font size instead of a
     * fixed pixel count.
     */
    private static final String TOPMENU_GRAPHIC_STYLE = "-fx-background-radius: 1.0em";

    /**
     * Root menu whose text is blanked and replaced by the arrow graphic. extractMenusForMac
     * empties it on the macOS layout.
     */
    @FXML
    private Menu topMenu;

    @FXML
    private MenuItem aboutMItem;

    /**
     * setupLicenseMenuItem removes goSentinelMItem and sentinelMenu from this menu's items,
     * depending on the licence mode.
     */
    @FXML
    private Menu licenseMenu;

    @FXML
    private MenuItem licenseMItem;

    /**
     * Switches the licensing mode and restarts. It is removed from licenseMenu on the Exabyte
     * platform and when withSentinel is already true.
     */
    @FXML
    private MenuItem goSentinelMItem;

    /**
     * Submenu for the Sentinel activation items. It is removed from licenseMenu unless
     * withSentinel is true and the Exabyte platform is not in use.
     */
    @FXML
    private Menu sentinelMenu;

    @FXML
    private MenuItem sentinelAutoMItem;

    @FXML
    private MenuItem sentinelC2vMItem;

    @FXML
    private MenuItem sentinelV2cpMItem;

    @FXML
    private MenuItem sentinelWhereC2vMItem;

    @FXML
    private MenuItem sentinelWhereV2cpMItem;

    @FXML
    private MenuItem sentinelKeyMItem;

    @FXML
    private MenuItem sentinelAccMItem;

    @FXML
    private Menu docMenu;

    /**
     * When the locale is Japanese, this item and docJpMItem are re-added to their parent in
     * reversed order by setupDocMenuItem.
     */
    @FXML
    private MenuItem docEnMItem;

    @FXML
    private MenuItem docJpMItem;

    /**
     * Removed from its parent when AdvancePHASE is not in use. apMItem then gets no handler.
     */
    @FXML
    private Menu apMenu;

    @FXML
    private MenuItem apMItem;

    @FXML
    private MenuItem asMItem;

    @FXML
    private MenuItem nanolaboMItem;

    @FXML
    private MenuItem nanolaboPdfMItem;

    @FXML
    private MenuItem nanolaboChatbotMItem;

    /**
     * Reordered with neuralmdJpMItem in the same way as the document items.
     */
    @FXML
    private MenuItem neuralmdEnMItem;

    @FXML
    private MenuItem neuralmdJpMItem;

    @FXML
    private MenuItem neuralmdPdfMItem;

    @FXML
    private MenuItem neuralmdFfdbMItem;

    @FXML
    private MenuItem qeMItem;

    @FXML
    private MenuItem qePseudoMItem;

    @FXML
    private MenuItem qeManPwMItem;

    @FXML
    private MenuItem qeManPPMItem;

    @FXML
    private MenuItem qeManDosMItem;

    @FXML
    private MenuItem qeManProjMItem;

    @FXML
    private MenuItem qeManBandMItem;

    @FXML
    private MenuItem qeManCPMItem;

    @FXML
    private MenuItem qeManTurboLanMItem;

    @FXML
    private MenuItem qeManTurboEelsMItem;

    @FXML
    private MenuItem qeManTurboSpecMItem;

    @FXML
    private MenuItem qeManPhMItem;

    @FXML
    private MenuItem qeManQ2rMItem;

    @FXML
    private MenuItem qeManDynmatMItem;

    @FXML
    private MenuItem qeManMatdynMItem;

    @FXML
    private MenuItem qeManNebMItem;

    @FXML
    private MenuItem lmMItem;

    @FXML
    private MenuItem lmManMItem;

    @FXML
    private MenuItem tb3MItem;

    @FXML
    private MenuItem tb3ManMItem;

    @FXML
    private MenuItem matlantisMItem;

    @FXML
    private Menu propMenu;

    @FXML
    private MenuItem javavmMItem;

    @FXML
    private MenuItem pythonMItem;

    @FXML
    private MenuItem juliaMItem;

    @FXML
    private MenuItem jupyterMItem;

    @FXML
    private MenuItem textEditorMItem;

    @FXML
    private MenuItem autopilotMItem;

    /**
     * This item and nmdSetMItem are dropped from their parent on macOS instead of receiving a
     * handler.
     */
    @FXML
    private MenuItem apSetMItem;

    @FXML
    private MenuItem nmdSetMItem;

    @FXML
    private MenuItem qeSetMItem;

    @FXML
    private MenuItem lmSetMItem;

    /**
     * Present only on Linux. On other systems it is removed from its parent menu.
     */
    @FXML
    private MenuItem jobMItem;

    /**
     * Removed from its parent when Exabyte is activated.
     */
    @FXML
    private Menu networkMenu;

    @FXML
    private MenuItem sshMItem;

    @FXML
    private MenuItem focusMItem;

    @FXML
    private MenuItem lambdaMItem;

    @FXML
    private MenuItem proxyMItem;

    @FXML
    private MenuItem curlMItem;

    /**
     * Kept only when Exabyte is activated. Otherwise it is removed from its parent menu.
     */
    @FXML
    private MenuItem clusterMItem;

    @FXML
    private Menu importMenu;

    /**
     * Each import item has a matching delete item further down that uses the same directory,
     * filter and callback.
     */
    @FXML
    private MenuItem pseudopotMItem;

    @FXML
    private MenuItem deletePseudoMItem;

    @FXML
    private MenuItem adsorbateMItem;

    @FXML
    private MenuItem deleteAdsMItem;

    /**
     * The MatGL and SevenNet items work on whole directories. The other model items work on files
     * filtered by extension.
     */
    @FXML
    private MenuItem matglModelMItem;

    @FXML
    private MenuItem deleteMatglMItem;

    @FXML
    private MenuItem chgnetModelMItem;

    @FXML
    private MenuItem deleteChgnetMItem;

    @FXML
    private MenuItem maceModelMItem;

    @FXML
    private MenuItem deleteMaceMItem;

    @FXML
    private MenuItem maceOffModelMItem;

    @FXML
    private MenuItem deleteMaceOffMItem;

    @FXML
    private MenuItem orbModelMItem;

    @FXML
    private MenuItem deleteOrbMItem;

    @FXML
    private MenuItem mattersimModelMItem;

    @FXML
    private MenuItem deleteMattersimMItem;

    @FXML
    private MenuItem fairchemModelMItem;

    @FXML
    private MenuItem deleteFairchemMItem;

    @FXML
    private MenuItem sevenNetModelMItem;

    @FXML
    private MenuItem deleteSevenNetMItem;

    /**
     * Check items handed to ToolbarButtons by type. Their selection handling lives in that helper,
     * not in this class.
     */
    @FXML
    private CheckMenuItem showMoleculeMItem;

    @FXML
    private CheckMenuItem showJupyterMItem;

    @FXML
    private CheckMenuItem showChatbotMItem;

    /**
     * Show-all and hide-all get handlers only when a tool bar exists.
     */
    @FXML
    private MenuItem showAllMItem;

    @FXML
    private MenuItem hideAllMItem;

    /**
     * Its label switches between full screen and exit full screen each time the top menu opens or
     * closes.
     */
    @FXML
    private MenuItem fullScrMItem;

    /**
     * Moved into the application menu by extractMenusForMac. Its label is rebuilt with the
     * platform shortcut.
     */
    @FXML
    private MenuItem quitMItem;

    /**
     * Holds a Jupyter settings dialog only while the menu is showing one. A repeated click while
     * it is still showing therefore does not open a second one.
     */
    private NLFXJupyterSettingDialog jupyterSettingDialog = null;
    /**
     * Null when the constructor got no tool bar. The three toolbar methods here each check for
     * null before use.
     */
    private ToolbarButtons toolbarButtons;

    /**
     * The tool bar is optional. Passing null leaves the show-all and hide-all items without
     * handlers, and it makes setToolbarButton and updateToolbarButtons do nothing.
     */
    public NLFXTopMenuController(NLFXMainController mainController, ToolBar toolBar) {
        super(mainController);

        this.toolbarButtons = toolBar == null ? null : new ToolbarButtons(toolBar);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupTopMenu();
        this.setupMenuItems();
    }

    /**
     * Returns the injected root menu, which is null when the FXML has none.
     */
    @Override
    protected Menu getMenu() {
        return this.topMenu;
    }

    /**
     * Builds the macOS menu layout. About, full screen and quit go into a new application menu. It
     * is followed by the license, documents, properties, network and import menus in that order,
     * and any of them that is null is skipped. The returned array always starts with the new
     * application menu, even when none of its three items exist.
     */
    protected Menu[] extractMenusForMac() {
        // Emptying the root menu first takes these items out of it, so the same item objects are
        // not listed under both the old root menu and the new top-level menus.
        if (this.topMenu != null) {
            this.topMenu.getItems().clear();
        }

        List<Menu> menus = new ArrayList<>();

        Menu nanolaboMenu = new Menu("NanoLabo");

        if (this.aboutMItem != null) {
            nanolaboMenu.getItems().add(this.aboutMItem);
        }

        if (this.fullScrMItem != null) {
            nanolaboMenu.getItems().add(this.fullScrMItem);
        }

        if (this.quitMItem != null) {
            nanolaboMenu.getItems().add(this.quitMItem);
        }

        menus.add(nanolaboMenu);

        if (this.licenseMenu != null) {
            menus.add(this.licenseMenu);
        }

        if (this.docMenu != null) {
            menus.add(this.docMenu);
        }

        if (this.propMenu != null) {
            menus.add(this.propMenu);
        }

        if (this.networkMenu != null) {
            menus.add(this.networkMenu);
        }

        if (this.importMenu != null) {
            menus.add(this.importMenu);
        }

        // With all five optional menus present, the array holds six menus. With none of them
        // present, it holds only the new application menu.
        return menus.toArray(new Menu[menus.size()]);
    }

    /**
     * Hides the menu text and shows an arrow instead: the arrow points right while the menu is
     * closed and down while it is open.
     */
    private void setupTopMenu() {
        if (this.topMenu == null) {
            return;
        }

        this.topMenu.setText("");
        this.topMenu.setStyle(TOPMENU_STYLE);
        this.topMenu.setGraphic(this.getTopMenuGraphic(false));

        // Fires on both opening and closing. It builds a new graphic each time from isShowing, so
        // the arrow direction always follows the current state.
        this.topMenu.showingProperty().addListener(o -> {
            this.topMenu.setGraphic(
                this.getTopMenuGraphic(this.topMenu.isShowing()));
        });
    }

    /**
     * Builds a fresh StackPane on every call, with the fixed width, the rounded style and the pane
     * class, and puts a 16-unit arrow in it. If SVGLibrary returns null, the pane is returned
     * empty rather than null, so setGraphic always gets a node.
     */
    private Node getTopMenuGraphic(boolean showing) {
        StackPane stackPane = new StackPane();
        stackPane.setPrefWidth(TOPMENU_GRAPHIC_WIDTH);
        stackPane.setStyle(TOPMENU_GRAPHIC_STYLE);
        stackPane.getStyleClass().add(TOPMENU_PANE_CLASS);

        Node graphic = null;
        if (showing) {
            graphic = SVGLibrary.getGraphic(SVGData.VECTOR_DOWN, TOPMENU_GRAPHIC_SIZE, null, TOPMENU_ARROW_CLASS);
        } else {
            graphic = SVGLibrary.getGraphic(SVGData.VECTOR_RIGHT, TOPMENU_GRAPHIC_SIZE, null, TOPMENU_ARROW_CLASS);
        }

        if (graphic != null) {
            stackPane.getChildren().add(graphic);
        }

        return stackPane;
    }

    /**
     * Called once from initialize. The setups run in groups: licence, then documents and websites,
     * then settings and network, then imports, then deletes, then toolbar, full screen and quit. A
     * second call would add another showing listener and repeat the removals and reorderings.
     */
    private void setupMenuItems() {
        this.setupAboutMenuItem();
        this.setupLicenseMenuItem();

        this.setupDocMenuItem();

        this.setupAdvancePhaseMenuItem();
        this.setupAdvanceSoftMenuItem();
        this.setupAdvanceNanoLaboMenuItem();
        this.setupAdvanceNeuralMDMenuItem();
        this.setupQuantumEspressoMenuItem();
        this.setupLammpsMenuItem();
        this.setupThreeBodyTBMenuItem();
        this.setupMatlantisMenuItem();

        this.setupPropertiesMenuItem();
        this.setupJobMenuItem();
        this.setupNetworkMenu();
        this.setupSshMenuItem();
        this.setupLambdaMenuItem();
        this.setupProxyMenuItem();
        this.setupCurlMenuItem();
        this.setupClusterMenuItem();

        this.setupPseudopotMenuItem();
        this.setupAdsorbateMenuItem();
        this.setupMatglModelMenuItem();
        this.setupChgnetModelMenuItem();
        this.setupMaceModelMenuItem();
        this.setupMaceOffModelMenuItem();
        this.setupOrbModelMenuItem();
        this.setupMattersimModelMenuItem();
        this.setupFairchemModelMenuItem();
        this.setupSevenNetModelMenuItem();

        this.setupDeletePseudoMenuItem();
        this.setupDeleteAdsMenuItem();
        this.setupDeleteMatglMenuItem();
        this.setupDeleteChgnetMenuItem();
        this.setupDeleteMaceMenuItem();
        this.setupDeleteMaceOffMenuItem();
        this.setupDeleteOrbMenuItem();
        this.setupDeleteMattersimMenuItem();
        this.setupDeleteFairchemMenuItem();
        this.setupDeleteSevenNetMenuItem();

        this.setupToolbarButtons();

        this.setupFullScreenMenuItem();
        this.setupQuitMenuItem();
    }

    /**
     * Each click builds a new About dialog and blocks on showAndWait until that dialog closes.
     */
    private void setupAboutMenuItem() {
        if (this.aboutMItem != null) {
            this.aboutMItem.setOnAction(e -> {
                NLFXAboutDialog aboutDialog = new NLFXAboutDialog();
                aboutDialog.showAndWait();
            });
        }
    }

    /**
     * First prunes the license menu by mode, then attaches handlers. On the Exabyte platform, both
     * the switch item and the Sentinel submenu are removed. With Sentinel already in use, only the
     * switch item is removed. In every other case, only the Sentinel submenu is removed.
     */
    private void setupLicenseMenuItem() {
        if (this.licenseMenu != null) {
            if (License.getInstance().onExabytePlatform()) {
                if (this.goSentinelMItem != null) {
                    this.licenseMenu.getItems().remove(this.goSentinelMItem);
                }

                if (this.sentinelMenu != null) {
                    this.licenseMenu.getItems().remove(this.sentinelMenu);
                }

            } else if (License.getInstance().withSentinel()) {
                if (this.goSentinelMItem != null) {
                    this.licenseMenu.getItems().remove(this.goSentinelMItem);
                }

            } else {
                if (this.sentinelMenu != null) {
                    this.licenseMenu.getItems().remove(this.sentinelMenu);
                }
            }
        }

        if (this.licenseMItem != null) {
            // Runs the licence check through the checker instance bound to the main controller. No
            // acceptance check comes first here.
            this.licenseMItem.setOnAction(e -> {
                NLFXLicenseChecker.getInstance(this.mainController).checkLicense();
            });
        }

        // The licence is checked for acceptance first, and a null License instance counts as not
        // accepted. A YES/NO question follows, and only YES sets Sentinel mode to ON and restarts.
        if (this.goSentinelMItem != null) {
            this.goSentinelMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                Alert alert = new Alert(AlertType.CONFIRMATION);

                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                // The default buttons are replaced by YES and NO, so the answer is compared with
                // ButtonType.YES. Closing the window gives an empty Optional, which returns
                // without any change.
                alert.getButtonTypes().clear();
                alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                // The header mentions FlexNet only when withFlexNet reports that the current
                // licence uses it.
                if (License.getInstance().withFlexNet()) {
                    alert.setHeaderText("Do you change the licensing mode from FlexNet to Sentinel ?");
                } else {
                    alert.setHeaderText("Do you change the licensing mode to Sentinel ?");
                }
                alert.setContentText("If the licensing mode is changed, Advance/NanoLabo has to restart.");

                Optional<ButtonType> optButtonType = alert.showAndWait();
                if (optButtonType == null || !optButtonType.isPresent()) {
                    return;
                }

                if (optButtonType.get() == ButtonType.YES) {
                    // Sentinel mode is set before restartSystem is called. Answering NO leaves the
                    // mode unchanged and skips the restart.
                    License.setSentinelMode(SentinelMode.ON);
                    this.mainController.restartSystem();
                }
            });
        }

        if (this.sentinelAutoMItem != null) {
            // Runs the activator dialog and restarts only when showAndActivateSentinelLicense
            // returns true. When it returns false, the application keeps running as it is.
            this.sentinelAutoMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                NLFXSentinelActivatorDialog activatorDialog = new NLFXSentinelActivatorDialog(this.mainController);
                boolean succeeded = activatorDialog.showAndActivateSentinelLicense();
                if (succeeded) {
                    this.mainController.restartSystem();
                }
            });
        }

        if (this.sentinelC2vMItem != null) {
            // Creates the C2V file after a YES answer. No restart follows, unlike the V2CP item.
            this.sentinelC2vMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                Alert alert = new Alert(AlertType.CONFIRMATION);

                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                alert.getButtonTypes().clear();
                alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                alert.setHeaderText("Create C2V file of this machine ?");

                Optional<ButtonType> optButtonType = alert.showAndWait();
                if (optButtonType == null || !optButtonType.isPresent()) {
                    return;
                }

                if (optButtonType.get() == ButtonType.YES) {
                    SentinelActivator.getInstance().createC2V();
                }
            });
        }

        if (this.sentinelV2cpMItem != null) {
            // Applies the V2CP file after a YES answer, and restarts only if applyV2CP returns
            // true.
            this.sentinelV2cpMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                Alert alert = new Alert(AlertType.CONFIRMATION);

                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                alert.getButtonTypes().clear();
                alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                alert.setHeaderText("Apply V2CP file for this machine ?");

                Optional<ButtonType> optButtonType = alert.showAndWait();
                if (optButtonType == null || !optButtonType.isPresent()) {
                    return;
                }

                if (optButtonType.get() == ButtonType.YES) {
                    boolean succeeded = SentinelActivator.getInstance().applyV2CP();
                    if (succeeded) {
                        this.mainController.restartSystem();
                    }
                }
            });
        }

        if (this.sentinelWhereC2vMItem != null) {
            // Opens the folder that holds the created C2V file. If there is no such file,
            // browseFile shows an error alert instead.
            this.sentinelWhereC2vMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                File file = SentinelActivator.getInstance().getCreatedC2VFile();
                this.browseFile(file, "C2V");
            });
        }

        if (this.sentinelWhereV2cpMItem != null) {
            // Same as the C2V item, but for the applied V2CP file.
            this.sentinelWhereV2cpMItem.setOnAction(e -> {
                License license = License.getInstance();
                boolean hasAccepted = license == null ? false : license.hasAccepted();
                if (!hasAccepted) {
                    this.showLicenseAuthWarning();
                    return;
                }

                File file = SentinelActivator.getInstance().getAppliedV2CPFile();
                this.browseFile(file, "V2CP");
            });
        }

        if (this.sentinelKeyMItem != null) {
            // Changing the key needs a running Sentinel key. With no Sentinel licence, or with no
            // running key, the same authentication warning as the other items is shown.
            this.sentinelKeyMItem.setOnAction(e -> {
                SentinelLicense sentinelLicense = License.getInstance().asSentinel();
                SentinelKey sentinelKey = sentinelLicense == null ? null : sentinelLicense.getRunningKey();
                if (sentinelKey != null) {
                    NLFXSentinelKeyChanger sentinelKeyChanger = new NLFXSentinelKeyChanger(this.mainController);
                    sentinelKeyChanger.changeSentinelKey();

                } else {
                    this.showLicenseAuthWarning();
                    return;
                }
            });
        }

        if (this.sentinelAccMItem != null) {
            // Opens the ACC through NLFXSentinelBrowsings with no acceptance check.
            this.sentinelAccMItem.setOnAction(e -> {
                NLFXSentinelBrowsings.browseACC(this.mainController);
            });
        }
    }

    /**
     * Non-blocking warning shared by the licence items. Because show() returns at once, the
     * calling handler returns straight after it.
     */
    private void showLicenseAuthWarning() {
        Alert alert = new Alert(AlertType.WARNING);

        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("License Authentication has not been done.");
        alert.setContentText("Please do it again after the license authentication.");

        alert.show();
    }

    /**
     * Opens the parent directory of file in the system file browser. If file is null or not a
     * regular file, or if its parent is not a directory, an error alert naming label is shown (for
     * example "There is not C2V file.") and nothing is opened.
     */
    private void browseFile(File file, String label) {
        File directory = file == null ? null : file.getParentFile();

        // fileExisted becomes true only after both checks pass, so the finally block shows the
        // alert on each early return and also after a caught exception.
        boolean fileExisted = false;
        try {
            if (file == null || !file.isFile()) {
                return;
            }

            if (directory == null || !directory.isDirectory()) {
                return;
            }

            fileExisted = true;

        } catch (Exception e) {
            e.printStackTrace();
            return;

        } finally {
            if (!fileExisted) {
                Alert alert = new Alert(AlertType.ERROR);

                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                alert.setHeaderText("There is not " + label + " file.");

                alert.show();
            }
        }

        // The open call runs on a new thread, so the menu handler returns without waiting for
        // java.awt.Desktop. At this point directory was an existing directory when it was checked.
        Thread thread = new Thread(() -> {
            // When the desktop or its OPEN action is not supported, the thread ends quietly with
            // no alert.
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
                return;
            }

            try {
                desktop.open(directory);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }

    /**
     * With a Japanese locale and both items present, the parent menu is cleared and refilled with
     * the Japanese item first and the English item second. Anything else that parent held is
     * dropped.
     */
    private void setupDocMenuItem() {
        if (this.docEnMItem != null && this.docJpMItem != null && Environments.isJapanese()) {
            Menu menu = this.docEnMItem.getParentMenu();
            if (menu != null) {
                menu.getItems().clear();
                menu.getItems().add(this.docJpMItem);
                menu.getItems().add(this.docEnMItem);
            }
        }

        if (this.docEnMItem != null) {
            this.docEnMItem.setOnAction(e -> {
                // usingLatestDocument is asked again on each click, so the chosen document URL
                // follows the version status at click time, not at setup time.
                boolean latest = this.usingLatestDocument();
                this.mainController.showWebPage(Environments.getWebsites().getDocumentsWebsiteEN(latest));
            });
        }

        if (this.docJpMItem != null) {
            this.docJpMItem.setOnAction(e -> {
                boolean latest = this.usingLatestDocument();
                this.mainController.showWebPage(Environments.getWebsites().getDocumentsWebsiteJP(latest));
            });
        }
    }

    private boolean usingLatestDocument() {
        VersionStatus versionStatus = UpgradeChecker.getInstance().getVersionStatus();
        return versionStatus != VersionStatus.LATEST && versionStatus != VersionStatus.OLDER;
    }

    private void setupAdvancePhaseMenuItem() {
        // With AdvancePHASE in use, the item opens its website. Otherwise the whole apMenu is
        // removed from its parent.
        if (Environments.getAdvanceSoft().useAdvancePHASE()) {
            if (this.apMItem != null) {
                this.apMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvancePhaseWebsite());
                });
            }
        } else {
            if (this.apMenu != null) {
                Menu parent = this.apMenu.getParentMenu();
                if (parent != null) {
                    parent.getItems().remove(this.apMenu);
                }
            }
        }
    }

    private void setupAdvanceSoftMenuItem() {
        if (this.asMItem != null) {
            this.asMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getAdvanceSoftWebsite());
            });
        }
    }

    private void setupAdvanceNanoLaboMenuItem() {
        // The locale is read once here, so the Japanese or English website and PDF URLs are fixed
        // at setup. The chatbot item uses the same URL for both locales.
        if (Environments.isJapanese()) {
            if (this.nanolaboMItem != null) {
                this.nanolaboMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboWebsiteJP());
                });
            }

            if (this.nanolaboPdfMItem != null) {
                this.nanolaboPdfMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboPdfWebsiteJP());
                });
            }

        } else {
            if (this.nanolaboMItem != null) {
                this.nanolaboMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboWebsiteEN());
                });
            }

            if (this.nanolaboPdfMItem != null) {
                this.nanolaboPdfMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboPdfWebsiteEN());
                });
            }
        }

        if (this.nanolaboChatbotMItem != null) {
            this.nanolaboChatbotMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getAdvanceNanoLaboChatbotWebsite());
            });
        }
    }

    private void setupAdvanceNeuralMDMenuItem() {
        // Reorders the English and Japanese items in the same way as setupDocMenuItem, dropping
        // anything else in their parent.
        if (this.neuralmdEnMItem != null && this.neuralmdJpMItem != null && Environments.isJapanese()) {
            Menu menu = this.neuralmdEnMItem.getParentMenu();
            if (menu != null) {
                menu.getItems().clear();
                menu.getItems().add(this.neuralmdJpMItem);
                menu.getItems().add(this.neuralmdEnMItem);
            }
        }

        if (this.neuralmdEnMItem != null) {
            this.neuralmdEnMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getAdvanceNeuralMDWebsiteEN());
            });
        }

        if (this.neuralmdJpMItem != null) {
            this.neuralmdJpMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getAdvanceNeuralMDWebsiteJP());
            });
        }

        // The language of the PDF item is chosen from the locale at setup, while the English and
        // Japanese site items each keep their own fixed language.
        if (Environments.isJapanese()) {
            if (this.neuralmdPdfMItem != null) {
                this.neuralmdPdfMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNeuralMDPdfWebsiteJP());
                });
            }
        } else {
            if (this.neuralmdPdfMItem != null) {
                this.neuralmdPdfMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getAdvanceNeuralMDPdfWebsiteEN());
                });
            }
        }

        if (this.neuralmdFfdbMItem != null) {
            this.neuralmdFfdbMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getAdvanceNeuralMDFfdbWebsite());
            });
        }
    }

    private void setupQuantumEspressoMenuItem() {
        // Each item opens one QE page taken from Environments.getWebsites(). An item missing from
        // the FXML is skipped on its own without affecting the rest.
        if (this.qeMItem != null) {
            this.qeMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getEspressoWebsite());
            });
        }

        if (this.qePseudoMItem != null) {
            this.qePseudoMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getPseudoWebsite());
            });
        }

        if (this.qeManPwMItem != null) {
            this.qeManPwMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManPwscfWebsite());
            });
        }

        if (this.qeManPPMItem != null) {
            this.qeManPPMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManPPWebsite());
            });
        }

        if (this.qeManDosMItem != null) {
            this.qeManDosMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManDosWebsite());
            });
        }

        if (this.qeManProjMItem != null) {
            this.qeManProjMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManProjwfcWebsite());
            });
        }

        if (this.qeManBandMItem != null) {
            this.qeManBandMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManBandsWebsite());
            });
        }

        if (this.qeManCPMItem != null) {
            this.qeManCPMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManCPWebSite());
            });
        }

        if (this.qeManTurboLanMItem != null) {
            this.qeManTurboLanMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManTurboLanczosWebsite());
            });
        }

        if (this.qeManTurboEelsMItem != null) {
            this.qeManTurboEelsMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManTurboEelsWebsite());
            });
        }

        if (this.qeManTurboSpecMItem != null) {
            this.qeManTurboSpecMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManTurboSpectrumWebsite());
            });
        }

        if (this.qeManPhMItem != null) {
            this.qeManPhMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManPhWebsite());
            });
        }

        if (this.qeManQ2rMItem != null) {
            this.qeManQ2rMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManQ2rWebsite());
            });
        }

        if (this.qeManDynmatMItem != null) {
            this.qeManDynmatMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManDynmatWebsite());
            });
        }

        if (this.qeManMatdynMItem != null) {
            this.qeManMatdynMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManMatdynWebsite());
            });
        }

        if (this.qeManNebMItem != null) {
            this.qeManNebMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManNebWebsite());
            });
        }
    }

    private void setupLammpsMenuItem() {
        if (this.lmMItem != null) {
            this.lmMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getLammpsWebsite());
            });
        }

        if (this.lmManMItem != null) {
            this.lmManMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManLammpsWebsite());
            });
        }
    }

    private void setupThreeBodyTBMenuItem() {
        if (this.tb3MItem != null) {
            this.tb3MItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getThreeBodyTBWebsite());
            });
        }

        if (this.tb3ManMItem != null) {
            this.tb3ManMItem.setOnAction(e -> {
                this.mainController.showWebPage(Environments.getWebsites().getManThreeBodyTBWebsite());
            });
        }
    }

    private void setupMatlantisMenuItem() {
        if (this.matlantisMItem != null) {
            // The locale decides which handler is attached, not which URL is read at click time.
            if (Environments.isJapanese()) {
                this.matlantisMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getMatlantisWebsiteJP());
                });
            } else {
                this.matlantisMItem.setOnAction(e -> {
                    this.mainController.showWebPage(Environments.getWebsites().getMatlantisWebsiteEN());
                });
            }
        }
    }

    private void setupPropertiesMenuItem() {
        // Each settings item builds a new dialog on every click and calls showAndSetProperties.
        // Only the Jupyter dialog is kept in a field between calls.
        if (this.javavmMItem != null) {
            this.javavmMItem.setOnAction(e -> {
                NLFXJavaVMSettingDialog javavmSettingDialog = new NLFXJavaVMSettingDialog(this.mainController);
                javavmSettingDialog.showAndSetProperties();
            });
        }

        if (this.pythonMItem != null) {
            this.pythonMItem.setOnAction(e -> {
                PyFXPathDialog pythonPathDialog = new PyFXPathDialog(this.mainController);
                pythonPathDialog.showAndSetProperties();
            });
        }

        if (this.juliaMItem != null) {
            this.juliaMItem.setOnAction(e -> {
                JLFXPathDialog juliaPathDialog = new JLFXPathDialog(this.mainController);
                juliaPathDialog.showAndSetProperties();
            });
        }

        if (this.jupyterMItem != null) {
            this.jupyterMItem.setOnAction(e -> {
                // A click while the kept dialog is still showing does nothing. The field is
                // cleared once showAndSetProperties returns, so the next click builds a new
                // dialog.
                if (this.jupyterSettingDialog == null || !this.jupyterSettingDialog.isShowing()) {
                    this.jupyterSettingDialog = new NLFXJupyterSettingDialog(this.mainController);
                    this.jupyterSettingDialog.showAndSetProperties();
                    this.jupyterSettingDialog = null;
                }
            });
        }

        if (this.textEditorMItem != null) {
            this.textEditorMItem.setOnAction(e -> {
                NLFXTextEditorSettingDialog textEditorSettingDialog = new NLFXTextEditorSettingDialog(this.mainController);
                textEditorSettingDialog.showAndSetProperties();
            });
        }

        if (this.autopilotMItem != null) {
            this.autopilotMItem.setOnAction(e -> {
                // Unlike the other settings dialogs, the autopilot dialog is built without the
                // main controller.
                NLFXAutopilotSettingDialog autopilotSettingDialog = new NLFXAutopilotSettingDialog();
                autopilotSettingDialog.showAndSetProperties();
            });
        }

        if (this.apSetMItem != null) {
            // On macOS the AdvancePHASE path item is removed from its parent. On other systems it
            // opens its path dialog.
            if (!Environments.isMac()) {
                this.apSetMItem.setOnAction(e -> {
                    APFXPathDialog pathDialog = new APFXPathDialog(this.mainController);
                    pathDialog.showAndSetProperties();
                });
            } else {
                Menu parent = this.apSetMItem.getParentMenu();
                if (parent != null) {
                    parent.getItems().remove(this.apSetMItem);
                }
            }
        }

        if (this.nmdSetMItem != null) {
            // The NeuralMD path item follows the same macOS rule as the AdvancePHASE one.
            if (!Environments.isMac()) {
                this.nmdSetMItem.setOnAction(e -> {
                    NMDFXPathDialog pathDialog = new NMDFXPathDialog(this.mainController);
                    pathDialog.showAndSetProperties();
                });
            } else {
                Menu parent = this.nmdSetMItem.getParentMenu();
                if (parent != null) {
                    parent.getItems().remove(this.nmdSetMItem);
                }
            }
        }

        if (this.qeSetMItem != null) {
            this.qeSetMItem.setOnAction(e -> {
                QEFXPathDialog pathDialog = new QEFXPathDialog(this.mainController);
                pathDialog.showAndSetProperties();
            });
        }

        if (this.lmSetMItem != null) {
            this.lmSetMItem.setOnAction(e -> {
                LMFXPathDialog pathDialog = new LMFXPathDialog(this.mainController);
                pathDialog.showAndSetProperties();
            });
        }
    }

    /**
     * The job item exists only on Linux and is removed elsewhere. It opens the SSH dialog for the
     * job settings, unlike the plain SSH item.
     */
    private void setupJobMenuItem() {
        if (Environments.isLinux()) {
            if (this.jobMItem != null) {
                this.jobMItem.setOnAction(e -> {
                    NLFXSSHDialog sshDialog = new NLFXSSHDialog(this.mainController, true);
                    sshDialog.show();
                });
            }

        } else {
            if (this.jobMItem != null) {
                Menu parent = this.jobMItem.getParentMenu();
                if (parent != null) {
                    parent.getItems().remove(this.jobMItem);
                }
            }
        }
    }

    private void setupNetworkMenu() {
        // With Exabyte activated, the whole network menu is removed from its parent.
        if (Exabyte.getInstance().isActivated()) {
            if (this.networkMenu != null) {
                Menu parent = this.networkMenu.getParentMenu();
                if (parent != null) {
                    parent.getItems().remove(this.networkMenu);
                }
            }
        }
    }

    private void setupSshMenuItem() {
        if (this.sshMItem != null) {
            this.sshMItem.setOnAction(e -> {
                // Opens the plain SSH dialog, built without the extra flag that the Linux job item
                // passes.
                NLFXSSHDialog sshDialog = new NLFXSSHDialog(this.mainController);
                sshDialog.show();
            });
        }

        if (this.focusMItem != null) {
            // Adds FOCUS as an SSH server only once. When SSHServerFactory already has it, a
            // warning is shown and nothing is added. Both alerts are non-blocking.
            this.focusMItem.setOnAction(e -> {
                if (SSHServerFactory.getInstance().hasFOCUS()) {
                    Alert alert = new Alert(AlertType.WARNING);

                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);

                    alert.setHeaderText("FOCUS has already been set.");

                    alert.show();

                } else {
                    SSHServerFactory.getInstance().addFOCUS();

                    Alert alert = new Alert(AlertType.INFORMATION);

                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);

                    alert.setHeaderText("FOCUS has been added as a SSH server.");

                    alert.show();
                }
            });
        }
    }

    private void setupLambdaMenuItem() {
        if (this.lambdaMItem != null) {
            this.lambdaMItem.setOnAction(e -> {
                NLFXLambdaDialog lambdaDialog = new NLFXLambdaDialog(this.mainController);
                lambdaDialog.showAndSetProperties();
            });
        }
    }

    private void setupProxyMenuItem() {
        // Like the autopilot dialog, the proxy dialog is built without the main controller.
        if (this.proxyMItem != null) {
            this.proxyMItem.setOnAction(e -> {
                NLFXProxyDialog proxyDialog = new NLFXProxyDialog();
                proxyDialog.showAndSetProperties();
            });
        }
    }

    private void setupCurlMenuItem() {
        if (this.curlMItem != null) {
            this.curlMItem.setOnAction(e -> {
                NLFXCurlDialog curlDialog = new NLFXCurlDialog(this.mainController);
                curlDialog.showAndSetProperties();
            });
        }
    }

    /**
     * The cluster item works only with Exabyte activated. Its dialog may restart the system.
     */
    private void setupClusterMenuItem() {
        if (Exabyte.getInstance().isActivated()) {
            if (this.clusterMItem != null) {
                this.clusterMItem.setOnAction(e -> {
                    NLFXExabyteClusterDialog clusterDialog = new NLFXExabyteClusterDialog(this.mainController);
                    clusterDialog.showAndRestart();
                });
            }

        } else if (this.clusterMItem != null) {
            Menu parent = this.clusterMItem.getParentMenu();
            if (parent != null) {
                parent.getItems().remove(this.clusterMItem);
            }
        }
    }

    private void setupPseudopotMenuItem() {
        // Imports UPF files into the pseudopotential folder. A reload of QEPseudoLibrary is passed
        // to ImportAction as the callback.
        if (this.pseudopotMItem != null) {
            this.pseudopotMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         Environments.getFilePaths().getPseudosPath(),
                        "Import Pseudopotentials of Quantum ESPRESSO",
                        new FileChooser.ExtensionFilter("Pseudopotential (*.UPF)", "*.UPF"),
                        () -> QEPseudoLibrary.getInstance().reload());
            });
        }
    }

    private void setupAdsorbateMenuItem() {
        if (this.adsorbateMItem != null) {
            this.adsorbateMItem.setOnAction(e -> {
                // The format warning blocks on showAndWait, so the import chooser opens only after
                // the warning is closed. The adsorbate import passes null and so gets no callback.
                Alert alert = new Alert(AlertType.WARNING);

                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                alert.setHeaderText(new StringBuilder()
                    .append("You have to define adsorbate molecule as the followings:")
                    .append(System.lineSeparator())
                    .append(" - Geometry of molecule is written by XYZ file format.")
                    .append(System.lineSeparator())
                    .append(" - Molecule is adsorbed on surface at the first atom written in XYZ file.")
                    .append(System.lineSeparator())
                    .append(" - Z-axis is orthogonal to surface of slab.")
                    .toString());

                alert.showAndWait();

                new ImportAction(this.mainController).importFiles(
                         AdsorbateType.getAdditionalDirectory(),
                        "Import Adsorbate molecules for Modeler",
                        new FileChooser.ExtensionFilter("XYZ format (*.xyz)", "*.xyz"),
                        null);
            });
        }
    }

    private void setupMatglModelMenuItem() {
        // MatGL models are imported as a whole directory, with no extension filter. The callback
        // updates the additional MatGL model types.
        if (this.matglModelMItem != null) {
            this.matglModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importDirectory(
                         MatGLModelType.getAdditionalDirectory(),
                        "Import MatGL model",
                        () -> MatGLModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupChgnetModelMenuItem() {
        // CHGNet, MatterSim and FAIR-Chem all use the same filter for .pt, .pth and .tar files.
        // Each of them passes its own updateAdditionalModelTypes callback.
        if (this.chgnetModelMItem != null) {
            this.chgnetModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         CHGNetModelType.getAdditionalDirectory(),
                        "Import CHGNet model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> CHGNetModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupMaceModelMenuItem() {
        // MACE and MACE-OFF both accept .model files, but each imports into its own additional
        // directory.
        if (this.maceModelMItem != null) {
            this.maceModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         MACEModelType.getAdditionalDirectory(),
                        "Import MACE model",
                        new FileChooser.ExtensionFilter("Model file (*.model)", "*.model"),
                        () -> MACEModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupMaceOffModelMenuItem() {
        if (this.maceOffModelMItem != null) {
            this.maceOffModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         MACEOFFModelType.getAdditionalDirectory(),
                        "Import MACE-OFF model",
                        new FileChooser.ExtensionFilter("Model file (*.model)", "*.model"),
                        () -> MACEOFFModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupOrbModelMenuItem() {
        // Orb models are checkpoint files with the .ckpt extension.
        if (this.orbModelMItem != null) {
            this.orbModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         OrbModelType.getAdditionalDirectory(),
                        "Import Orb model",
                        new FileChooser.ExtensionFilter("Checkpoint file (*.ckpt)", "*.ckpt"),
                        () -> OrbModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupMattersimModelMenuItem() {
        if (this.mattersimModelMItem != null) {
            this.mattersimModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         MatterSimModelType.getAdditionalDirectory(),
                        "Import MatterSim model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> MatterSimModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupFairchemModelMenuItem() {
        if (this.fairchemModelMItem != null) {
            this.fairchemModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importFiles(
                         FAIRChemModelType.getAdditionalDirectory(),
                        "Import FAIR-Chem model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> FAIRChemModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupSevenNetModelMenuItem() {
        // SevenNet, like MatGL, is imported as a directory instead of as filtered files.
        if (this.sevenNetModelMItem != null) {
            this.sevenNetModelMItem.setOnAction(e -> {
                new ImportAction(this.mainController).importDirectory(
                         SevenNetModelType.getAdditionalDirectory(),
                        "Import SevenNet model",
                        () -> SevenNetModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeletePseudoMenuItem() {
        // Each delete item mirrors its import item, using the same directory, filter and callback,
        // and calls deleteFiles or deleteDirectory on ImportAction.
        if (this.deletePseudoMItem != null) {
            this.deletePseudoMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         Environments.getFilePaths().getPseudosPath(),
                        "Delete Pseudopotentials of Quantum ESPRESSO",
                        new FileChooser.ExtensionFilter("Pseudopotential (*.UPF)", "*.UPF"),
                        () -> QEPseudoLibrary.getInstance().reload());
            });
        }
    }

    private void setupDeleteAdsMenuItem() {
        // Adsorbate deletion, like the adsorbate import, passes no callback. It also shows no
        // format warning first.
        if (this.deleteAdsMItem != null) {
            this.deleteAdsMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         AdsorbateType.getAdditionalDirectory(),
                        "Delete Adsorbate molecules of Modeler",
                        new FileChooser.ExtensionFilter("XYZ format (*.xyz)", "*.xyz"),
                        null);
            });
        }
    }

    private void setupDeleteMatglMenuItem() {
        // Directory-based models are removed with deleteDirectory, which matches the
        // importDirectory call used to add them.
        if (this.deleteMatglMItem != null) {
            this.deleteMatglMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteDirectory(
                         MatGLModelType.getAdditionalDirectory(),
                        "Delete MatGL model",
                        () -> MatGLModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteChgnetMenuItem() {
        if (this.deleteChgnetMItem != null) {
            this.deleteChgnetMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         CHGNetModelType.getAdditionalDirectory(),
                        "Delete CHGNet model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> CHGNetModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteMaceMenuItem() {
        if (this.deleteMaceMItem != null) {
            this.deleteMaceMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         MACEModelType.getAdditionalDirectory(),
                        "Delete MACE model",
                        new FileChooser.ExtensionFilter("Model file (*.model)", "*.model"),
                        () -> MACEModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteMaceOffMenuItem() {
        if (this.deleteMaceOffMItem != null) {
            this.deleteMaceOffMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         MACEOFFModelType.getAdditionalDirectory(),
                        "Delete MACE-OFF model",
                        new FileChooser.ExtensionFilter("Model file (*.model)", "*.model"),
                        () -> MACEOFFModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteOrbMenuItem() {
        if (this.deleteOrbMItem != null) {
            this.deleteOrbMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         OrbModelType.getAdditionalDirectory(),
                        "Delete Orb model",
                        new FileChooser.ExtensionFilter("Checkpoint file (*.ckpt)", "*.ckpt"),
                        () -> OrbModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteMattersimMenuItem() {
        if (this.deleteMattersimMItem != null) {
            this.deleteMattersimMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         MatterSimModelType.getAdditionalDirectory(),
                        "Delete MatterSim model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> MatterSimModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteFairchemMenuItem() {
        if (this.deleteFairchemMItem != null) {
            this.deleteFairchemMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteFiles(
                         FAIRChemModelType.getAdditionalDirectory(),
                        "Delete FAIR-Chem model",
                        new FileChooser.ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
                        () -> FAIRChemModelType.updateAdditionalModelTypes());
            });
        }
    }

    private void setupDeleteSevenNetMenuItem() {
        if (this.deleteSevenNetMItem != null) {
            this.deleteSevenNetMItem.setOnAction(e -> {
                new ImportAction(this.mainController).deleteDirectory(
                         SevenNetModelType.getAdditionalDirectory(),
                        "Delete SevenNet model",
                        () -> SevenNetModelType.updateAdditionalModelTypes());
            });
        }
    }

    /**
     * Hands the three visibility check items to ToolbarButtons, each under its own type, and wires
     * show-all and hide-all to the helper. Returns at once when no tool bar was given.
     */
    private void setupToolbarButtons() {
        if (this.toolbarButtons == null) {
            return;
        }

        if (this.showMoleculeMItem != null) {
            this.toolbarButtons.addToolbarButton(ToolbarButtonType.MOLECULE, this.showMoleculeMItem);
        }

        if (this.showJupyterMItem != null) {
            this.toolbarButtons.addToolbarButton(ToolbarButtonType.JUPYTER, this.showJupyterMItem);
        }

        if (this.showChatbotMItem != null) {
            this.toolbarButtons.addToolbarButton(ToolbarButtonType.CHATBOT, this.showChatbotMItem);
        }

        if (this.showAllMItem != null) {
            this.showAllMItem.setOnAction(e -> {
                this.toolbarButtons.showToolbarButtons();
            });
        }

        if (this.hideAllMItem != null) {
            this.hideAllMItem.setOnAction(e -> {
                this.toolbarButtons.hideToolbarButtons();
            });
        }
    }

    /**
     * Binds a tool bar Button to a type in the helper. The call is ignored when there is no tool
     * bar.
     */
    protected void setToolbarButton(ToolbarButtonType toolbarButtonType, Button button) {
        if (this.toolbarButtons != null) {
            this.toolbarButtons.setButton(toolbarButtonType, button);
        }
    }

    /**
     * Asks the helper to refresh its buttons. The call is ignored when there is no tool bar.
     */
    protected void updateToolbarButtons() {
        if (this.toolbarButtons != null) {
            this.toolbarButtons.updateButtons();
        }
    }

    private void setupFullScreenMenuItem() {
        if (this.fullScrMItem != null) {
            // Toggles full screen based on the stage's current state. A stage that is in full
            // screen leaves it; any other case, including a null stage, requests full screen.
            this.fullScrMItem.setOnAction(e -> {
                Stage stage = this.getStage();
                if (stage != null && stage.isFullScreen()) {
                    this.setFullScreen(false);
                } else {
                    this.setFullScreen(true);
                }
            });

            if (this.topMenu != null) {
                // The label is refreshed whenever the top menu opens or closes, reading the stage
                // state at that moment. This listener is added only when the top menu exists;
                // without it, the label keeps its FXML text.
                this.topMenu.showingProperty().addListener(o -> {
                    Stage stage = this.getStage();
                    if (stage != null && stage.isFullScreen()) {
                        this.fullScrMItem.setText("Exit full screen");
                    } else {
                        this.fullScrMItem.setText("Full screen");
                    }
                });
            }
        }
    }

    private void setupQuitMenuItem() {
        if (this.quitMItem != null) {
            // The label shows the platform shortcut for Q.
            this.quitMItem.setText("Quit [" + KeyNames.getShortcut(KeyCode.Q) + "]");

            // The handler calls quitSystem from the base controller with no confirmation step of
            // its own.
            this.quitMItem.setOnAction(e -> {
                this.quitSystem();
            });
        }
    }
}
