package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A news or event item. pubDate is in RSS form ("EEE, dd MMM yyyy HH:mm:ss Z"), eventDate is free
 * text, embedUrl a YouTube embed link, categoryMarkup the item's category record as text.
 */
public class NewsItem implements Serializable {

    /** The category of items that name none, and of the single list of showAll. */
    static final String DEFAULT_CATEGORY = "News";

    public String title = "";
    public String description = "";
    public String link = "";
    public String pubDate = "";
    public String eventDate = "";
    public String imageUrl = "";
    public String embedUrl = "";
    public String categoryMarkup = "";

    /**
     * Reads {"items": [...]} into category -> items, grouped by each item's "category" (items
     * without one go to "News"). With showAll every item goes into the single "News" list.
     */
    public static TreeMap<String, ArrayList<NewsItem>> parseCategorized(JSONObject json, boolean showAll) throws JSONException {
        // TreeMap keeps categories sorted by name in case-sensitive String order, not document
        // order.
        TreeMap<String, ArrayList<NewsItem>> categories = new TreeMap<>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            NewsItem item = new NewsItem();
            // title is required: one item without it makes the whole document throw.
            item.title = object.getString("title");
            item.description = object.optString("description", "");
            item.link = object.optString("link", "");
            item.pubDate = object.optString("pubDate", "");
            item.eventDate = object.optString("eventDate", "");
            item.imageUrl = object.optString("imageUrl", "");
            item.embedUrl = object.optString("embedUrl", "");
            item.categoryMarkup = object.optString("categoryMarkup", "");
            // With showAll, the item's own category is not read at all.
            String category = showAll ? DEFAULT_CATEGORY : object.optString("category", "");
            // An empty category string also goes to "News".
            if (category.equals("")) category = DEFAULT_CATEGORY;
            if (!categories.containsKey(category)) categories.put(category, new ArrayList<NewsItem>());
            categories.get(category).add(item);
        }
        return categories;
    }
}
