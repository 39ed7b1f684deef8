/*
 * Tests FishPlugin's preload, setup values and start. For the preload, a local CDN server serves a
 * temporary folder whose files sit under 1.0.0/android, and the plugin writes into the host's
 * external files dir under 1.0.0. Each manifest line gives a name, a size in bytes and an md5. The
 * tests check progress, the reuse of local files whose stored md5 still matches, the refusal of
 * names that leave the folder, and failure while the manifest or a file is missing or wrong. The
 * preload helper turns the listener's callbacks into one blocking result.
 */
package com.alritra.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alritra.plugin.framework.FrameworkHelper;
import com.alritra.plugin.framework.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class FishPluginTest {

    @Rule
    public TemporaryFolder cdnDir = new TemporaryFolder();

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final File local = new File(host.getExternalFilesDir(null), "1.0.0");
    /**
     * Copy-on-write, since the listener adds to it from whatever thread the download reports on
     * while the test thread reads it.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    private String preload() throws InterruptedException {
        // The queue lets the test block until the listener reports. poll returns null after 20 s,
        // and the caller's assertEquals then fails on that null.
        LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>();
        // Cleared on each call, so a test sees only the progress of its latest preload.
        progress.clear();
        FishPlugin.getInstance().preload(host, new FishDownloadListener() {
            public void onProgress(float p) {
                progress.add(p);
            }

            public void onSuccess() {
                result.add("success");
            }

            public void onFailed() {
                result.add("failed");
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    private void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates missing folders, so nested paths such as 1.0.0/android can be written in one
        // call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(local, name).toPath()));
    }

    @Test
    public void setupGivesClientIdAndServerUrl() {
        Robolectric.buildActivity(GameActivity.class).setup();
        FishPlugin fish = FishPlugin.getInstance();
        fish.setChannel("weixinPay");
        fish.setSubChannel("lobby");
        // The client id joins bundle, the channel meta value dev, the version 1.0.0, the channel
        // and the sub channel.
        assertEquals("bundle_dev_1.0.0.weixinPay.lobby", FrameworkHelper.getClientId());
        assertEquals("http://localhost:18723/", FrameworkHelper.getServerUrl());
        // Debug switches the server URL. finally switches it back so later tests see the normal
        // URL.
        fish.setDebug(true);
        try {
            assertEquals("https://debug-server.example/", FrameworkHelper.getServerUrl());
        } finally {
            fish.setDebug(false);
        }
    }

    @Test
    public void preloadWritesFilesAndFetchesChangedOnesAgain() throws Exception {
        File remote = new File(cdnDir.getRoot(), "1.0.0/android");
        write(remote, "status.txt", "v1");
        write(remote, "manifest.txt", "a.txt 5 2c1743a391305fbf367df8e4f069f9f9\n"
                + "b.txt 5 fd9ab41e47a9ef4f6477a8a000bf404f\n");
        write(remote, "a.txt", "alpha");
        write(remote, "b.txt", "bravo");
        CdnServer cdn = new CdnServer(CdnServer.PORT, cdnDir.getRoot()).start();
        try {
            assertEquals("success", preload());
            // Progress is reported before each file: it starts at 0 and rises by 5/11 per 5-byte
            // file. No value is recorded at completion.
            assertEquals(Arrays.asList(0f, 5f / 11, 10f / 11), progress);
            assertEquals("alpha", read("a.txt"));
            assertEquals("bravo", read("b.txt"));
            // The stored .md5 holds the manifest's hash in upper case.
            assertEquals("2C1743A391305FBF367DF8E4F069F9F9", read("a.txt.md5"));

            // a.txt's stored md5 no longer matches the manifest, so it is fetched again. b.txt's
            // md5 file still matches, so its changed bytes are kept: only the stored md5 files are
            // compared, not the files' contents.
            write(local, "a.txt", "stale");
            write(local, "a.txt.md5", "0");
            write(local, "b.txt", "local");
            assertEquals("success", preload());
            assertEquals("alpha", read("a.txt"));
            assertEquals("local", read("b.txt"));
        } finally {
            cdn.stop();
        }
    }

    @Test
    public void preloadFailsWhenNameLeavesFolderOrCdnIsDown() throws Exception {
        File remote = new File(cdnDir.getRoot(), "1.0.0/android");
        write(remote, "status.txt", "v1");
        // The name climbs out of the android folder, and a file is put at that target so the
        // download itself would succeed.
        write(remote, "manifest.txt", "../evil.txt 4 4034a346ccee15292d823416f7510a2f\n");
        write(remote.getParentFile(), "evil.txt", "evil");
        CdnServer cdn = new CdnServer(CdnServer.PORT, cdnDir.getRoot()).start();
        try {
            assertEquals("failed", preload());
            // Nothing was written beside the local 1.0.0 folder.
            assertFalse(new File(local.getParentFile(), "evil.txt").exists());
        } finally {
            cdn.stop();
        }
        // With the CDN stopped, the same manifest cannot be read, and the preload fails.
        assertEquals("failed", preload());
    }

    @Test
    public void preloadFailsUntilManifestAndFilesArriveWhole() throws Exception {
        File remote = new File(cdnDir.getRoot(), "1.0.0/android");
        write(remote, "status.txt", "v1");
        CdnServer cdn = new CdnServer(CdnServer.PORT, cdnDir.getRoot()).start();
        try {
            // the manifest is not there yet, then the file differs from its md5
            assertEquals("failed", preload());
            write(remote, "manifest.txt", "a.txt 5 2c1743a391305fbf367df8e4f069f9f9\n");
            // Same size as the manifest entry but different bytes, so only the md5 check can
            // reject it.
            write(remote, "a.txt", "alphx");
            assertEquals("failed", preload());
            write(remote, "a.txt", "alpha");
            assertEquals("success", preload());
            assertEquals("alpha", read("a.txt"));
        } finally {
            cdn.stop();
        }
    }

    @Test
    public void startOpensGameActivityWithSplashUntilHidden() {
        // start() only fires an intent, and the shadow records it without launching anything.
        FishPlugin.getInstance().start(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        assertSame(game, FrameworkHelper.getContext());
        // The non-external writable path is the internal files dir with a trailing slash.
        assertEquals(game.getFilesDir() + "/", FrameworkHelper.getWritablePath(false));
        ViewGroup content = game.findViewById(android.R.id.content);
        // The game view sits first, with the splash image above it at index 1.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(content.getChildAt(1) instanceof ImageView);

        FrameworkHelper.hideSplashView();
        // hideSplashView posts its removal to the main looper, so the child count drops to 1 only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
    }
}
