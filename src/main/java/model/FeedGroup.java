/*
 * Holds a titled list of feed entries read from JSON; fromJson fills it once, passing each object
 * of "items" to FeedItem.fromJson, and getItems returns that same list.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A group of dashboard entries; the dashboards show the items of the first group as buttons.
 */
public class FeedGroup {

    public String title = "";
    private ArrayList<FeedItem> items = new ArrayList<>();

    static FeedGroup fromJson(JSONObject json) {
        FeedGroup group = new FeedGroup();
        group.title = json.optString("title", "");
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object elements are skipped, so the list can be shorter than the array.
                if (item != null) group.items.add(FeedItem.fromJson(item));
            }
        }
        return group;
    }

    public ArrayList<FeedItem> getItems() {
        // Guards against a null list, so callers never get null.
        if (items == null) items = new ArrayList<>();
        return items;
    }
}
