/*
 * Opens the local Sentinel Admin Control Center or the EMS customer page. A page goes to the main
 * controller's own web view when a controller is given, and to the system browser on a background
 * thread otherwise. The ACC address comes from the "sentinel_local_acc_url" property, which
 * defaults to port 1947 on localhost.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.license.sentinel.SentinelLicense;

import java.awt.Desktop;
import java.net.URI;

public final class NLFXSentinelBrowsings {

    private static final String LOCAL_ACC_URL = Environments.getProp().getProperty("sentinel_local_acc_url", "http://localhost:1947");

    private static final String EMS_CUSTOMER_URL = SentinelLicense.EMS_URL + "/customer";

    private NLFXSentinelBrowsings() {
        // do nothing
    }

    public static void browseACC() {
        browseACC(null);
    }

    public static void browseACC(NLFXMainController mainController) {
        browse(LOCAL_ACC_URL, mainController);
    }

    public static void browseEMS() {
        browseEMS(null);
    }

    public static void browseEMS(NLFXMainController mainController) {
        browse(EMS_CUSTOMER_URL, mainController);
    }

    /**
     * A blank or null URL does nothing, and a controller takes precedence over the system browser.
     * A malformed URL throws inside the thread, where it is caught and printed.
     */
    private static void browse(String url, NLFXMainController mainController) {
        if (url == null || url.isBlank()) {
            return;
        }

        if (mainController != null) {
            mainController.showWebPage(url);
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                URI uri = new URI(url);
                desktop.browse(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
