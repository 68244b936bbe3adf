/*
 * Makes the Sentinel key manager choose its key again and restarts the application when the chosen
 * key differs from the one that is running.
 */
package jalvazo.app.license.sentinel;

import jalvazo.app.NLFXMainController;
import jalvazo.com.license.License;
import jalvazo.com.license.sentinel.SentinelKey;
import jalvazo.com.license.sentinel.SentinelKeyManager;
import jalvazo.com.license.sentinel.SentinelLicense;

public final class NLFXSentinelKeyChanger {

    private NLFXMainController mainController;

    public NLFXSentinelKeyChanger(NLFXMainController mainController) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
    }

    /**
     * Returns false when there is no Sentinel license, no key manager or no new key, or when the
     * new key equals the running key. The current key ID is cleared even when no restart follows.
     * Returns true only after restartSystem has been called.
     */
    public boolean changeSentinelKey() {
        SentinelLicense license = License.getInstance().asSentinel();

        SentinelKeyManager keyManager = (license == null) ? null : license.getKeyManager();

        SentinelKey sentinelKeyOld = null;
        if (license != null) {
            sentinelKeyOld = license.getRunningKey();
        }

        SentinelKey sentinelKeyNew = null;
        if (keyManager != null) {
            keyManager.clearCurrentKeyId();
            sentinelKeyNew = keyManager.getSentinelKey();
        }

        if (sentinelKeyNew != null && !sentinelKeyNew.equals(sentinelKeyOld)) {
            this.mainController.restartSystem();
            return true;

        } else {
            return false;
        }
    }
}
