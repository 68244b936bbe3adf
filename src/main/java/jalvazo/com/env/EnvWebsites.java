/*
 * Builds the fixed web addresses the program opens, plus the browser data folder under the system
 * folder. Vendor pages are the VENDOR base with a path appended, manual pages are QE_DOC with a
 * page name, and the rest are constant strings; nothing is fetched or checked.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * The web pages the program opens. The vendor's own pages are placeholders.
 */
public final class EnvWebsites {

    private static final String VENDOR = "https://www.vendor.example/";

    private static final String QE_DOC = "https://www.quantum-espresso.org/Doc/";

    /**
     * The fixed documents version, used when latest is false.
     */
    private static final String DOC_VERSION = "3.1";

    EnvWebsites() {
    }

    /**
     * The browser data folder &lt;system&gt;/webdata&lt;suffix&gt;; null without a system folder.
     */
    public String getWebdataPath(String suffix) {
        // The system folder is looked up, and made if missing, on every call; without it no data
        // folder can be named.
        String sysPath = Environments.getSystemPathRegular();
        if (sysPath == null) {
            return null;
        }
        // A null suffix counts as empty, so getWebdataPath(null) ends in webdata and
        // getWebdataPath("2") ends in webdata2.
        return new File(sysPath, "webdata" + (suffix == null ? "" : suffix)).getPath();
    }

    public String getDocumentsWebsiteEN(boolean latest) {
        // latest true gives the en/documents/latest/ page and false gives the en/documents/3.1/
        // page; both keep the trailing slash.
        return VENDOR + "en/documents/" + (latest ? "latest" : DOC_VERSION) + "/";
    }

    public String getDocumentsWebsiteJP(boolean latest) {
        // Same as the English form, with the ja language path.
        return VENDOR + "ja/documents/" + (latest ? "latest" : DOC_VERSION) + "/";
    }

    public String getAdvanceSoftWebsite() {
        return VENDOR;
    }

    /**
     * The product getters share the pattern language/products/product/, with brochure.pdf added
     * for the PDF forms. The chatbot page has no language path, and the ffdb page sits under the
     * English path only.
     */
    public String getAdvancePhaseWebsite() {
        return VENDOR + "en/products/dft/";
    }

    public String getAdvanceNanoLaboWebsiteEN() {
        return VENDOR + "en/products/modeling/";
    }

    public String getAdvanceNanoLaboWebsiteJP() {
        return VENDOR + "ja/products/modeling/";
    }

    public String getAdvanceNanoLaboPdfWebsiteEN() {
        return VENDOR + "en/products/modeling/brochure.pdf";
    }

    public String getAdvanceNanoLaboPdfWebsiteJP() {
        return VENDOR + "ja/products/modeling/brochure.pdf";
    }

    public String getAdvanceNanoLaboChatbotWebsite() {
        return VENDOR + "chatbot/";
    }

    public String getAdvanceNeuralMDWebsiteEN() {
        return VENDOR + "en/products/nnp/";
    }

    public String getAdvanceNeuralMDWebsiteJP() {
        return VENDOR + "ja/products/nnp/";
    }

    public String getAdvanceNeuralMDPdfWebsiteEN() {
        return VENDOR + "en/products/nnp/brochure.pdf";
    }

    public String getAdvanceNeuralMDPdfWebsiteJP() {
        return VENDOR + "ja/products/nnp/brochure.pdf";
    }

    public String getAdvanceNeuralMDFfdbWebsite() {
        return VENDOR + "en/products/nnp/ffdb/";
    }

    public String getEspressoWebsite() {
        return "https://www.quantum-espresso.org/";
    }

    public String getPseudoWebsite() {
        return "https://www.quantum-espresso.org/pseudopotentials/";
    }

    public String getManPwscfWebsite() {
        // Each manual getter appends one input-description page name to QE_DOC, e.g. INPUT_PW.html
        // here.
        return QE_DOC + "INPUT_PW.html";
    }

    public String getManPPWebsite() {
        return QE_DOC + "INPUT_PP.html";
    }

    public String getManDosWebsite() {
        return QE_DOC + "INPUT_DOS.html";
    }

    public String getManProjwfcWebsite() {
        return QE_DOC + "INPUT_PROJWFC.html";
    }

    public String getManBandsWebsite() {
        return QE_DOC + "INPUT_BANDS.html";
    }

    public String getManCPWebSite() {
        return QE_DOC + "INPUT_CP.html";
    }

    public String getManTurboLanczosWebsite() {
        return QE_DOC + "INPUT_Lanczos.html";
    }

    public String getManTurboEelsWebsite() {
        return QE_DOC + "INPUT_EELS.html";
    }

    public String getManTurboSpectrumWebsite() {
        return QE_DOC + "INPUT_Spectrum.html";
    }

    public String getManPhWebsite() {
        return QE_DOC + "INPUT_PH.html";
    }

    public String getManQ2rWebsite() {
        return QE_DOC + "INPUT_Q2R.html";
    }

    public String getManDynmatWebsite() {
        return QE_DOC + "INPUT_DYNMAT.html";
    }

    public String getManMatdynWebsite() {
        return QE_DOC + "INPUT_MATDYN.html";
    }

    public String getManNebWebsite() {
        return QE_DOC + "INPUT_NEB.html";
    }

    /**
     * The remaining addresses stand on their own and use no base constant.
     */
    public String getLammpsWebsite() {
        return "https://www.lammps.org/";
    }

    public String getManLammpsWebsite() {
        return "https://docs.lammps.org/Manual.html";
    }

    public String getThreeBodyTBWebsite() {
        return "https://github.com/usnistgov/ThreeBodyTB.jl";
    }

    public String getManThreeBodyTBWebsite() {
        return "https://pages.nist.gov/ThreeBodyTB.jl/";
    }

    public String getMatlantisWebsiteEN() {
        return "https://matlantis.com/";
    }

    public String getMatlantisWebsiteJP() {
        return "https://matlantis.com/ja/";
    }
}
