/*
 * Checks each address UrlBuilder builds against the backend_base_url string resource, then fetches
 * it and looks for an expected fragment in the reply, so a wrong path or query fails on the
 * response as well as on the prefix.
 */
package app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvenia.globusnetworkitalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.AppRunner;

@RunWith(AppRunner.class)
public class UrlBuilderTest {

    /** Each backend address is built from backend_base_url, and the stand-in backend answers it. */
    @Test
    public void everyAddressComesFromTheBaseAndReachesTheBackend() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.backend_base_url);
        // Only the config address is checked in full: the base, then config/, then the id, so
        // "502" gives base + "config/502".
        assertEquals(base + "config/502", UrlBuilder.buildAppConfigUrl("502"));
        // Each row pairs an address with a fragment its body must contain: JSON keys for the JSON
        // calls, text from the song lookup, and the VAST root for the ad tag.
        String[][] calls = {
                {UrlBuilder.buildAppConfigUrl("502"), "\"appName\""},
                {UrlBuilder.buildStreamSolutionUrl(), "\"success\": true"},
                {UrlBuilder.buildMaxMindUrl(), "\"result\""},
                // spaces and the channel id travel URL-encoded
                {UrlBuilder.buildSongInfoUrl("The Tin Lanterns", "Morning Over Harbour Street", "radio1"), "Harbour Lights"},
                {UrlBuilder.buildVastTagUrl("audio_live"), "<VAST"}};
        for (String[] call : calls) {
            // The address is the assertion message, so a failure names the endpoint.
            assertTrue(call[0], call[0].startsWith(base));
            HttpURLConnection connection = (HttpURLConnection) new URL(call[0]).openConnection();
            assertEquals(call[0], 200, connection.getResponseCode());
            // try-with-resources closes the stream even when the assertion below fails;
            // readAllBytes needs Java 9 or later.
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(call[0] + " " + body, body.contains(call[1]));
            }
        }
    }
}
