package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One broadcast frequency: where (description) and what (frequency), e.g. "Milano" and "101.5 FM".
 */
public class FrequencyItem implements Serializable {

    public String description = "";
    public String frequency = "";

    /**
     * Reads {"frequencies": [{"description", "frequency"}]}. A document without the array throws.
     */
    public static ArrayList<FrequencyItem> parseList(JSONObject json) throws JSONException {
        ArrayList<FrequencyItem> items = new ArrayList<>();
        // Throws when "frequencies" is missing. getJSONObject also throws on a non-object element,
        // so one bad element fails the whole list.
        JSONArray array = json.getJSONArray("frequencies");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            FrequencyItem item = new FrequencyItem();
            // A missing description or frequency becomes "".
            item.description = object.optString("description", "");
            item.frequency = object.optString("frequency", "");
            items.add(item);
        }
        return items;
    }
}
