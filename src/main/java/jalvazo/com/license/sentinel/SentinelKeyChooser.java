/*
 * Picks one SentinelKey from the detected keys. chooserByKeyId builds a chooser that returns the
 * first key whose id equals the target, or null when none matches.
 */
package jalvazo.com.license.sentinel;

import java.util.List;

@FunctionalInterface
public interface SentinelKeyChooser {

    public SentinelKey chooseSentinelKey(List<SentinelKey> sentinelKeyList);

    /**
     * Returns null instead of a chooser for a blank target, so callers must check the result
     * before using it.
     */
    public static SentinelKeyChooser chooserByKeyId(String targetKeyId) {
        if (targetKeyId == null || targetKeyId.isBlank()) {
            return null;
        }

        return (sentinelKeyList) -> {
            if (sentinelKeyList == null || sentinelKeyList.isEmpty()) {
                return null;
            }

            for (SentinelKey sentinelKey : sentinelKeyList) {
                if (sentinelKey == null) {
                    continue;
                }

                String keyId = sentinelKey.getHaspId();
                if (keyId != null && keyId.equals(targetKeyId)) {
                    return sentinelKey;
                }
            }

            return null;
        };
    }
}
