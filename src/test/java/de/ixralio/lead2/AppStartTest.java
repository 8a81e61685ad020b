/*
 * Robolectric test that finds the launcher activity from the manifest as the home screen would,
 * starts it with that MAIN intent, and checks that with nothing stored the first screen it opens
 * is the sync screen.
 */
package de.ixralio.lead2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixralio.lead2.activity.SyncActivity;

/**
 * Starts the app as Android would: the manifest's MAIN/LAUNCHER activity, then prints the screen it
 * opens. This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensSyncOnFreshInstall() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, so the test throws if the package declares no launcher
        // activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        // setup runs create, start and resume, which is where the launcher decides which screen to
        // open.
        Robolectric.buildActivity(launcherClass, main).setup();
        // Started intents without a component are passed over, so a permission request does not
        // count as the opened screen.
        Intent opened = TestData.nextScreen();

        System.out.println("Launcher " + launcherClass.getName() + " opened "
                + opened.getComponent().getClassName());
        assertEquals(SyncActivity.class.getName(), opened.getComponent().getClassName());
    }
}
