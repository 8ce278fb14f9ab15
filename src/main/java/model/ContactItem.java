package model;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * One button of the contacts dashboard: the key chooses its icon and action (facebook, tiktok,
 * instagram, youtube, twitter, whatsapp, selfie), the label is its text. Entries without a type
 * are skipped by the dashboard.
 */
public class ContactItem implements Serializable {

    public String type = "";
    public String key = "";
    public String label = "";

    /**
     * Missing fields become "", so no parsed field is null. An entry whose type stays "" is
     * skipped by the dashboard.
     */
    static ContactItem fromJson(JSONObject json) {
        ContactItem item = new ContactItem();
        item.type = json.optString("type", "");
        item.key = json.optString("key", "");
        item.label = json.optString("label", "");
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItem)) return false;
        ContactItem other = (ContactItem) o;
        // Compares the same three fields that hashCode hashes, so equal items also hash alike.
        return Objects.equals(type, other.type)
                && Objects.equals(key, other.key)
                && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key, label);
    }

    public static class Builder {

        private final ContactItem item = new ContactItem();

        private Builder(String type) {
            item.type = type;
        }

        /**
         * type is set only here. The other fields keep "" unless set.
         */
        public static Builder create(String type) {
            return new Builder(type);
        }

        public Builder withKey(String key) {
            item.key = key;
            return this;
        }

        public Builder withLabel(String label) {
            item.label = label;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build() still change
         * it.
         */
        public ContactItem build() {
            return item;
        }
    }
}
