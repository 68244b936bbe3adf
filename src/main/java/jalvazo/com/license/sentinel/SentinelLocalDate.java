/*
 * Stores one ISO date in a data area of the Sentinel key, reached through the shared License
 * instance, with the text YYYY-MM-DD meaning no date. Each read or write logs in, does one
 * transfer at offset 0, checks the key's last error code and logs out in a finally block, so no
 * session stays open between calls. Failures are printed and swallowed: reads give null and writes
 * just return.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import jalvazo.com.license.License;

import java.time.LocalDate;

public final class SentinelLocalDate {

    private static final long HASP_FID = 0L;

    /**
     * Marks a cleared date; its length also sets the read buffer size, which exactly fits an ISO
     * date with a four-digit year.
     */
    private static final String DUMMY_DATE = "YYYY-MM-DD";

    private SentinelLicense license;

    public SentinelLocalDate() {
        // Fails at construction so later calls can use license without null checks.
        this.license = License.getInstance().asSentinel();
        if (this.license == null) {
            throw new RuntimeException("SentinelLicense is not defined.");
        }
    }

    public LocalDate readLocalDate() {
        Hasp hasp = this.license.login(HASP_FID);
        if (hasp == null) {
            return null;
        }

        LocalDate localDate = null;
        try {
            byte[] data = new byte[DUMMY_DATE.length()];
            // Reads exactly ten bytes; success is judged afterwards from getLastError.
            hasp.read(65524L, 0, data);

            int errorCode = hasp.getLastError();
            if (errorCode == 0) {
                try {
                    String strDate = new String(data);
                    // Blank text and the placeholder both mean no stored date, so the result stays
                    // null.
                    if (!strDate.isBlank() && !DUMMY_DATE.equals(strDate)) {
                        localDate = LocalDate.parse(strDate);
                    }
                } catch (Exception e) {
                    localDate = null;
                    System.out.println("[License] data of Hasp.HASP_FILEID_RW can't be parsed. It may be empty.");
                }
            } else {
                System.out.println("[License] Hasp.HASP_FILEID_RW can't be read. HaspStatus code is " + errorCode);
            }
        } catch (Throwable e) {
            localDate = null;
            e.printStackTrace();
            System.out.println("[License] error in reading Hasp.HASP_FILEID_RW.");
        } finally {
            this.license.logout(hasp);
        }

        return localDate;
    }

    public void writeLocalDate(LocalDate localDate) {
        // A null date is written as the placeholder, which readLocalDate then treats as empty.
        String strDate = localDate == null ? null : localDate.toString();
        if (strDate == null || strDate.isBlank()) {
            strDate = DUMMY_DATE;
        }

        Hasp hasp = this.license.login(HASP_FID);
        if (hasp == null) {
            return;
        }

        try {
            byte[] data = strDate.getBytes();
            hasp.write(65524L, 0, data);

            int errorCode = hasp.getLastError();
            if (errorCode != 0) {
                System.out.println("[License] Hasp.HASP_FILEID_RW can't be written. HaspStatus code is " + errorCode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("[License] error in writing Hasp.HASP_FILEID_RW.");
        } finally {
            this.license.logout(hasp);
        }
    }

    /**
     * Reads first so the key is written only when a real date is stored; this costs two login and
     * logout cycles.
     */
    public void removeLocalDate() {
        LocalDate localDate = this.readLocalDate();
        if (localDate != null) {
            this.writeLocalDate(null);
        }
    }

}
