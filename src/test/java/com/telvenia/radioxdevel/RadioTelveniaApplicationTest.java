package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.MainActivityTest.fetchConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication.InitStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppRunner;
import host.StartApp;
import host.Station;
import model.AppConfig;

/** The config fetch the app starts with (the Application's job): what it keeps, its error path, geo and stream key. */
@RunWith(AppRunner.class)
public class RadioTelveniaApplicationTest {

    @Test
    public void anEqualFreshConfigKeepsTheStoredOneForAWeek() {
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus == InitStatus.DONE));
        AppConfig stored = RadioTelveniaApplication.getRadioResult();
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(RuntimeEnvironment.getApplication().getString(R.string.sp_key_radio_result), "");
        // The config saved to preferences must round-trip through Gson, timestamp included.
        AppConfig restored = new Gson().fromJson(saved, AppConfig.class);
        assertEquals(stored, restored);
        assertEquals(stored.timestamp, restored.timestamp);

        assertEquals(InitStatus.DONE, fetchConfig("full"));
        // An equal fresh config keeps the very same stored object.
        assertSame(stored, RadioTelveniaApplication.getRadioResult());
        // This moves the timestamp back 8 days: 8 × 24 × 3600 × 1000 = 691,200,000 ms, which is
        // past a week.
        stored.timestamp -= 8 * 24 * 3600 * 1000L;
        assertEquals(InitStatus.DONE, fetchConfig("full"));
        AppConfig fresh = RadioTelveniaApplication.getRadioResult();
        // Once the stored config is too old, an equal fresh one replaces it as a new object.
        assertNotSame(stored, fresh);
        assertEquals(stored, fresh);
        assertEquals(InitStatus.DONE, fetchConfig("basic"));
        // A different config replaces the stored one whatever its age.
        assertNotEquals(fresh, RadioTelveniaApplication.getRadioResult());
    }

    @Test
    public void aBrokenConfigEndsInTheErrorTheSplashShowsItsRetryFor() {
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus == InitStatus.DONE));
        AppConfig stored = RadioTelveniaApplication.getRadioResult();
        // Not JSON: Volley's error listener; the stored config stays.
        assertEquals(InitStatus.ERROR, fetchConfig("broken-truncated"));
        assertSame(stored, RadioTelveniaApplication.getRadioResult());
        // An empty document: the parser throws and the config is dropped.
        assertEquals(InitStatus.ERROR, fetchConfig("broken-empty"));
        assertNull(RadioTelveniaApplication.getRadioResult());
    }

    @Test
    @Station("geostream")
    public void aGeoStreamStartsOnlyWithTheGeoLookupAndGetsTheStreamKey() throws InterruptedException {
        // DONE is the geo answer's to set: step the main looper and look after every step.
        long end = System.currentTimeMillis() + 20_000;
        // The loop stops when the status leaves PROGRESS or after 20 seconds, whichever comes
        // first.
        while (RadioTelveniaApplication.initStatus == InitStatus.PROGRESS && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the background lookup deliver between looper steps.
            Thread.sleep(5);
        }
        assertEquals(InitStatus.DONE, RadioTelveniaApplication.initStatus);
        assertNotNull(RadioTelveniaApplication.getMaxMindResponse());
        // Its streams (mode 3) get the stream key polled and their own URLs.
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.wasKey.matches("[0-9a-f]{32}")));
        assertTrue(RadioTelveniaApplication.getRadioResult().getChannels().get(0).url.endsWith("/stream/radio2"));
        // A later lookup whose result is empty keeps the location it had and still ends as DONE.
        JSONObject location = RadioTelveniaApplication.getMaxMindResponse();
        // This property switches the station the backend answers as.
        System.setProperty("stubs.station", "geo-empty");
        // PROGRESS is set back so the wait below sees this lookup's own end.
        RadioTelveniaApplication.initStatus = InitStatus.PROGRESS;
        RadioTelveniaApplication.requestMaxMind(RuntimeEnvironment.getApplication());
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus != InitStatus.PROGRESS));
        assertEquals(InitStatus.DONE, RadioTelveniaApplication.initStatus);
        // The same object: an empty answer does not replace the stored location.
        assertSame(location, RadioTelveniaApplication.getMaxMindResponse());
    }
}
