/*
 * Finds the attached Sentinel keys through the Hasp runtime, selects one and stores its id in the
 * sentinel_key_id property. getSentinelKey first lists the key ids, then builds a SentinelKey for
 * each id from that key's getInfo output. On Windows it also adds login counts from the Admin API
 * when its native libraries load. A passed chooser is tried first; if none is passed, the default
 * chooser is tried when the stored id is not attached. The stored id is the fallback. Native
 * failures are printed and lead to null results or skipped keys, not exceptions.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import SafeNet.AdminApi;

import jalvazo.com.env.Environments;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SentinelKeyManager {

    private static final String PROP_SENTINEL_KEY_ID = "sentinel_key_id";

    /**
     * Used only when no chooser is passed and the stored key id is blank or not among the attached
     * keys.
     */
    private SentinelKeyChooser defaultKeyChooser;

    protected SentinelKeyManager() {
        this.defaultKeyChooser = null;
    }

    public void setDefaultKeyChooser(SentinelKeyChooser keyChooser) {
        this.defaultKeyChooser = keyChooser;
    }

    /**
     * Queries the Hasp runtime on every call; 0 means either that no keys were found or that the
     * query failed.
     */
    public int numSentinelKeys() {
        List<String> keyIdList = this.listAllKeyIds();
        if (keyIdList == null || keyIdList.isEmpty()) {
            return 0;

        } else {
            return keyIdList.size();
        }
    }

    public SentinelKey getSentinelKey() {
        return this.getSentinelKey(null);
    }

    public SentinelKey getSentinelKey(SentinelKeyChooser keyChooser) {
        List<String> keyIdList = this.listAllKeyIds();
        if (keyIdList == null || keyIdList.isEmpty()) {
            return null;
        }

        List<SentinelKey> sentinelKeyList = this.listSentinelKeys(keyIdList);
        if (sentinelKeyList == null || sentinelKeyList.isEmpty()) {
            return null;
        }

        // The stored id counts as valid only if it is among the ids attached now. For example,
        // with "A" stored and only ["B"] attached, it is invalid and the default chooser takes
        // over.
        boolean validCurrentKey = false;
        String currentKeyId = Environments.getProp().getProperty(PROP_SENTINEL_KEY_ID, null);

        if (currentKeyId != null && !currentKeyId.isBlank()) {
            if (keyIdList.contains(currentKeyId)) {
                validCurrentKey = true;
            }
        }

        if (keyChooser == null && !validCurrentKey) {
            keyChooser = this.defaultKeyChooser;
        }

        // Wraps the chosen strategy so that when it returns null, the key with the stored id is
        // tried next; with a blank stored id the wrapper yields null.
        if (keyChooser != null) {
            // Copied into an effectively final local because the lambda cannot capture keyChooser,
            // which is reassigned.
            SentinelKeyChooser chooser = keyChooser;
            keyChooser = (keyList) -> {
                SentinelKey chosen = chooser.chooseSentinelKey(keyList);
                if (chosen != null) {
                    return chosen;
                }

                // fall back to the key stored in the properties
                SentinelKeyChooser fallbackChooser = SentinelKeyChooser.chooserByKeyId(currentKeyId);
                return (fallbackChooser == null) ? null : fallbackChooser.chooseSentinelKey(keyList);
            };

        } else {
            // Reached when the stored id is valid or no default chooser is set, so the key is
            // selected by stored id alone; a blank stored id makes this null and the method
            // returns null.
            keyChooser = SentinelKeyChooser.chooserByKeyId(currentKeyId);
        }

        if (keyChooser == null) {
            return null;
        }

        SentinelKey sentinelKey = keyChooser.chooseSentinelKey(sentinelKeyList);
        if (sentinelKey == null) {
            return null;
        }

        String keyId = sentinelKey.getHaspId();
        // The property is written only when the selected id differs from the stored one, so later
        // calls without a chooser select the same key by its stored id.
        if (keyId != null && !keyId.isBlank() && !keyId.equals(currentKeyId)) {
            Environments.getProp().setProperty(PROP_SENTINEL_KEY_ID, keyId);
        }

        return sentinelKey;
    }

    /**
     * After this, getSentinelKey without a chooser uses the default chooser, if one is set.
     */
    public void clearCurrentKeyId() {
        Environments.getProp().removeProperty(PROP_SENTINEL_KEY_ID);
    }

    /**
     * Asks for the ids of keys that carry the base feature named by the SentinelLicense constant.
     * Returns null on a thrown error, a nonzero status, an empty reply or a parse failure, and
     * otherwise a list that may be empty.
     */
    private List<String> listAllKeyIds() {
        String scope = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<haspscope>" + "    <feature id=\"" + SentinelLicense.FEATURE_NANOLABO_BASE + "\" />"
                + "</haspscope>";

        // Requests only the id attribute of each hasp element, which is read back with
        // getAttribute below.
        String format = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspformat root=\"hasp_info\">"
                + "    <hasp>" + "        <attribute name=\"id\" />" + "    </hasp>" + "</haspformat>";

        String info = null;
        Integer status = null;

        try {
            Hasp hasp = new Hasp(0L);
            info = hasp.getInfo(scope, format, "VENDOR_CODE_PLACEHOLDER");
            // Status stays null only if the constructor or getInfo threw, and that case returns
            // null below.
            status = hasp.getLastError();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (status == null) {
            return null;
        }

        if (status.intValue() != 0) {
            System.out.println("[License] getInfo failed when listAllKeyIds(). "
                    + "HaspStatus code is " + status);
            return null;
        }

        if (info == null || info.isBlank()) {
            return null;
        }

        Reader reader = null;
        List<String> keyIdList = null;

        try {
            reader = new StringReader(info);
            keyIdList = new ArrayList<String>();

            Element rootElem = DomUtil.getRootElement(reader);
            if (rootElem == null) {
                return null;
            }

            NodeList keys = rootElem.getElementsByTagName("hasp");
            int numKeys = (keys == null) ? 0 : keys.getLength();

            for (int i = 0; i < numKeys; i++) {
                Node keyNode = keys.item(i);
                // Only Element nodes have attributes to read.
                if (keyNode == null || !(keyNode instanceof Element)) {
                    continue;
                }

                String id = ((Element) keyNode).getAttribute("id");
                if (id == null || id.isBlank()) {
                    continue;
                }

                keyIdList.add(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[License] Parsing keyIdList information failed.");
            // A partly filled list is discarded, so callers get null instead of ids from a reply
            // that was only partly read.
            keyIdList = null;

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return keyIdList;
    }

    /**
     * Builds one SentinelKey for each id; keys whose info can't be read or parsed are left out, so
     * the result may be shorter than keyIdList. Returns null only if the Hasp object can't be
     * created.
     */
    private List<SentinelKey> listSentinelKeys(List<String> keyIdList) {
        boolean adminAPILibraryLoaded = false;
        // The Admin API is tried only on Windows, matching the Windows x64 library names it loads.
        if (Environments.isWindows()) {
            adminAPILibraryLoaded = this.loadAdminAPILibrary();
        }

        AdminApi adminApi = null;

        if (adminAPILibraryLoaded) {
            try {
                adminApi = new AdminApi("localhost", 1947, "");
                int status = adminApi.connect();

                // A failed connect is only logged; adminApi stays set, so getConfig is still
                // called for each key and its status logged.
                if (status != 0) {
                    System.out.println("[License] AdminApi#connect failed when listSentinelKeys. "
                            + "AdminStatus code is " + status);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Element-style format, so the reply has child elements for hasp id, license_manager
        // hostname and feature fields, which SentinelKey.setKeyInfo reads.
        String haspFormat = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspformat>"
                + "  <hasp>"
                + "    <element name=\"id\" />"
                + "  </hasp>"
                + "  <license_manager>"
                + "    <element name=\"hostname\" />"
                + "  </license_manager> "
                + "  <feature>"
                + "    <element name=\"name\" />"
                + "    <element name=\"id\" />"
                + "    <element name=\"concurrency\" />"
                + "    <element name=\"license\" />"
                + "  </feature>"
                + "</haspformat>";

        // Returns featureid and logincount for each feature, the elements SentinelKey.setAdminInfo
        // reads.
        String adminFormat = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<admin>"
                + "  <feature>" + "    <element name=\"featureid\" />" + "    <element name=\"logincount\" />"
                + "  </feature>" + "</admin>";

        Hasp hasp = null;

        try {
            // One Hasp instance is reused for every key id.
            hasp = new Hasp(0L);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        List<SentinelKey> sentinelKeyList = new ArrayList<SentinelKey>();

        for (int i = 0; i < keyIdList.size(); i++) {
            String keyId = keyIdList.get(i);
            if (keyId == null || keyId.isBlank()) {
                continue;
            }

            SentinelKey sentinelKey = new SentinelKey();

            // This scope limits getInfo to the one key, and the same scope string is passed to the
            // Admin API.
            String scope = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspscope>  " + "<hasp id=\"" + keyId
                    + "\" />" + "</haspscope>";

            String haspInfo = null;

            try {
                haspInfo = hasp.getInfo(scope, haspFormat, "VENDOR_CODE_PLACEHOLDER");
                int haspStatus = hasp.getLastError();

                // A nonzero status is only logged; any text that came back is still parsed.
                if (haspStatus != 0) {
                    System.out.println("[License] License (id = " + keyId + ") can't be read."
                            + " HaspStatus code is " + haspStatus);
                }

            } catch (Throwable e) {
                e.printStackTrace();
                haspInfo = null;
            }

            if (haspInfo == null || haspInfo.isBlank()) {
                continue;
            }

            boolean parsed = sentinelKey.setKeyInfo(haspInfo);
            if (!parsed) {
                continue;
            }

            // Login counts are added only after setKeyInfo succeeded, because setAdminInfo matches
            // against its features; its result is ignored.
            if (adminApi != null) {
                String adminInfo = null;

                try {
                    adminInfo = adminApi.getConfig(scope, adminFormat);
                    int adminStatus = adminApi.getLastApiError();

                    if (adminStatus != 0) {
                        System.out.println("[License] AdminApi#getConfig() failed when listSentinelKeys. "
                                + "AdminStatus code is " + adminStatus);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    adminInfo = null;
                }

                if (adminInfo != null && !adminInfo.isBlank()) {
                    sentinelKey.setAdminInfo(adminInfo);
                }
            }

            sentinelKeyList.add(sentinelKey);
        }

        // Disposed once after all keys are processed, even if connect had failed.
        if (adminApi != null) {
            try {
                adminApi.dispose();

                int status = adminApi.getLastApiError();
                if (status != 0) {
                    System.out.println("[License] AdminApi#dispose() failed when applying the license. "
                            + "AdminStatus code is " + status);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return sentinelKeyList;
    }

    /**
     * Loads the two native libraries in this order; any failure, including a missing library,
     * returns false so the Admin API is skipped.
     */
    private boolean loadAdminAPILibrary() {
        try {
            System.loadLibrary("sntl_adminapi_windows_x64");
            System.loadLibrary("AdminApiJava_x64");

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
