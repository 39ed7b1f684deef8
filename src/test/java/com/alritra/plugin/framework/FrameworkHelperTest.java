/*
 * Exercises FrameworkHelper's static bridge between the game and Android. Each test gets a new
 * GameActivity, which becomes the helper's context. Calls that report back to the game are checked
 * through the last "Unity" log line, which holds Framework4Unity.OnJavaMessage and a JSON object.
 * assertToUnity parses that object and checks the action and the exact set of other keys. Work the
 * helper posts to the main looper, such as dialogs, view-mode changes and broadcasts, is seen only
 * after idle(). Started intents are read from the activity's shadow.
 */
package com.alritra.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.alritra.fish3d.framework.R;
import com.alritra.main.EnterActivity;
import com.alritra.plugin.FishPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkHelperTest {

    /**
     * Built for each test instance. setup() makes it the helper's context, so every static call
     * below acts on this activity.
     */
    private final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final String files = game.getFilesDir() + "/";

    private Intent nextStarted() {
        // Takes and removes the next started intent, so each call sees only the intents fired
        // since the last one.
        return shadowOf(game).getNextStartedActivity();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that reached Unity is {"action":action, name:value, ...}. */
    private static void assertToUnity(String action, Object... namesAndValues) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Reads only the newest line, so it must run right after the call that sends the message.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("Framework4Unity.OnJavaMessage {"));
        JSONObject json = new JSONObject(msg.substring(msg.indexOf('{')));
        // The expected key count is the number of name and value pairs plus one for action, so an
        // extra key also fails.
        assertEquals(msg, namesAndValues.length / 2 + 1, json.length());
        assertEquals(action, json.get("action"));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals(msg, namesAndValues[i + 1], json.get((String) namesAndValues[i]));
        }
    }

    @Test
    public void filesForUnity() {
        // the build packs no app assets (see the report): a framework asset stands in
        String png = "images/android-logo-mask.png";
        // A PNG begins with one non-text byte and then the letters PNG, so characters 1 to 3 show
        // that the asset was read whole.
        assertEquals("PNG", FrameworkHelper.readFromResource(png).substring(1, 4));
        assertEquals("PNG", new String(FrameworkHelper.getFileData(png), 1, 3));
        // A missing asset gives null instead of throwing.
        assertNull(FrameworkHelper.getFileData("missing.json"));
        assertEquals(files, FrameworkHelper.getWritablePath(false));
        assertEquals(game.getExternalFilesDir(null) + "/", FrameworkHelper.getWritablePath(true));
        // 256 available blocks at the shadow's 4096-byte block size make 1,048,576 bytes, which
        // reads back as 1.0, so the result is in MiB.
        ShadowStatFs.registerStats(files, 1024, 512, 256);
        assertEquals(1.0, FrameworkHelper.getAvailableCapacity(false), 0);

        assertTrue(FrameworkHelper.createDir(files + "d/e"));
        // createFile also makes the missing parent folder f.
        assertTrue(FrameworkHelper.createFile(files + "d/f/g.txt"));
        assertTrue(new File(files + "d/f/g.txt").isFile());
        // listSubFiles gives only the direct children, in no fixed order, so they are sorted
        // before comparing.
        assertEquals(List.of("e", "f"), List.of(FrameworkHelper.listSubFiles(files + "d")).stream().sorted().toList());
        // deleteFile removes a folder that still has contents.
        assertTrue(FrameworkHelper.deleteFile(files + "d"));
        assertFalse(new File(files + "d").exists());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceAndApp() throws Exception {
        // The pattern is a space-separated list of milliseconds, and -1 plays it once without
        // repeating.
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
        // sourceDir now points at a 1-byte file, so the update differs from the installed APK and
        // an install intent is fired.
        own.sourceDir = Files.write(new File(files + "old.apk").toPath(), new byte[1]).toString();
        FrameworkHelper.installAPK(apk.getPath());
        Intent install = nextStarted();
        // the installer gets a content URI that it may read, not the file's own path
        assertEquals(Uri.parse("content://com.alritra.main.fileprovider/files/update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the provider shows that the URI resolves to the copied file, through its size.
        try (Cursor apkInfo = game.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(apkInfo.moveToFirst());
            assertEquals(apk.length(), apkInfo.getLong(apkInfo.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // With sourceDir back on the real APK, whose bytes equal the update, installAPK deletes
        // the update and starts nothing.
        own.sourceDir = ownApk;
        FrameworkHelper.installAPK(apk.getPath());
        assertFalse(apk.exists());
        assertNull(nextStarted());

        FrameworkHelper.downLoadAppByBrowser("http://localhost/app.apk");
        assertEquals(Uri.parse("http://localhost/app.apk"), nextStarted().getData());
        // Opening the app's own package starts its launcher activity, EnterActivity.
        FrameworkHelper.openThirdApp(game.getPackageName(), "", 0);
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertFalse(FrameworkHelper.isWXAppInstalled());
        // isWXAppInstalled asks the package manager for one fixed package name, so installing a
        // PackageInfo under that name turns it true.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(game.getPackageManager()).installPackage(wx);
        assertTrue(FrameworkHelper.isWXAppInstalled());
        assertTrue(FrameworkHelper.isInstalled(game.getPackageName()));
        assertFalse(FrameworkHelper.isInstalled("com.example.none"));

        // 360 by 640 dp at xhdpi (2x) gives 720 by 1280 pixels.
        assertEquals(720, FrameworkHelper.getDisplayWidth());
        assertEquals(1280, FrameworkHelper.getDisplayHeight());
        // Meta-data values are read from the manifest's application entry, and an absent key gives
        // null.
        assertEquals("dev", FrameworkHelper.getMetaDataValue("fish3d_channel"));
        assertNull(FrameworkHelper.getMetaDataValue("none"));

        // in the foreground only once set more than 2 s ago
        FrameworkHelper.setIsForeGround(true);
        assertFalse(FrameworkHelper.isForeGround());
        // 2100 ms clears the 2 s threshold.
        Thread.sleep(2100);
        assertTrue(FrameworkHelper.isForeGround());
        FrameworkHelper.setIsForeGround(false);
        // Setting false takes effect at once, with no delay.
        assertFalse(FrameworkHelper.isForeGround());
    }

    private void pick(String saved) throws Exception {
        // Answers the latest pick request with a file URI to a 3-byte photo, then checks that the
        // helper copied those bytes to saved and told Unity the path.
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(game.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(saved).toPath()));
        assertToUnity("onFinishPickResave", "isSuccess", true, "filePath", saved);
    }

    @Test
    public void screenAndPhotos() throws Exception {
        FrameworkHelper.changeViewMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // isLandScape is sent as the integer 1 or 0, not as a boolean.
        assertToUnity("onChangeViewMode", "isLandScape", 1);
        FrameworkHelper.changeViewMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        idle();
        assertToUnity("onChangeViewMode", "isLandScape", 0);

        FrameworkHelper.pickAndResavePhoto(files + "picked.jpg");
        pick(files + "picked.jpg");
        // Avatar and life-photo picks save under fixed names in the files dir.
        FrameworkHelper.setUserCustomAvatar();
        pick(files + "custom_avatar.jpg");
        FrameworkHelper.postLifePic();
        pick(files + "life_pic.jpg");
        FrameworkHelper.pickAndResavePhoto(files + "none.jpg");
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        // A cancelled pick still reports the requested path, with isSuccess false.
        shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertToUnity("onFinishPickResave", "isSuccess", false, "filePath", files + "none.jpg");

        FrameworkHelper.openCamera("cam.jpg");
        Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The camera result carries a bitmap in the data extra, which the helper writes to the
        // named file in the files dir.
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        assertTrue(new File(files + "cam.jpg").length() > 0);
        assertToUnity("onFinishOpenCamera", "isSuccess", true, "filePath", files + "cam.jpg");
    }

    @Test
    public void sdkBridge() throws Exception {
        // Cleared so that get(0) is the first Unity line after the call, not the newest.
        ShadowLog.clear();
        FrameworkHelper.callSDKFunction("{\"action\":\"login\",\"type\":\"weixinPay\"}");
        idle();
        String msg = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(msg, msg.startsWith("Framework4Unity.OnJavaMessage {"));
        JSONObject json = new JSONObject(msg.substring(msg.indexOf('{')));
        assertEquals("login", json.getString("action"));
        assertEquals(5, json.getInt("code"));

        List<String> paid = new ArrayList<>();
        // Pay actions are handed, as the raw JSON string, to the plugin's pay listener.
        FishPlugin.getInstance().setPayListener(paid::add);
        FrameworkHelper.callSDKFunction("{\"action\":\"pay\",\"prodId\":\"p1\"}");
        idle();
        assertEquals(List.of("{\"action\":\"pay\",\"prodId\":\"p1\"}"), paid);

        JSONArray types = new JSONArray(FrameworkHelper.getLoginTypes());
        assertTrue(types.toString().contains("\"weixinPay\""));
        String[] name = new String[1];
        // getTypeName needs work done on the main looper, so it runs on its own thread while this
        // loop idles the looper every 10 ms until it returns.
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
    public void parametersFromEnterActivity() throws Exception {
        Intent intent = new Intent(game, EnterActivity.class)
                .putExtra("app-parameter", "room=7")
                .setData(Uri.parse("fish3d://open?room=7"));
        // create() stores the app-parameter extra as the boot parameters and the data URI as the
        // scheme data.
        Robolectric.buildActivity(EnterActivity.class, intent).create();
        assertEquals("room=7", FrameworkHelper.getAppBootParams());
        assertTrue(FrameworkHelper.getClientId(), FrameworkHelper.getClientId().startsWith("bundle_dev_1.0.0.dev."));
        FrameworkHelper.getDataFromSchemeUrl("", "room");
        // The whole stored URI is sent as val; the room key does not select a single value from
        // it.
        assertToUnity("onFinishGetDataFromScheme", "val", "fish3d://open?room=7");
        FrameworkHelper.setSchemeData(null);
        // With the scheme data set to null, an empty val is sent.
        FrameworkHelper.getDataFromSchemeUrl("", "room");
        assertToUnity("onFinishGetDataFromScheme", "val", "");
    }

    @Test
    public void deviceEventsReachUnity() throws Exception {
        assertTrue(FrameworkHelper.isFrameworkLoaded());
        assertEquals("http://localhost:18724/", FrameworkHelper.getCdnUrl());
        ApplicationInfo own = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
        // An int meta value is returned as its string form.
        own.metaData.putInt("fish3d_year", 2024);
        assertEquals("2024", FrameworkHelper.getMetaDataValue("fish3d_year"));

        game.onLowMemory();
        assertToUnity("onMemoryWarning");
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        // -1 stands for no active network, which reports neither mobile nor wifi.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int type : types) {
            net.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            // The helper learns of the change through this broadcast, delivered when the looper is
            // idled.
            game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertToUnity("onNetworkStateChanged", "isMobile", type == types[1], "isWifi", type == types[0]);
        }

        // The arguments are echoed back to Unity along with the installed result.
        FrameworkHelper.thirdAppInstallOrNot(game.getPackageName(), "fish3d://", 3);
        assertToUnity("thirdAppInstallOrNot", "packageName", game.getPackageName(), "scheme", "fish3d://",
                "appCode", 3, "isInstalled", true);
        FrameworkHelper.thirdAppInstallOrNot("com.example.none", "", 4);
        assertToUnity("thirdAppInstallOrNot", "packageName", "com.example.none", "scheme", "",
                "appCode", 4, "isInstalled", false);

        File patch = Files.write(new File(files + "update.patch").toPath(), new byte[1]).toFile();
        // Unity is sent the current APK path from sourceDir together with the patch path and the
        // expected md5.
        FrameworkHelper.patchAndInstallAPK(patch.getPath(), "md5");
        assertToUnity("onPatchAndInstallAPK", "currAPKPath", own.sourceDir, "patchPath", patch.getPath(), "newAPKMd5", "md5");
    }

    @Test
    public void alertShowsItsButtonsAndUnityHearsWhichWasPressed() throws Exception {
        for (int which = 0; which < 3; which++) {
            // A different button is pressed on each round: positive, negative, then neutral. An
            // empty negative text hides that button, so it is shown only on round 1.
            FrameworkHelper.showAlert("title", "text", "ok", which == 1 ? "no" : "", "later");
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("title", shadowOf(dialog).getTitle());
            assertEquals("text", shadowOf(dialog).getMessage());
            assertEquals(which == 1 ? View.VISIBLE : View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            // Index which picks the button, and Unity hears the same index back.
            dialog.getButton(buttons[which]).performClick();
            idle();
            assertToUnity("onClickedAlertButton", "which", which);
        }
    }

    @Test
    public void localNotificationsShowWhenDueAndCancel() throws Exception {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        FrameworkHelper.pushLocalNotification("first", "a", 60);
        // A reset under the same key "a" replaces the earlier alarm, so only one stays scheduled,
        // due 90 s from now within 1 s.
        FrameworkHelper.resetLocalNotification("fish are back", "a", 90);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(now + 90_000, alarm.getTriggerAtMs(), 1000);
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        // The notification is posted with the key as its tag and id 0.
        Notification shown = shadowOf(notifications).getNotification("a", 0);
        assertEquals(game.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("fish are back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(EnterActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Cancelling by key removes the shown notification as well.
        FrameworkHelper.cancelLocalNotification("a");
        assertEquals(0, shadowOf(notifications).size());

        // a time of day already past today is first shown tomorrow
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -1);
        FrameworkHelper.pushLocalNotificationsAtRegularTime("daily", "b", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // A daily repeat, at a trigger time with seconds and milliseconds cleared.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        // A 5 s notification is now the next alarm, so firing it shows exactly one notification.
        FrameworkHelper.pushLocalNotification("soon", "c", 5);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertEquals(1, shadowOf(notifications).size());
        // Clears both the scheduled alarms and the shown notifications.
        FrameworkHelper.cancelAllLocalNotifications();
        assertEquals(List.of(), shadowOf(alarms).getScheduledAlarms());
        assertEquals(0, shadowOf(notifications).size());
    }
}
