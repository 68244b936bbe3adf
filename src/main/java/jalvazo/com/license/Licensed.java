/*
 * Callback that License.start invokes, once per registration, after the license is found available
 * and accepted.
 */
package jalvazo.com.license;

@FunctionalInterface
public interface Licensed {

    public void onLicensed(License license);
}
