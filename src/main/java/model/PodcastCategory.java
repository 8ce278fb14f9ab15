package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An entry of a podcast catalogue: an episode (mediaUrl to play, audio or video by mediaType), an
 * external link, or a video podcast entry holding videos. It also carries the images and texts of
 * the category and group (series) it belongs to, so lists can show them.
 *
 * The id has the form "podcast_id~Series~Category~index", where index counts the entries of the
 * category that are not videos: the Android Auto service plays "podcast_id" media ids by that
 * index in the category list without its videos.
 */
public class PodcastCategory implements Serializable {

    /**
     * Ids of playable entries start with this. The Android Auto service looks them up by the
     * trailing index.
     */
    static final String ID_PREFIX = "podcast_id";
    /**
     * Series name for category documents. Entries of this series get seriesName "", and so does a
     * catalogue group titled "default".
     */
    static final String DEFAULT_SERIES = "default";

    public String id = "";
    public String title = "";
    /** HTML text of the details page. */
    public String description = "";
    /** Plain text of the list row; summary when empty. */
    public String content = "";
    public String summary = "";
    /** "" plays the entry at once; anything else opens its details page first. */
    public String details = "";
    public String mediaUrl = "";
    /** "audio" or "video" (anything containing "video" is played as video). */
    public String mediaType = "audio";
    public String link = "";
    public String imageUrl = "";
    public String fallbackImageUrl = "";
    public String categoryImage = "";
    public String categoryDescription = "";
    public String groupImage = "";
    public String seriesName = "";
    public String artist = "";
    public String album = "";
    private ArrayList<PodcastVideo> videos = new ArrayList<>();

    public ArrayList<PodcastVideo> getVideos() {
        if (videos == null) videos = new ArrayList<>();
        return videos;
    }

