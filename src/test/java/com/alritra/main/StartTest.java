/*
 * Runs the app's launch end to end under Robolectric. EnterActivity records its channel SDKs,
 * preloads bundle files from the CDN server and then starts GameActivity. The success test starts
 * both local servers first and stops them in finally, so their ports are free again for later
 * tests. The failure test starts neither, so the preload has nothing to reach. Both tests poll by
 * sleeping and then idling the main looper, because results from the download thread are run only
 * when the looper is idled.
 */
package com.alritra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alritra.gamecenter.android.thirdSDK.WeiXinPaySDK;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.plugin.framework.FrameworkHelper;
import com.alritra.plugin.framework.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.CdnServer;
import stubs.GameServer;

/**
 * The start, as the README's start command runs it: the app's Application and EnterActivity,
 * with the game server and CDN stand-ins up (-Drobolectric.logging=stdout prints the app's log).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void enterActivityCreatesSdksPreloadsAndStartsGame() throws Exception {
        CdnServer cdn = new CdnServer(CdnServer.PORT, new File("stubs/cdn")).start();
        GameServer server = new GameServer(GameServer.PORT).start();
        try {
            // setup() runs create, start and resume, so the SDK setup and the preload both begin
            // here.
            EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
            assertTrue(ThirdSDKManager.getIns().getSdkNames().contains("weixinPay"));
            assertTrue(LoginSDKs.get().getSDK("weixinPay") instanceof WeiXinPaySDK);

            Intent started = null;
            // Up to 400 rounds of 50 ms (about 20 s). Each round idles the main looper so posted
            // work runs, then takes any started intent.
            for (int i = 0; i < 400 && started == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(enter).getNextStartedActivity();
            }
            assertNotNull("GameActivity was not started", started);
            assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
            // Preloaded files go under the external files dir in the folder 1.0.0, and each file
            // has an upper-case hex .md5 file beside it.
            File local = new File(enter.getExternalFilesDir(null), "1.0.0");
            assertTrue(new File(local, "lobby.bundle").isFile());
            assertEquals("DA3419B7C96E5AA84F401AC13F495C50",
                    new String(java.nio.file.Files.readAllBytes(new File(local, "lobby.bundle.md5").toPath())));

            // Building GameActivity from the started intent shows that it can run, and it becomes
            // FrameworkHelper's context.
            GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
            assertSame(game, FrameworkHelper.getContext());
            System.out.println("GameActivity started: " + game.getClass().getName());
        } finally {
            cdn.stop();
            server.stop();
        }
    }

    @Test
    public void preloadFailingShowsToastAndStartsNothing() throws Exception {
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        // Waits up to about 10 s for any toast, idling the looper so that the failure path can
        // post it.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("资源下载失败，请检查网络", ShadowToast.getTextOfLatestToast());
        // A failed preload leaves no started activity behind the toast.
        assertNull(shadowOf(enter).getNextStartedActivity());
    }
}
