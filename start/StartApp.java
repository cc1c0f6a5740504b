// The app's start under Robolectric, the Android host here: Robolectric creates the Application
// named in the manifest, then the launcher activity is started from its launch intent. Prints what
// the start did. Run by `mvn -Pstart test` (see README.md); not one of the tests.
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher resumed: " + activity.getClass().getName()
                + ", is UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == activity));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Firebase") || item.tag.equals("AppUseInfoLog")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
