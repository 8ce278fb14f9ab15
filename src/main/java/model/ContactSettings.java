package model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Contact and info values of the station: web sites, e-mail, phone, WhatsApp and Telegram, the
 * cookie policy page and the "powered by" mode of the info page ("0" hides the strip, "1" shows it,
 * "2" also makes its logos open their sites).
 */
public class ContactSettings implements Serializable {

    public String websiteUrl = "";
    public String websiteUrl2 = "";
    public String emailAddress = "";
    public String whatsappNumber = "";
    public String phoneNumber = "";
    public String telegramHandle = "";
    public String cookieUrl = "";
    public String brandMode = "0";

    /**
     * A null document gives all defaults: every string "" and brandMode "0", which hides the
     * powered-by strip.
     */
    static ContactSettings fromJson(JSONObject json) {
        ContactSettings settings = new ContactSettings();
        if (json != null) {
            settings.websiteUrl = json.optString("websiteUrl", "");
            settings.websiteUrl2 = json.optString("websiteUrl2", "");
            settings.emailAddress = json.optString("emailAddress", "");
            settings.whatsappNumber = json.optString("whatsappNumber", "");
            settings.phoneNumber = json.optString("phoneNumber", "");
            settings.telegramHandle = json.optString("telegramHandle", "");
            settings.cookieUrl = json.optString("cookieUrl", "");
            // A missing brandMode also means "0", so the strip stays hidden.
            settings.brandMode = json.optString("brandMode", "0");
        }
        return settings;
    }
}
