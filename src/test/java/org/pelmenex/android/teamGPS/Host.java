/*
 * Sets up the Robolectric device and starts the app the way Android does. launch drives the
 * activity through its whole start in one call, so prepareDevice must run first for its phone id,
 * media player answers and location setting to be in place. launch finds the manifest's launcher
 * activity by class name and returns the controller, so tests can later pause, stop or destroy it.
 * The nested shadow classes take effect only in runs whose Robolectric configuration lists them.
 */
package org.pelmenex.android.teamGPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, on Robolectric: the device the app runs on, and its start from the manifest's
 * launcher activity, as Android starts it.
 */
public class Host {
    /** A device with a phone id, sounds that play and the location providers given. */
    static void prepareDevice(boolean locationAllowed) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Every data source reports a 200 ms length and no preparation delay, so sounds the app
        // plays can prepare and complete.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The value is a comma-separated provider list; the empty string leaves no provider
        // allowed, which the location-off test relies on.
        Settings.System.putString(context.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED,
                locationAllowed ? "gps,network" : "");
    }

    /** Starts the launcher activity that the package manager finds in the manifest. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, and then the next line throws
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible; the intent is passed so
        // getIntent() returns the launch intent.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    // Robolectric's own shadows of the tab classes only record the tabs; these let the real
    // framework code run.
    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    /** Tab content started by an Intent is never an SDK sandbox activity here. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SdkSandboxActivityAuthorityShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