    /**
     * Reads the podcast groups document {"groups": [{"title", "groupImage", "categories": [...]}]}
     * into series -> category -> entries.
     */
    public static TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> parseCatalog(JSONObject json) throws JSONException {
        // TreeMaps sort series and categories by name, so findBySearch scans them in name order,
        // not document order.
        TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> catalog = new TreeMap<>();
        JSONArray groups = json.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String series = group.getString("title");
            TreeMap<String, ArrayList<PodcastCategory>> categories = parseCategoryArray(group.getJSONArray("categories"), series);
            for (ArrayList<PodcastCategory> entries : categories.values()) {
                for (PodcastCategory entry : entries) {
                    // Set after parsing because parseCategoryArray does not see the group. Every
                    // entry of the group gets the same image.
                    entry.groupImage = group.optString("groupImage", "");
                }
            }
            // A later group with the same title replaces an earlier one.
            catalog.put(series, categories);
        }
        return catalog;
    }

    /**
     * Reads a category document {"categories": [{"title", "categoryImage", "categoryDescription",
     * "episodes": [...]}]} (JSON feeds, video podcasts) into category -> entries.
     */
    public static TreeMap<String, ArrayList<PodcastCategory>> parseCategories(JSONObject json) throws JSONException {
        return parseCategoryArray(json.getJSONArray("categories"), DEFAULT_SERIES);
    }

    private static TreeMap<String, ArrayList<PodcastCategory>> parseCategoryArray(JSONArray array, String series) throws JSONException {
        TreeMap<String, ArrayList<PodcastCategory>> categories = new TreeMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.getJSONObject(i);
            String name = category.getString("title");
            ArrayList<PodcastCategory> entries = new ArrayList<>();
            // Each category must have an "episodes" array, or the whole document throws.
            JSONArray episodes = category.getJSONArray("episodes");
            // index counts only non-video entries, while n counts all of them. For example, audio,
            // video, audio gives "podcast_id~S~C~0", "video~S~C~1", "podcast_id~S~C~1".
            int index = 0;
            for (int n = 0; n < episodes.length(); n++) {
                PodcastCategory entry = fromJson(episodes.getJSONObject(n));
                // Category documents pass DEFAULT_SERIES, so their entries show no series name.
                entry.seriesName = series.equals(DEFAULT_SERIES) ? "" : series;
                entry.categoryImage = category.optString("categoryImage", "");
                entry.categoryDescription = category.optString("categoryDescription", "");
                // An entry without an album takes the category name.
                if (entry.album.equals("")) entry.album = name;
                // Any mediaType containing "video", such as "video/mp4", counts as video and does
                // not advance index.
                if (entry.mediaType.contains("video")) {
                    entry.id = "video~" + series + "~" + name + "~" + n;
                } else {
                    entry.id = ID_PREFIX + "~" + series + "~" + name + "~" + index;
                    index++;
                }
                entries.add(entry);
            }
            // A later category with the same name replaces an earlier one, ids included.
            categories.put(name, entries);
        }
        return categories;
    }

    private static PodcastCategory fromJson(JSONObject json) throws JSONException {
        PodcastCategory entry = new PodcastCategory();
        // title is required for every entry.
        entry.title = json.getString("title");
        entry.description = json.optString("description", "");
        entry.content = json.optString("content", "");
        entry.summary = json.optString("summary", "");
        entry.details = json.optString("details", "");
        entry.mediaUrl = json.optString("mediaUrl", "");
        entry.mediaType = json.optString("mediaType", "audio");
        entry.link = json.optString("link", "");
        entry.imageUrl = json.optString("imageUrl", "");
        entry.fallbackImageUrl = json.optString("fallbackImageUrl", "");
        entry.artist = json.optString("artist", "");
        entry.album = json.optString("album", "");
        JSONArray videos = json.optJSONArray("videos");
        if (videos != null) {
            for (int i = 0; i < videos.length(); i++) {
                // A non-object element of "videos" throws and fails the whole document.
                entry.getVideos().add(PodcastVideo.fromJson(videos.getJSONObject(i)));
            }
        }
        return entry;
    }

    /**
     * A loose, case-insensitive match for voice search: either text contains the other.
     */
    public static boolean matchesSearch(String query, String name) {
        if (query == null || name == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device language, for example the
        // Turkish dotless i.
        String q = query.trim().toLowerCase(Locale.ROOT);
        String n = name.trim().toLowerCase(Locale.ROOT);
        // Empty texts never match, since "" is contained in every string.
        if (q.isEmpty() || n.isEmpty()) return false;
        // Matches both ways. Query "rock" matches "Rock Classics", and query "morning show
        // podcast" matches the name "Morning Show".
        return n.contains(q) || q.contains(n);
    }

    /**
     * The first playable (not video) entry whose title, category or series matches the query;
     * null when none does.
     */
    public static PodcastCategory findBySearch(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> catalog, String query) {
        if (catalog == null) return null;
        for (Map.Entry<String, TreeMap<String, ArrayList<PodcastCategory>>> series : catalog.entrySet()) {
            for (Map.Entry<String, ArrayList<PodcastCategory>> category : series.getValue().entrySet()) {
                // When the series or category matches, the first playable entry of that category
                // is returned, whatever its title.
                boolean groupMatches = matchesSearch(query, series.getKey()) || matchesSearch(query, category.getKey());
                for (PodcastCategory entry : category.getValue()) {
                    // Videos and entries without mediaUrl (external links) are never returned.
                    if (entry.mediaType.contains("video") || entry.mediaUrl.equals("")) continue;
                    if (groupMatches || matchesSearch(query, entry.title)) return entry;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PodcastCategory)) return false;
        PodcastCategory other = (PodcastCategory) o;
        // Compares id, title and mediaUrl, the same fields hashCode uses.
        return Objects.equals(id, other.id) && Objects.equals(title, other.title) && Objects.equals(mediaUrl, other.mediaUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, mediaUrl);
    }

    public static class Builder {

        private final PodcastCategory entry = new PodcastCategory();

        /**
         * A playable entry for the preview of a chart song.
         */
        public static Builder fromSong(String id, Song song) {
            Builder builder = new Builder();
            builder.entry.id = id;
            builder.entry.title = song.title;
            // seriesName is the artist, so lists show the artist where a podcast shows its series.
            // details stays "", so the entry plays at once.
            builder.entry.seriesName = song.artist;
            builder.entry.artist = song.artist;
            builder.entry.album = song.album;
            builder.entry.imageUrl = song.imageUrl;
            builder.entry.mediaUrl = song.previewUrl;
            builder.entry.mediaType = "audio";
            return builder;
        }

        public PodcastCategory build() {
            return entry;
        }
    }
}
