/*
 * Settings dialog for the cluster name stored under exabyte_cluster. showAndRestart compares the
 * stored value before and after the dialog and restarts the program through the main controller
 * only when it has changed.
 */
package jalvazo.app.exabyte;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;

import java.util.Objects;

import javafx.scene.control.TextField;

/**
 * The cluster of the Exabyte platform that jobs run on. A new cluster takes a restart.
 */
public class NLFXExabyteClusterDialog extends FXSettingDialog {

    private static final String PROP_CLUSTER = "exabyte_cluster";

    private final TextField clusterField;

    public NLFXExabyteClusterDialog(NLFXMainController mainController) {
        super(mainController, "Cluster of Exabyte", "Set the cluster. The program restarts when it changes.");

        this.clusterField = this.addTextField("Cluster", Environments.getProp().getProperty(PROP_CLUSTER));
    }

    @Override
    protected void setProperties() {
        storeText(PROP_CLUSTER, this.clusterField);
    }

    /**
     * Restarts the program when OK changed the cluster; true when it restarted.
     */
    public boolean showAndRestart() {
        // Read before the dialog opens, so the comparison below sees the value as it was before
        // any edit.
        String oldCluster = Environments.getProp().getProperty(PROP_CLUSTER);
        // Objects.equals also handles a missing value. Going from unset to "c1" restarts, while
        // cancelling or leaving the same text returns false.
        if (this.showAndSetProperties() && !Objects.equals(oldCluster, Environments.getProp().getProperty(PROP_CLUSTER))) {
            return this.mainController.restartSystem();
        }
        return false;
    }
}
