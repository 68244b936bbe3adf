/*
 * Outcomes of the acceptance check; License treats every value except NOT_ACCEPTED as accepted.
 */
package jalvazo.com.license;

public enum LicenseAccepted {

    ACCEPTED,

    ACCEPTED_BUT_ILLEGAL_VERSION,

    ACCEPTED_BUT_OLD_TYPE,

    NOT_ACCEPTED
}
