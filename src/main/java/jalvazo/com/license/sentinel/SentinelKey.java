/*
 * Turns Sentinel key XML into one key object holding its key id, license manager host name and a
 * list of features sorted by id. setKeyInfo reads a getInfo-style document and replaces those
 * fields. setAdminInfo then adds login counts to features that setKeyInfo already loaded, matching
 * them by feature id, so it must be called second. Equality, hashing and toString depend only on
 * the key id.
 */
package jalvazo.com.license.sentinel;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SentinelKey {

    /**
     * String "0", compared against parsed feature ids in both parsers; entries with this id are
     * skipped.
     */
    private static final String HASP_DEFAULT_FID = String.valueOf(0L);

    private String hostName;

    private String haspId;

    private String version;

    /**
     * Null until setKeyInfo finds at least one feature element; it is reset, not merged, on each
     * parse that reaches the feature step.
     */
    private List<SentinelFeature> featureList;

    protected SentinelKey() {
        this.hostName = null;
        this.haspId = null;
        this.version = null;
        this.featureList = null;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getHaspId() {
        return this.haspId;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Returns a new array on each call, so changing the array does not change the internal list;
     * it returns null rather than an empty array when there are no features.
     */
    public SentinelFeature[] getFeatures() {
        if (this.featureList == null || this.featureList.isEmpty()) {
            return null;
        }

        return this.featureList.toArray(new SentinelFeature[this.featureList.size()]);
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    /**
     * Reads key XML through DomUtil into id, host and features. Returns false for blank input, a
     * missing root or any exception, and true otherwise, even when no features were found. Fields
     * set before an exception keep their new values.
     */
    protected boolean setKeyInfo(String info) {
        if (info == null || info.isBlank()) {
            return false;
        }

        Reader reader = null;

        try {
            reader = new StringReader(info);

            Element rootElem = DomUtil.getRootElement(reader);
            if (rootElem == null) {
                return false;
            }

            NodeList haspNodeList = rootElem.getElementsByTagName("hasp");
            this.haspId = DomUtil.getStringOfElement(haspNodeList, "id");

            NodeList licMgrNodeList = rootElem.getElementsByTagName("license_manager");
            this.hostName = DomUtil.getStringOfElement(licMgrNodeList, "hostname");

            NodeList featureNodeList = rootElem.getElementsByTagName("feature");

            // Cleared before features are read, so a reparse with no feature elements leaves no
            // stale list behind.
            this.featureList = null;
            int numFeatures = (featureNodeList == null) ? 0 : featureNodeList.getLength();

            if (numFeatures > 0) {
                this.featureList = new ArrayList<SentinelFeature>();

                for (int i = 0; i < numFeatures; i++) {
                    Node featureNode = featureNodeList.item(i);
                    if (featureNode == null) {
                        continue;
                    }

                    String featureId = DomUtil.getStringOfElement(featureNode, "id");
                    // Entries with no id, a blank id or id "0" never become SentinelFeature
                    // objects.
                    if (featureId == null || featureId.isBlank() || featureId.equals(HASP_DEFAULT_FID)) {
                        continue;
                    }

                    SentinelFeature feature = new SentinelFeature();
                    feature.setFeatureId(featureId);
                    feature.setFeatureName(DomUtil.getStringOfElement(featureNode, "name"));

                    NodeList concurrencyNodeList = DomUtil.getNodeList(featureNode, "concurrency");
                    String concurrency = DomUtil.getStringOfElement(concurrencyNodeList, "seats");
                    feature.setConcurrency(concurrency);

                    NodeList licenseTypeNodeList = DomUtil.getNodeList(featureNode, "license");

                    String licenseType = DomUtil.getStringOfElement(licenseTypeNodeList, "license_type");
                    feature.setLicenseType(licenseType);

                    // Only expiration and trial licenses get an expiry value; other license types
                    // leave it unset.
                    if ("expiration".equals(licenseType)) {
                        String exp_date = DomUtil.getStringOfElement(licenseTypeNodeList, "exp_date");
                        feature.setExpDate(DomUtil.timeToString(exp_date));

                    } else if ("trial".equals(licenseType)) {
                        String time_start = DomUtil.getStringOfElement(licenseTypeNodeList, "time_start");
                        String total_time = DomUtil.getStringOfElement(licenseTypeNodeList, "total_time");

                        // An unstarted trial has no start time to add the total time to, so the
                        // literal marker is stored as the expiry text instead of a computed date.
                        if ("uninitialized".equals(time_start)) {
                            feature.setExpDate(time_start);
                        } else {
                            feature.setExpDate(DomUtil.timeToString(time_start, total_time));
                        }
                    }

                    this.featureList.add(feature);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[License] SentinelKey#parseKeyInfo faild to parse the following infomation.");
            System.out.println(info);
            return false;

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs only after a successful parse, once the reader is closed. Null ids sort first, and
        // ids compare as strings, so "10" sorts before "9".
        if (this.featureList != null && !this.featureList.isEmpty()) {
            Collections.sort(this.featureList, (f1, f2) -> {
                String id1 = (f1 == null) ? null : f1.getFeatureId();
                String id2 = (f2 == null) ? null : f2.getFeatureId();

                if (id1 == null && id2 == null) {
                    return 0;

                } else if (id1 == null) {
                    return -1;

                } else if (id2 == null) {
                    return 1;
                }

                return id1.compareTo(id2);
            });
        }

        return true;
    }

    /**
     * Copies logincount values from admin XML onto loaded features whose id matches featureid;
     * admin entries with no matching feature are ignored. Returns false only for blank input, a
     * missing root or a parsing exception.
     */
    protected boolean setAdminInfo(String info) {
        if (info == null || info.isBlank()) {
            return false;
        }

        Reader reader = null;

        try {
            reader = new StringReader(info);

            Element rootElem = DomUtil.getRootElement(reader);
            if (rootElem == null) {
                return false;
            }

            NodeList featureNodeList = rootElem.getElementsByTagName("feature");
            int numFeatures = (featureNodeList == null) ? 0 : featureNodeList.getLength();

            if (numFeatures > 0) {
                for (int i = 0; i < numFeatures; i++) {
                    Node featureNode = featureNodeList.item(i);
                    if (featureNode == null) {
                        continue;
                    }

                    String featureId = DomUtil.getStringOfElement(featureNode, "featureid");
                    if (featureId == null || featureId.isBlank() || featureId.equals(HASP_DEFAULT_FID)) {
                        continue;
                    }

                    // Without a prior setKeyInfo there is nothing to update, so every admin entry
                    // is skipped.
                    if (this.featureList == null || this.featureList.isEmpty()) {
                        continue;
                    }

                    // Every feature with a matching id gets the count, not only the first one.
                    for (SentinelFeature feature : this.featureList) {
                        if (feature == null) {
                            continue;
                        }

                        if (!featureId.equals(feature.getFeatureId())) {
                            continue;
                        }

                        String loginCount = DomUtil.getStringOfElement(featureNode, "logincount");
                        feature.setLoginCount(loginCount);
                    }
                }

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[License] SentinelKey#setAdminInfo failed.");
            System.out.println(info);
            return false;

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Matches equals because both use only haspId; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return (this.haspId == null) ? 0 : this.haspId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        SentinelKey other = (SentinelKey) obj;
        // Two keys with null ids are equal; a null id never equals a non-null one.
        if (this.haspId == null) {
            if (this.haspId == other.haspId) {
                return true;
            } else {
                return false;
            }
        }

        return this.haspId.equals(other.haspId);
    }

    @Override
    public String toString() {
        if (this.haspId == null || this.haspId.isBlank()) {
            return "undefined";

        } else {
            return this.haspId;
        }
    }
}
