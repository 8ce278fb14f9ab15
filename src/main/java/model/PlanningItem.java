package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A programme of the weekly schedule: title, start and end ("HH:mm"), texts and up to three
 * images (each medium and thumbnail).
 */
public class PlanningItem implements Serializable {

    /** The day codes of the schedule, as PlayFragment.getCurrentDayCode() gives them. */
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    public String title = "";
    public String startTime = "";
    public String endTime = "";
    public String description = "";
    public String shortDescription = "";
    public String imageUrl = "";
    public String imgThumb = "";
    public String imgMediumHQ = "";
    public String imgThumbHq = "";
    public String imgMedium3 = "";
    public String imgThumb3 = "";
    public String notificationImageUrl = "";
    /** Shown instead of startTime when set, e.g. "22:00 yesterday" for a show running past midnight. */
    public String startTimeLabel;

    /**
     * Reads {"mon": [...], ..., "sun": [...]} into day code -> programmes. Every day is in the
     * result, empty when the document has no list for it; a document with no day at all throws.
     */
    public static HashMap<String, ArrayList<PlanningItem>> parsePlannings(JSONObject json) throws JSONException {
        HashMap<String, ArrayList<PlanningItem>> plannings = new HashMap<>();
        boolean anyDay = false;
        // Every day code gets a list, so get(day) for these codes never returns null.
        for (String day : DAYS) {
            ArrayList<PlanningItem> items = new ArrayList<>();
            // A day key holding something other than an array throws.
            if (json.has(day)) {
                anyDay = true;
                JSONArray array = json.getJSONArray(day);
                for (int i = 0; i < array.length(); i++) {
                    items.add(fromJson(array.getJSONObject(i)));
                }
            }
            plannings.put(day, items);
        }
        // At least one day key must exist, though its list may be empty: {"mon": []} passes.
        if (!anyDay) throw new JSONException("No schedule day in the document");
        return plannings;
    }

    private static PlanningItem fromJson(JSONObject json) throws JSONException {
        PlanningItem item = new PlanningItem();
        // title, startTime and endTime are required. One incomplete programme fails the whole
        // schedule.
        item.title = json.getString("title");
        item.startTime = json.getString("startTime");
        item.endTime = json.getString("endTime");
        item.description = json.optString("description", "");
        item.shortDescription = json.optString("shortDescription", "");
        item.imageUrl = json.optString("imageUrl", "");
        item.imgThumb = json.optString("imgThumb", "");
        item.imgMediumHQ = json.optString("imgMediumHQ", "");
        item.imgThumbHq = json.optString("imgThumbHq", "");
        item.imgMedium3 = json.optString("imgMedium3", "");
        item.imgThumb3 = json.optString("imgThumb3", "");
        // Falls back to imageUrl, so imageUrl must be read before this line.
        item.notificationImageUrl = json.optString("notificationImageUrl", item.imageUrl);
        return item;
    }

    /**
     * The images of the programme for the cover slideshow; always at least one entry.
     */
    public ArrayList<String> getCovers() {
        ArrayList<String> covers = new ArrayList<>();
        // The order imageUrl, imgMediumHQ, imgMedium3 is the order of the slideshow.
        for (String url : new String[]{imageUrl, imgMediumHQ, imgMedium3}) {
            // The literal text "null" is skipped like an empty value.
            if (url != null && !url.equals("") && !url.equals("null")) covers.add(url);
        }
        // With no usable image, imageUrl is added anyway (possibly "" or "null"), so the list is
        // never empty.
        if (covers.isEmpty()) covers.add(imageUrl);
        return covers;
    }
}
