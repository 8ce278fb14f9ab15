/*
 * Checks, under AppRunner, that each station config file in the stubs data folder parses into an
 * AppConfig and survives a Gson write and read unchanged. Each file's {{base}} placeholders are
 * first replaced with the app's backend_base_url string.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.telvenia.globusnetworkitalia.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AppRunner;

@RunWith(AppRunner.class)
public class AppConfigTest {

    /** Every station config shipped in stubs/data/config parses, and its Gson copy (how the app stores it) is equal and reads the same. */
    @Test
    public void everyShippedStationParsesAndSurvivesTheGsonStore() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.backend_base_url);
        int stations = 0;
        // The folder is stubs/data/config under -Dstubs.dir, or under the relative path stubs when
        // that property is unset.
        for (File file : new File(System.getProperty("stubs.dir", "stubs"), "data/config").listFiles()) {
            // Files named broken-* are skipped and not counted.
            if (file.getName().startsWith("broken-")) continue;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", base);
            AppConfig config = AppConfig.Parser.parse(new JSONObject(text)).build();
            AppConfig copy = new Gson().fromJson(new Gson().toJson(config), AppConfig.class);
            String name = file.getName();
            assertEquals(name, config, copy);
            assertTrue(name, !config.getChannels().isEmpty() && config.getAppName().length() > 0);
            assertEquals(name, config.getChannels().get(0).url, copy.getChannels().get(0).url);
            assertEquals(name, config.getThemeConfig().layoutType, copy.getThemeConfig().layoutType);
            assertEquals(name, config.settings.getJson().toString(), copy.settings.getJson().toString());
            assertEquals(name, config.shouldPollWasKey(), copy.shouldPollWasKey());
            stations++;
        }
        // At least ten configs must have passed, so an empty or wrong folder fails the test
        // instead of passing with nothing checked.
        assertTrue(stations >= 10);
    }
}
