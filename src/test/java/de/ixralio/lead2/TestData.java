package de.ixralio.lead2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orm.SugarContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.Settings;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;

/**
 * Shared setup for the tests: the first event of the sync stand-in's data file stored as a sync
 * would store it, and a logged-in exhibitor.
 */
public final class TestData {

    public static final String ONE_EVENT = "stubs/syncserver/one-event.json";
    public static final String TWO_EVENTS = "stubs/syncserver/two-events.json";

    private TestData() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static Settings settings() {
        return new Settings(context());
    }

    /** Stores exhibitors, questions and options of event 1 and marks the app configured. */
    public static void storeEvent() throws Exception {
        // Robolectric keeps the public Downloads folder outside its external storage root; a
        // device does not.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider caches its roots statically, while each test has a new data folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        SugarContext.init(context());
        JsonObject event;
        try (Reader reader = new FileReader(ONE_EVENT)) {
            event = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("events").get(0).getAsJsonObject();
        }
        for (JsonElement e : event.getAsJsonArray("exhibitors")) new Exhibitor(e.getAsJsonObject()).save();
        for (JsonElement e : event.getAsJsonArray("questions")) new Question(e.getAsJsonObject()).save();
        for (JsonElement e : event.getAsJsonArray("options")) new Option(e.getAsJsonObject()).save();
        settings().setEventId(event.get("eid").getAsInt());
        settings().setEventTitle(event.get("name").getAsString());
        settings().setConfigured(true);
    }

    /** The next screen the app started, skipping the permission requests (no component). */
    public static Intent nextScreen() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Stores event 1 and logs in the exhibitor with that eid, as a right PIN would. */
    public static Exhibitor login(int eid) throws Exception {
        storeEvent();
        settings().setExhibitorId(eid);
        ((LeadApp) context()).loggedIn = true;
        return Exhibitor.getExhibitorByEid(eid);
    }

    /** Presses the digit keys of a PIN pad. */
    public static void pin(View pad, String digits) {
        ViewGroup keys = (ViewGroup) pad;
        for (char c : digits.toCharArray())
            for (int i = 0; i < keys.getChildCount(); i++) {
                View key = keys.getChildAt(i);
                if (key.getId() == R.id.number && ((Button) key).getText().toString().equals("" + c)) key.performClick();
            }
    }
}
