/*
 * Copies the title, description, image and media link of one video from a JSON object; missing
 * keys become empty strings.
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A video of a video podcast entry (PodcastCategory.getVideos()).
 */
public class PodcastVideo implements Serializable {

    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String mediaUrl = "";

    static PodcastVideo fromJson(JSONObject json) {
        PodcastVideo video = new PodcastVideo();
        video.title = json.optString("title", "");
        video.description = json.optString("description", "");
        video.imageUrl = json.optString("imageUrl", "");
        // No key is required, so an object without mediaUrl still yields a video whose link is
        // empty.
        video.mediaUrl = json.optString("mediaUrl", "");
        return video;
    }
}
