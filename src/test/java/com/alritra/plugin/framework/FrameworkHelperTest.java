package com.alritra.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.alritra.main.EnterActivity;
import com.alritra.plugin.FishPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkHelperTest {

    private final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final String files = game.getFilesDir() + "/";

    private Intent nextStarted() {
        return shadowOf(game).getNextStartedActivity();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesForUnity() {
        // the build packs no app assets (see the report): a framework asset stands in
        String png = "images/android-logo-mask.png";
        assertEquals("PNG", FrameworkHelper.readFromResource(png).substring(1, 4));
        assertEquals("PNG", new String(FrameworkHelper.getFileData(png), 1, 3));
        assertNull(FrameworkHelper.getFileData("missing.json"));
        assertEquals(files, FrameworkHelper.getWritablePath(false));
        assertEquals(game.getExternalFilesDir(null) + "/", FrameworkHelper.getWritablePath(true));
        ShadowStatFs.registerStats(files, 1024, 512, 256);
        assertEquals(1.0, FrameworkHelper.getAvailableCapacity(false), 0);

        assertTrue(FrameworkHelper.createDir(files + "d/e"));
        assertTrue(FrameworkHelper.createFile(files + "d/f/g.txt"));
        assertTrue(new File(files + "d/f/g.txt").isFile());
        assertEquals(List.of("e", "f"), List.of(FrameworkHelper.listSubFiles(files + "d")).stream().sorted().toList());
        assertTrue(FrameworkHelper.deleteFile(files + "d"));
        assertFalse(new File(files + "d").exists());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceAndApp() throws Exception {
        FrameworkHelper.vibrate("100 200 300", -1);
        ShadowVibrator vibrator = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
        assertArrayEquals(new long[] {100, 200, 300}, vibrator.getPattern());
        assertTrue(vibrator.isVibrating());
        FrameworkHelper.cancelVibrate();
        assertFalse(vibrator.isVibrating());

        // installAPK compares with the app's own APK (sourceDir: the build's resources.ap_)
        ApplicationInfo own = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
        String ownApk = own.sourceDir;
        File apk = new File(files + "update.apk");
        Files.copy(new File(ownApk).toPath(), apk.toPath());
        own.sourceDir = Files.write(new File(files + "old.apk").toPath(), new byte[1]).toString();
        FrameworkHelper.installAPK(apk.getPath());
        Intent install = nextStarted();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        own.sourceDir = ownApk;
        FrameworkHelper.installAPK(apk.getPath());
        assertFalse(apk.exists());
        assertNull(nextStarted());

        FrameworkHelper.downLoadAppByBrowser("http://localhost/app.apk");
        assertEquals(Uri.parse("http://localhost/app.apk"), nextStarted().getData());
        FrameworkHelper.openThirdApp(game.getPackageName(), "", 0);
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertFalse(FrameworkHelper.isWXAppInstalled());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(game.getPackageManager()).installPackage(wx);
        assertTrue(FrameworkHelper.isWXAppInstalled());
        assertTrue(FrameworkHelper.isInstalled(game.getPackageName()));
        assertFalse(FrameworkHelper.isInstalled("com.example.none"));

        assertEquals(720, FrameworkHelper.getDisplayWidth());
        assertEquals(1280, FrameworkHelper.getDisplayHeight());
        assertEquals("dev", FrameworkHelper.getMetaDataValue("fish3d_channel"));
        assertNull(FrameworkHelper.getMetaDataValue("none"));

        // in the foreground only once set more than 2 s ago
        FrameworkHelper.setIsForeGround(true);
        assertFalse(FrameworkHelper.isForeGround());
        Thread.sleep(2100);
        assertTrue(FrameworkHelper.isForeGround());
        FrameworkHelper.setIsForeGround(false);
        assertFalse(FrameworkHelper.isForeGround());
    }

    private void pick(String saved) throws Exception {
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(game.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void screenAndPhotos() throws Exception {
        FrameworkHelper.changeViewMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());

        FrameworkHelper.pickAndResavePhoto(files + "picked.jpg");
        pick(files + "picked.jpg");
        FrameworkHelper.setUserCustomAvatar();
        pick(files + "custom_avatar.jpg");
        FrameworkHelper.postLifePic();
        pick(files + "life_pic.jpg");

        FrameworkHelper.openCamera("cam.jpg");
        Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        assertTrue(new File(files + "cam.jpg").length() > 0);
    }

    @Test
    public void sdkBridge() throws Exception {
        ShadowLog.clear();
        FrameworkHelper.callSDKFunction("{\"action\":\"login\",\"type\":\"weixinPay\"}");
        idle();
        String msg = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(msg, msg.startsWith("Framework4Unity.OnJavaMessage {"));
        JSONObject json = new JSONObject(msg.substring(msg.indexOf('{')));
        assertEquals("login", json.getString("action"));
        assertEquals(5, json.getInt("code"));

        List<String> paid = new ArrayList<>();
        FishPlugin.getInstance().setPayListener(paid::add);
        FrameworkHelper.callSDKFunction("{\"action\":\"pay\",\"prodId\":\"p1\"}");
        idle();
        assertEquals(List.of("{\"action\":\"pay\",\"prodId\":\"p1\"}"), paid);

        JSONArray types = new JSONArray(FrameworkHelper.getLoginTypes());
        assertTrue(types.toString().contains("\"weixinPay\""));
        String[] name = new String[1];
        Thread t = new Thread(() -> name[0] = FrameworkHelper.getTypeName("weixinPay"));
        t.start();
        while (t.isAlive()) {
            idle();
            t.join(10);
        }
        assertEquals("微信登录", name[0]);
        assertEquals("54mp5ZOBYQ==", FrameworkHelper.callNicaiEncode("物品a"));
    }

    @Test
    public void parametersFromEnterActivity() {
        Intent intent = new Intent(game, EnterActivity.class)
                .putExtra("app-parameter", "room=7")
                .setData(Uri.parse("fish3d://open?room=7"));
        Robolectric.buildActivity(EnterActivity.class, intent).create();
        assertEquals("room=7", FrameworkHelper.getAppBootParams());
        // its only outcome goes to the empty hook onFinishGetDataFromScheme
        FrameworkHelper.getDataFromSchemeUrl("", "room");
    }
}
