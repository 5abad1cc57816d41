package com.solrator.identityGuard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.AndroidKeyStore;

/**
 * The program's start as a device runs it: the application the manifest names, then the activity
 * it marks MAIN/LAUNCHER (Splash), which routes to the first screen. The first screen is printed
 * and saved as target/start-&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Each test starts as a fresh install: the stores live in static singletons. */
    @Before
    public void emptyStore() {
        // The device's built-in key store provider (the host's part).
        AndroidKeyStore.install();
        StorageManager.reinit();
    }

    @Test
    public void emptyStoreStartsAtAddIdentity() throws Exception {
        assertEquals(AddIdentity.class, start().getClass());
    }

    @Test
    public void storedIdentityStartsAtItsOtp() throws Exception {
        TokenIdentity id = TokenIdentity.create("Work", "device", "1234567897", "1234567890123460",
                                                null, null, new MobileSecurityPolicy());
        Identities.getInstance().add(id);
        Identities.getInstance().save();

        Activity screen = start();
        assertEquals(OTPResponse.class, screen.getClass());
        assertEquals("Work", screen.getIntent().getStringExtra("idname"));
    }

    /** Launches the launcher activity, lets it route, and shows the screen it opens. */
    static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                                        .setPackage(app.getPackageName());
        Activity splash = launch(app.getPackageManager().queryIntentActivities(launcher, 0).get(0), launcher);
        // Splash shows itself for 3 s on its own thread, then starts the first screen and finishes.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("Splash opened no screen", next);
        Activity screen = launch(app.getPackageManager().resolveActivity(next, 0), next);
        // Let the screen settle (the OTP is drawn digit by digit, 50 ms a step).
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String name = screen.getClass().getSimpleName();
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + name + " (" + png + ")");
        return screen;
    }

    private static Activity launch(ResolveInfo target, Intent intent) throws Exception {
        ActivityInfo info = target.activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                          .setup().visible().get();
    }
}
