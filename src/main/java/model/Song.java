package model;

import android.content.Context;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * A song: an entry of the last songs or a chart, the song-info answer for a title, or a favourite.
 * Two songs are the same song when title and artist match; favourites are found that way.
 */
public class Song implements Serializable {

    public String id = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String label = "";
    public String imageUrl = "";
    public String thumbnailUrl = "";
    public String movimenti = "";
    public String performers = "";
    public String position = "";
    public String radioDate = "";
    public String previewUrl = "";
    /** "Song", or "Podcast" for an episode (those open no details page). */
    public String type = "Song";
    public Boolean playable = true;
    /** null counts as enabled. */
    public Boolean detailsEnabled;

    /**
     * Reads one song. "title" and "artist" are required.
     */
    public static Song fromJson(JSONObject json) throws JSONException {
        Song song = new Song();
        // title and artist are required. One song without them fails the whole list it belongs to.
        song.title = json.getString("title");
        song.artist = json.getString("artist");
        song.id = json.optString("id", "");
        song.album = json.optString("album", "");
        song.label = json.optString("label", "");
        song.imageUrl = json.optString("imageUrl", "");
        song.thumbnailUrl = json.optString("thumbnailUrl", "");
        song.movimenti = json.optString("movimenti", "");
        song.performers = json.optString("performers", "");
        song.position = json.optString("position", "");
        song.radioDate = json.optString("radioDate", "");
        song.previewUrl = json.optString("previewUrl", "");
        song.type = json.optString("type", "Song");
        // An absent playable means true.
        song.playable = json.optBoolean("playable", true);
        // Absent gives null, which counts as enabled. A present value that org.json cannot read as
        // a boolean gives false.
        song.detailsEnabled = json.has("detailsEnabled") ? json.optBoolean("detailsEnabled") : null;
        return song;
    }

    /**
     * The song-info answer for what a channel plays; on a podcast channel the song is an episode.
     */
    public static Song fromJson(JSONObject json, boolean podcast) throws JSONException {
        Song song = fromJson(json);
        // Overrides any type from the document.
        if (podcast) song.type = "Podcast";
        return song;
    }

    /**
     * Reads {"songs": [...]}, the last songs, newest first.
     */
    public static ArrayList<Song> parseList(JSONObject json) throws JSONException {
        return parseArray(json.getJSONArray("songs"));
    }

    /**
     * Reads {"charts": [{"title", "songs": [...]}]} into chart name -> songs, in document order. A
     * chart without a title is keyed "charts".
     */
    public static LinkedHashMap<String, ArrayList<Song>> parseCategories(JSONObject json) throws JSONException {
        LinkedHashMap<String, ArrayList<Song>> categories = new LinkedHashMap<>();
        JSONArray charts = json.getJSONArray("charts");
        for (int i = 0; i < charts.length(); i++) {
            JSONObject chart = charts.getJSONObject(i);
            String title = chart.optString("title", "");
            // Charts with the same title, or several without one, share a key. The last one's
            // songs win, at the first one's position.
            categories.put(title.equals("") ? "charts" : title, parseArray(chart.getJSONArray("songs")));
        }
        return categories;
    }

    private static ArrayList<Song> parseArray(JSONArray array) throws JSONException {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            songs.add(fromJson(array.getJSONObject(i)));
        }
        return songs;
    }

    public boolean isFavorite() {
        ArrayList<Song> favorites = RadioTelveniaApplication.getFavoriteSongs();
        // contains goes by equals, so a favourite is found by title and artist only.
        return favorites != null && favorites.contains(this);
    }

    /**
     * Removes the song from the stored favourites; false when it was not one.
     */
    public boolean delete(Context context) {
        ArrayList<Song> favorites = RadioTelveniaApplication.getFavoriteSongs();
        if (favorites == null || !favorites.contains(this)) return false;
        // Works on a new list, so the application's list is replaced through setFavoriteSongs, not
        // changed in place.
        ArrayList<Song> updated = new ArrayList<>(favorites);
        updated.remove(this);
        RadioTelveniaApplication.setFavoriteSongs(updated, context);
        return true;
    }

    /**
     * Puts the song back into the stored favourites at position (at the end when the list has
     * become shorter); false when it is a favourite already. Position 0 adds a new favourite on top.
     */
    public boolean restore(Context context, Integer position) {
        ArrayList<Song> favorites = RadioTelveniaApplication.getFavoriteSongs();
        ArrayList<Song> updated = favorites != null ? new ArrayList<>(favorites) : new ArrayList<Song>();
        if (updated.contains(this)) return false;
        // Null or negative gives 0. For example, position 5 with 3 favourites gives 3, the end.
        int index = position == null || position < 0 ? 0 : Math.min(position, updated.size());
        updated.add(index, this);
        RadioTelveniaApplication.setFavoriteSongs(updated, context);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song other = (Song) o;
        // Only title and artist count. Songs differing in album or image are the same song, and
        // hashCode hashes the same two fields.
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist);
    }

    public static class Builder {

        private final Song song = new Song();

        /**
         * Only title and artist are set here. setUrl adds the cover, and the rest keep their
         * defaults.
         */
        private Builder(String title, String artist) {
            song.title = title;
            song.artist = artist;
        }

        public static Builder create(String title, String artist) {
            return new Builder(title, artist);
        }

        /**
         * The cover image of the song.
         */
        public Builder setUrl(String url) {
            song.imageUrl = url;
            return this;
        }

        public Song build() {
            // Returns the same instance on every call.
            return song;
        }
    }
}
