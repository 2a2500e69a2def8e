/*
 * Starts the app as the launcher would and gives the other tests their helpers. startGame fires
 * the SDK's logout callback to clear a login that an earlier test left behind, then builds
 * MainActivity. lastSent returns the newest message to the script. The one test follows the splash
 * into the game and checks that exactly one login request was made and that both interfaces were
 * registered.
 */
package com.torvalor.weiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.hitalk.cdk.HitalkOpenSDK;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Starts MainActivity from intent (null for its own), after the SDK's logout answer has
     * cleared any login that an earlier test in this sandbox left behind.
     */
    static MainActivity startGame(Intent intent) throws Exception {
        HitalkOpenSDK sdk = HitalkOpenSDK.getInstance();
        // The notifier stays null until some MainActivity in this process has registered one.
        if (sdk.logoutNotifier != null) {
            sdk.logoutNotifier.onResponse(new JSONObject("{\"code\":0}"));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String lastSent(MainActivity game) {
        // Throws if nothing has been sent yet.
        return game.nativeAndroid.sentToJs.get(game.nativeAndroid.sentToJs.size() - 1);
    }

    @Test
    public void launcherShowsSplashThenGameWithOneLoginRequest() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torvalor.weiyou");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        // Moves the clock on two seconds so that the splash's delayed callback runs and starts the
        // game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        int before = HitalkOpenSDK.getInstance().loginRequests;
        MainActivity game = startGame(next);
        // Lets posted work run before the login requests are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, HitalkOpenSDK.getInstance().loginRequests);
        assertTrue(game.nativeAndroid.interfaces.containsKey("sendToNative"));
        assertTrue(game.nativeAndroid.interfaces.containsKey("sendToNative_Update"));
    }
}
