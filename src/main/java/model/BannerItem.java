package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A banner of the banner list: the image, the link it opens and how long it stays, in seconds
 * (0 means the interval of the config).
 */
public class BannerItem {

    public String imageUrl = "";
    public String linkUrl = "";
    public int duration = 0;

    /**
     * The rotating banners, from {"banners": [...]}. A document without that array throws, so the
     * caller falls back to its ads.
     */
    public static ArrayList<BannerItem> bannersFromJson(JSONObject json) throws JSONException {
        return fromArray(json.getJSONArray("banners"));
    }

    /**
     * The placeholder images, from {"placeholders": [...]}; none when the array is absent.
     */
    public static ArrayList<BannerItem> placeholdersFromJson(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("placeholders");
        // A new list on every call, empty when there are no placeholders.
        return array != null ? fromArray(array) : new ArrayList<BannerItem>();
    }

    private static ArrayList<BannerItem> fromArray(JSONArray array) throws JSONException {
        ArrayList<BannerItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            BannerItem item = new BannerItem();
            // imageUrl is required. A banner without it throws, and the whole list is rejected.
            item.imageUrl = object.getString("imageUrl");
            item.linkUrl = object.optString("linkUrl", "");
            // 0 when absent, so the config's banner interval applies.
            item.duration = object.optInt("duration", 0);
            items.add(item);
        }
        return items;
    }
}
