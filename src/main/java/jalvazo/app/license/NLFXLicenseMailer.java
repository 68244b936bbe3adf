/*
 * Builds a license-request email and hands it to the desktop's default mail client as a mailto
 * URI, with English or Japanese text chosen by a flag fixed at construction. sendMail is the entry
 * point: it checks that Desktop supports the MAIL action, asks getMailtoURI for a URI made from
 * the official address plus the URL-encoded subject and body, and calls Desktop.mail. If a check
 * fails, no URI is produced, or a step throws, the finally block shows a dialog listing the same
 * subject and body so the user can send them by hand. Both paths read the same template getters,
 * so template edits show up in both.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public final class NLFXLicenseMailer {

    private static final double TEXTAREA_WIDTH = 600.0;

    private static final double TEXTAREA_HEIGHT = 450.0;

    /**
     * Set once by a constructor and read by every text choice: dialog title, header, subject and
     * body.
     */
    private boolean japanese;

    /**
     * Takes the language from Environments.isJapanese(); the other constructor lets the caller
     * force a language.
     */
    protected NLFXLicenseMailer() {
	this(Environments.isJapanese());
    }

    protected NLFXLicenseMailer(boolean japanese) {
	this.japanese = japanese;
    }

    /**
     * Only builds the dialog and never shows it; NLFXMain applies the stylesheets and owner before
     * any content is set.
     */
    private Alert createMailingError() {
	Alert alert = new Alert(Alert.AlertType.ERROR);
	NLFXMain.initializeStyleSheets(alert);
	NLFXMain.initializeDialogOwner(alert);
	alert.setResizable(false);

	if (this.japanese) {
	    alert.setTitle("メールが送信できませんでした !!");
	    alert.setHeaderText(new StringBuilder()
		    .append("メールが送信できませんでした !!").append(System.lineSeparator())
		    .append("お手数ですが、別途手作業にて <")
		    .append(Environments.getAdvanceSoft().getOfficialMail()).append("> まで下記メールをご送信下さい。")
		    .toString());
	} else {
	    alert.setTitle("CANNOT SEND MAIL !!");
	    alert.setHeaderText(new StringBuilder()
		    .append("CANNOT SEND MAIL !!").append(System.lineSeparator())
		    .append("Please send the following mail to <")
		    .append(Environments.getAdvanceSoft().getOfficialMail()).append("> by yourself.").toString());
	}

	DialogPane dialogPane = alert.getDialogPane();
	// Replaces the default buttons with a single CLOSE, so the dialog can only be dismissed.
	dialogPane.getButtonTypes().clear();
	dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);

	// Read-only and not wrapped, with a monospace font so the padded field labels in the templates
	// stay lined up as they would in the mail.
	TextArea textArea = new TextArea();
	textArea.setEditable(false);
	textArea.setWrapText(false);
	textArea.setPrefWidth(TEXTAREA_WIDTH);
	textArea.setPrefHeight(TEXTAREA_HEIGHT);
	textArea.setStyle("-fx-font-family: monospace");

	String strSubject = null;
	if (this.japanese) {
	    strSubject = this.getMailSubjectJp();
	} else {
	    strSubject = this.getMailSubjectEn();
	}
	// Layout is a blank line, "SUBJECT:", a blank line and the subject, then two blank lines,
	// "CONTENT:", a blank line and the body.
	textArea.appendText(System.lineSeparator());
	textArea.appendText(new StringBuilder()
		.append("SUBJECT:").append(System.lineSeparator())
		.toString());
	textArea.appendText(System.lineSeparator());
	textArea.appendText(new StringBuilder()
		.append(strSubject).append(System.lineSeparator())
		.toString());

	String strBody = null;
	if (this.japanese) {
	    strBody = this.getMailBodyJp();
	} else {
	    strBody = this.getMailBodyEn();
	}
	textArea.appendText(System.lineSeparator());
	textArea.appendText(System.lineSeparator());
	textArea.appendText(new StringBuilder()
		.append("CONTENT:").append(System.lineSeparator())
		.toString());
	textArea.appendText(System.lineSeparator());
	textArea.appendText(new StringBuilder()
		.append(strBody).append(System.lineSeparator())
		.toString());

	dialogPane.setContent(new BorderPane(textArea));

	return alert;
    }

    protected void sendMail() {
	// Set to true only after Desktop.mail returns; the finally block reads it, so the early
	// returns below also end in the fallback dialog.
	boolean mailed = false;
	try {
	    if (!Desktop.isDesktopSupported()) {
		return;
	    }

	    Desktop desktop = Desktop.getDesktop();
	    if (!desktop.isSupported(Desktop.Action.MAIL)) {
		return;
	    }

	    try {
		URI mailto = this.getMailtoURI();
		if (mailto != null) {
		    desktop.mail(mailto);
		    mailed = true;
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	} finally {
	    // fall back to showing the mail text so the user can send it manually
	    if (!mailed) {
		Alert alert = this.createMailingError();
		if (alert != null) {
		    alert.showAndWait();
		}
	    }
	}
    }

    /**
     * Returns null if the subject or body encodes to null or empty. For subject "A B" the result
     * is "mailto:" + address + "?subject=A%20B&body=..." with the encoded body appended.
     */
    private URI getMailtoURI() throws URISyntaxException {
	String strMain = new StringBuilder()
		.append("mailto:").append(Environments.getAdvanceSoft().getOfficialMail())
		.toString();

	String strSubject = null;
	if (this.japanese) {
	    strSubject = this.getMailSubjectJp();
	} else {
	    strSubject = this.getMailSubjectEn();
	}
	strSubject = this.encodeURL(strSubject);
	if (strSubject == null || strSubject.isEmpty()) {
	    return null;
	}

	String strBody = null;
	if (this.japanese) {
	    strBody = this.getMailBodyJp();
	} else {
	    strBody = this.getMailBodyEn();
	}
	strBody = this.encodeURL(strBody);
	if (strBody == null || strBody.isEmpty()) {
	    return null;
	}

	String strTotal = new StringBuilder()
		.append(strMain)
		.append("?subject=").append(strSubject)
		.append("&body=").append(strBody)
		.toString();

	// Throws URISyntaxException if the combined string, including the official address, is not a
	// valid URI; sendMail's catch handles it.
	return new URI(strTotal);
    }

    /**
     * Null input gives null output. "License Request" becomes "License+Request" and then
     * "License%20Request"; a literal plus is already encoded as %2B, so the replacement touches
     * only spaces.
     */
    private String encodeURL(String text) {
	try {
	    text = text == null ? null : URLEncoder.encode(text, "UTF-8");
	    // URLEncoder writes spaces as '+', which mailto URIs do not decode
	    text = text == null ? null : text.replaceAll("\\+", "%20");

	    return text;

	} catch (UnsupportedEncodingException e) {
	    // UTF-8 is a charset every Java platform must support, so this branch is not expected to
	    // run.
	    return null;
	}
    }

    private String getMailSubjectEn() {
	return "Advance/NanoLabo License Request";
    }

    /**
     * Lines end with System.lineSeparator(), so the endings follow the platform in both the dialog
     * and the encoded mailto body.
     */
    private String getMailBodyEn() {
	String str = "To support center of Sample Labs Inc.";
	str += System.lineSeparator();
	str += System.lineSeparator();
	str += "Please write the following form, and send this mail.";
	str += System.lineSeparator();
	str += "We will provide the licensing code.";
	str += System.lineSeparator();
	str += System.lineSeparator();
	str += "--------------------------------------";
	str += System.lineSeparator();
	str += "- Affiliation        : ";
	str += System.lineSeparator();
	str += "- Name               : ";
	str += System.lineSeparator();
	str += "- Telephone          : ";
	str += System.lineSeparator();
	str += "- E-mail             : ";
	str += System.lineSeparator();
	str += "- License start date : ";
	str += System.lineSeparator();
	str += "- License period     : ";
	str += System.lineSeparator();
	str += "- Number of licenses : ";
	str += System.lineSeparator();
	str += "- License type       : TRIAL / PAID";
	str += System.lineSeparator();
	str += "--------------------------------------";
	str += System.lineSeparator();
	str += System.lineSeparator();
	return str;
    }

    private String getMailSubjectJp() {
	return "Advance/NanoLaboのライセンス発行依頼";
    }

    /**
     * Same structure as the English body, with bracketed placeholders and full-width spaces that
     * keep the field labels lined up.
     */
    private String getMailBodyJp() {
	String str = "サンプルラボ社　サポートセンター宛";
	str += System.lineSeparator();
	str += System.lineSeparator();
	str += "お手数ですが、以下の[ ]欄を記入して本メールを送信して下さい。";
	str += System.lineSeparator();
	str += "ご契約内容と照合し、原則5営業日以内にライセンスコードを返信いたします。";
	str += System.lineSeparator();
	str += System.lineSeparator();
	str += "ーーーーーーーー ここから ーーーーーーーー";
	str += System.lineSeparator();
	str += "法人名および部署名　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "担当者名　　　　　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "電話番号　　　　　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "メールアドレス　　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "ライセンス開始日　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "ライセンス期間　　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "ライセンス数　　　　：　[ご記入ください]";
	str += System.lineSeparator();
	str += "ライセンス種別　　　：　[トライアル／有償]";
	str += System.lineSeparator();
	str += "ーーーーーーーー ここまで ーーーーーーーー";
	str += System.lineSeparator();
	str += System.lineSeparator();
	return str;
    }

}
