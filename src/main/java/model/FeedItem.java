package model;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * An entry of the config: a channel (type AudioLive/VideoLive, url = its stream), a dashboard or
 * menu entry (News, Podcast, JsonFeed, Html, ...; url = its feed or page), or the station itself
 * (socials, contacts, privacy page). Only the fields an entry needs are set; the others stay "".
 */
public class FeedItem implements Serializable {

    public String type = "";
    public String title = "";
    public String url = "";
    public String imageUrl = "";
    /** "HTML" for a web page; "event" for an events feed; "" otherwise. */
    public String contentType = "";
    /** "bgOnair" makes the player use the on-air background instead of a blurred logo. */
    public String style = "";
    /** Lists of this entry are shown as a two-column grid. */
    public boolean grid = false;
    /** Text shown as the artist while no song is known. */
    public String artist = "";
    /** "" for a live channel. */
    public String podcastId = "";
    /** The stream carries song metadata. */
    public boolean hasMetadata = true;
    public String channelId = "";
    public String privacyPolicyUrl = "";
    public String tiktokUrl = "";
    public String facebookUrl = "";
    public String facebookPageId = "";
    public String twitterUrl = "";
    public String youtubeUrl = "";
    public String instagramUrl = "";
    public ArrayList<ContactItem> contacts = new ArrayList<>();

    /**
     * Transient, so a deserialized item has logoLoaded false and downloads its logo again on the
     * next getLogo().
     */
    private transient Bitmap logo;
    private transient boolean logoLoaded;

    static FeedItem fromJson(JSONObject json) {
        // Null in gives null out. The other fromJson methods of the model do not accept null.
        if (json == null) return null;
        FeedItem item = new FeedItem();
        item.type = json.optString("type", "");
        item.title = json.optString("title", "");
        item.url = json.optString("url", "");
        item.imageUrl = json.optString("imageUrl", "");
        item.contentType = json.optString("contentType", "");
        item.style = json.optString("style", "");
        item.grid = json.optBoolean("grid", false);
        item.artist = json.optString("artist", "");
        item.podcastId = json.optString("podcastId", "");
        // An absent hasMetadata means true, matching the field default.
        item.hasMetadata = json.optBoolean("hasMetadata", true);
        item.channelId = json.optString("channelId", "");
        item.privacyPolicyUrl = json.optString("privacyPolicyUrl", "");
        item.tiktokUrl = json.optString("tiktokUrl", "");
        item.facebookUrl = json.optString("facebookUrl", "");
        item.facebookPageId = json.optString("facebookPageId", "");
        item.twitterUrl = json.optString("twitterUrl", "");
        item.youtubeUrl = json.optString("youtubeUrl", "");
        item.instagramUrl = json.optString("instagramUrl", "");
        JSONArray contactArray = json.optJSONArray("contacts");
        if (contactArray != null) {
            for (int i = 0; i < contactArray.length(); i++) {
                JSONObject contact = contactArray.optJSONObject(i);
                // Contacts that are not objects are skipped. The rest keep document order.
                if (contact != null) item.contacts.add(ContactItem.fromJson(contact));
            }
        }
        return item;
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public ArrayList<ContactItem> getContacts() {
        // Never returns null.
        if (contacts == null) contacts = new ArrayList<>();
        return contacts;
    }

    /**
     * The logo of the entry, downloaded from imageUrl on the first call and kept; the default logo
     * when there is none. AppConfig.prepareLayout loads the channel logos ahead.
     */
    public Bitmap getLogo() {
        if (!logoLoaded) {
            // logoLoaded is set even when the download gives null. A failed download is not
            // retried, and the default logo is returned from then on.
            logo = AppConfig.loadBitmap(imageUrl);
            logoLoaded = true;
        }
        return logo != null ? logo : AppConfig.defaultLogo();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedItem)) return false;
        FeedItem other = (FeedItem) o;
        // Compares every parsed field, contacts included, but not the logo.
        return grid == other.grid
                && hasMetadata == other.hasMetadata
                && Objects.equals(type, other.type)
                && Objects.equals(title, other.title)
                && Objects.equals(url, other.url)
                && Objects.equals(imageUrl, other.imageUrl)
                && Objects.equals(contentType, other.contentType)
                && Objects.equals(style, other.style)
                && Objects.equals(artist, other.artist)
                && Objects.equals(podcastId, other.podcastId)
                && Objects.equals(channelId, other.channelId)
                && Objects.equals(privacyPolicyUrl, other.privacyPolicyUrl)
                && Objects.equals(tiktokUrl, other.tiktokUrl)
                && Objects.equals(facebookUrl, other.facebookUrl)
                && Objects.equals(facebookPageId, other.facebookPageId)
                && Objects.equals(twitterUrl, other.twitterUrl)
                && Objects.equals(youtubeUrl, other.youtubeUrl)
                && Objects.equals(instagramUrl, other.instagramUrl)
                && Objects.equals(getContacts(), other.getContacts());
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares. This holds because equal items always
        // agree on these five.
        return Objects.hash(type, title, url, channelId, podcastId);
    }

    @Override
    public String toString() {
        // Shows only type, title and url.
        return "FeedItem{type=" + type + ", title=" + title + ", url=" + url + "}";
    }

    public static class FeedItemBuilder {

        private final FeedItem item = new FeedItem();

        private FeedItemBuilder(String channelId) {
            // The builder sets channelId, type and title only. Every other field keeps its
            // default.
            item.channelId = channelId;
        }

        public static FeedItemBuilder create(String channelId) {
            return new FeedItemBuilder(channelId);
        }

        public FeedItemBuilder withType(String type) {
            item.type = type;
            return this;
        }

        public FeedItemBuilder withTitle(String title) {
            item.title = title;
            return this;
        }

        public FeedItem build() {
            // Returns the same instance on every call.
            return item;
        }
    }
}
