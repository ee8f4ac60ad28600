package galrolor.renlalor.renlalor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device and the installer for the tests: grants the manifest's permissions (as an install
 * does below target 23), starts the launcher activity and runs the looper and the app's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FLTestCase {

    protected FLMainActivity activity;
    protected ActivityController<FLMainActivity> controller;

    @Before
    public void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // The stub server is started beside the test JVM: wait until it listens.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", 80)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** Starts the app from its launcher, as a tap on its icon does, until the splash has gone. */
    protected FLMainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(FLMainActivity.class, intent).setup();
        activity = controller.get();
        runUntil(() -> activity.findViewById(R.id.mainSplashImageLayout).getVisibility() == View.GONE);
        return activity;
    }

    protected FLMainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper (its clock too) and lets the background tasks work until the condition holds. */
    protected static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stub server holds now. */
    protected static JSONObject server() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("stub.data"), "data.json").toPath()), "UTF-8"));
    }

    /** The texts a person sees under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The fragment on top of the activity's history. */
    protected Fragment top() {
        return activity.getHistoryFragment().get(activity.getHistoryFragment().size() - 1);
    }

    /** The server's account with this email, or null. */
    protected static JSONObject serverUser(String email) throws Exception {
        JSONArray users = server().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Waits until the timeline's last load, with the follow-up load of the first category, has ended. */
    protected static void loaded(FLTimelineFragment timeline) {
        runUntil(() -> {
            AsyncTask task = (AsyncTask) get(timeline, "loadNewsTask");
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    static Object get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
