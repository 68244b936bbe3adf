/*
 * Flags shared by all checkers during one check run. showingSuccess is fixed when the object is
 * built and says whether a success dialog is wanted. The guidance and resolved-error flags start
 * false and can be set by a checker for later checkers to read.
 */
package jalvazo.app.license;

public final class CheckingLicenseStatus {

    private boolean showingSuccess;

    private boolean showingGuidance;

    private boolean resolvedError;

    protected CheckingLicenseStatus(boolean showingSuccess) {
        super();

        this.showingSuccess = showingSuccess;
        this.showingGuidance = false;
        this.resolvedError = false;
    }

    public boolean isShowingSuccess() {
        return this.showingSuccess;
    }

    public boolean isShowingGuidance() {
        return this.showingGuidance;
    }

    public void setShowingGuidance(boolean showingGuidance) {
        this.showingGuidance = showingGuidance;
    }

    public boolean isResolvedError() {
        return this.resolvedError;
    }

    public void setResolvedError(boolean resolvedError) {
        this.resolvedError = resolvedError;
    }
}
