/*
 * Feeds SentinelKey an XML key-info document and checks the key id, host name and feature list it
 * yields. It also checks that SentinelActivator reports a failed C2V creation to its callback.
 */
package jalvazo.com.license.sentinel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SentinelTest {

    @Test
    void keyInfoIsParsed() {
        // The XML lists features with ids 0, 3, 1, 2, 4. The expected ids are 1, 2, 3, 4, so
        // feature 0 is left out and the rest are sorted by id.
        String info = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><hasp_info><hasp><id>987654321</id>"
                + "<license_manager><hostname>keyhost</hostname></license_manager>"
                + "<feature><name>Default</name><id>0</id></feature>"
                + "<feature><name>Jupyter</name><id>3</id><concurrency><seats>1</seats></concurrency>"
                + "<license><license_type>trial</license_type><time_start>1893456000</time_start>"
                + "<total_time>86400</total_time></license></feature>"
                + "<feature><name>Base</name><id>1</id><concurrency><seats>5</seats></concurrency>"
                + "<license><license_type>expiration</license_type><exp_date>1893456000</exp_date></license></feature>"
                + "<feature><name>Pro</name><id>2</id><license><license_type>trial</license_type>"
                + "<time_start>uninitialized</time_start></license></feature>"
                + "<feature><name>Tool</name><id>4</id><license><license_type>perpetual</license_type></license></feature>"
                + "</hasp></hasp_info>";

        SentinelKey key = new SentinelKey();
        assertTrue(key.setKeyInfo(info));
        assertEquals("987654321", key.getHaspId());
        assertEquals("keyhost", key.getHostName());

        SentinelFeature[] features = key.getFeatures();
        assertArrayEquals(new String[] { "1", "2", "3", "4" },
                Arrays.stream(features).map(SentinelFeature::getFeatureId).toArray());
        assertEquals("Base", features[0].getFeatureName());
        assertEquals("5", features[0].getConcurrency());
        // An expiration license shows exp_date, given in seconds, as a date. The trial one adds
        // total_time to time_start: 86400 seconds later gives "Jan 2, 2030".
        assertEquals("Jan 1, 2030", features[0].getExpDate());
        // An "uninitialized" time_start is passed through as text, and a perpetual license has no
        // expiry date.
        assertEquals("uninitialized", features[1].getExpDate());
        assertEquals("Jan 2, 2030", features[2].getExpDate());
        assertNull(features[3].getExpDate());

        // XML that is never closed makes setKeyInfo return false.
        assertFalse(new SentinelKey().setKeyInfo("<hasp_info><hasp>"));
    }

    @Test
    void createC2VReportsFailure() {
        List<Boolean> reports = new ArrayList<Boolean>();
        // The callback receives each result. The activator is a singleton, so the finally block
        // removes the callback.
        SentinelActivator.getInstance().setOnCreatedC2V(reports::add);
        try {
            assertFalse(SentinelActivator.getInstance().createC2V());
            assertEquals(List.of(false), reports);
        } finally {
            SentinelActivator.getInstance().setOnCreatedC2V(null);
        }
    }
}
