/*
 * Gives Unity one static bridge to Android features: files, APK install, vibration, camera and
 * photo picking, third-party apps, local notifications, display size and SDK calls. Calls from
 * Unity go to FileManager, SDKManager or the game activity held in context_. Results go back
 * through callUnity, which packs an action name and named values into JSON and sends it with
 * UnitySendMessage. setContext has to run before init and before any other call, because almost
 * every method reads context_ and many cast it to UnityPlayerActivity or GameActivity.
 */
package com.alritra.plugin.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alritra.fish3d.framework.R;
import com.alritra.plugin.FishPlugin;
import com.alritra.plugin.util.FileManager;
import com.alritra.plugin.util.Validator;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FrameworkHelper {

    private static String TAG = FrameworkHelper.class.getSimpleName();
    /**
     * Holds the activity given to setContext; the casts in showAlert, changeViewMode and others
     * need it to be the running game activity.
     */
    private static Context context_ = null;
    /**
     * Time in milliseconds when setIsForeGround(true) was last called, or 0 once it was set false;
     * isForeGround reads it.
     */
    private static long activiTime_ = 0;

    private static boolean isFrameworkLoaded_ = false;
    /**
     * A separate flag from activiTime_, set directly by setIsGameForeGround; init resets it to
     * true.
     */
    private static boolean isGameForeGround_ = true;
    private static String appBootParams_;
    private static Uri uri_ = null;

    public static void setContext(Context context) {
        context_ = context;
    }

    public static Context getContext() {
        return context_;
    }

    /**
     * FileManager receives context_ here, so setContext must be called first or file operations
     * get a null context.
     */
    public static void init() {
        // 初始化各个模块
        FileManager.getInstance().setContext(context_);
        setIsGameForeGround(true);
        SDKManager.init();
        isFrameworkLoaded_ = true;
    }


    public static boolean isFrameworkLoaded() {
        return isFrameworkLoaded_;
    }

    public static boolean getIsGameForeGround() {
        return isGameForeGround_;
    }

    public static boolean setIsGameForeGround(boolean state) {
        return (isGameForeGround_ = state);
    }

    /**
     * Builds the dialog on the UI thread, because dialogs cannot be shown from the Unity thread. A
     * button is added only when its label passes Validator.isValidString.
     */
    public static void showAlert(String titles, String content, String button0, String button1, String button2) {
        UnityPlayerActivity activity = (UnityPlayerActivity) context_;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 按钮0、1、2依次为确定、取消、中间按钮，which分别为-1、-2、-3
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the dialog's button code into an index: -1 becomes 0, -2 becomes 1
                        // (negative), and -3 becomes 2 (neutral).
                        onClickedAlertButton(-1 - which);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titles).setMessage(content);
                if (Validator.isValidString(button0)) {
                    builder.setPositiveButton(button0, listener);
                }
                if (Validator.isValidString(button1)) {
                    builder.setNegativeButton(button1, listener);
                }
                if (Validator.isValidString(button2)) {
                    builder.setNeutralButton(button2, listener);
                }
                builder.show();
            }
        });
    }


    static public void onClickedAlertButton(int which) {
        callUnity("onClickedAlertButton", "which", which);
    }

    /// <summary>
	/// 从资源目录读取文件
	/// </summary>
	/// <param name="path">资源路径</param>

    public static String readFromResource(String path) {
        return FileManager.getInstance().readFileFromAssets(path);
    }

    // ------------------------------------------------------------------
    // 文件管理
    // ------------------------------------------------------------------
    public static String getWritablePath(boolean isSD) {
        return FileManager.getInstance().getWritablePath(isSD);
    }

    public static double getAvailableCapacity(boolean isSD) {
        return FileManager.getInstance().getAvailableCapacity(isSD);
    }

    /// <summary>
	/// 创建目录
	/// </summary>
	/// <returns><c>true</c>, if dir was created, <c>false</c> otherwise.</returns>
	/// <param name="path">Path.</param>

    public static boolean createDir(String path) {
        return FileManager.getInstance().createDir(path);
    }

    /**
     * 创建文件
     **/


    public static boolean createFile(String path) {
        return FileManager.getInstance().createFile(path);
    }

    /// <summary>
	/// 删除文件
	/// </summary>
	/// <param name="fullFilename">Full filename.</param>

    public static boolean deleteFile(String fullFilename) {
        return FileManager.getInstance().deleteFile(fullFilename);
    }

    public static String[] listSubFiles(String path) {
        return FileManager.getInstance().listSubFiles(path);
    }

    /**
     * 安装APK
     */
    public static void installAPK(String apkPath) {
        // A null PackageInfo, such as for a missing or unreadable archive, makes this method do
        // nothing.
        PackageInfo pinfo = context_.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (null != pinfo) {
            String packageName = pinfo.packageName;
            int versionCode = pinfo.versionCode;
            String currPackageName = context_.getPackageName();

            try {
                // Only an APK of this same package can be a copy of the installed build; for any
                // other package the installer is always launched.
                if (packageName.equals(currPackageName)) {
                    // 与当前安装包一致时删除该APK，不再安装
                    String currAPKPath = context_.getPackageManager().getApplicationInfo(currPackageName, 0).sourceDir;
                    String currMD5 = FileManager.getInstance().getFileMD5(new File(currAPKPath));
                    String apkMD5 = FileManager.getInstance().getFileMD5(new File(apkPath));
                    if (Validator.isValidString(apkMD5)) {
                        // Byte-identical to the installed APK, so installing would change nothing
                        // and the file is deleted instead.
                        if (currMD5.equalsIgnoreCase(apkMD5)) {
                            FileManager.getInstance().deleteFile(apkPath);
                            return;
                        }
                    }

                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkUri = Uri.fromFile(new File(apkPath));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 7.0起file:// URI不能交给其他应用，安装器读取FileProvider的content URI
                    apkUri = FileProvider.getUriForFile(context_, context_.getPackageName() + ".fileprovider", new File(apkPath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context_.startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用补丁文件更新并安装APK。
     *
     * @param patchPath
     * @param newAPKMd5
     */
    public static void patchAndInstallAPK(String patchPath, String newAPKMd5) {
        // Applies no patch here: once the patch file exists and an MD5 is given, Unity receives
        // the installed APK path, the patch path and the expected MD5.
        if (Validator.isValidString(patchPath)) {
            File patchFile = new File(patchPath);
            if (patchFile.exists() && Validator.isValidString(newAPKMd5)) {
                String currPackageName = context_.getPackageName();
                try {
                    // 获得源安装包路径
                    String currAPKPath = context_.getPackageManager().getApplicationInfo(currPackageName, 0).sourceDir;
                    onPatchAndInstallAPK(currAPKPath, patchPath, newAPKMd5);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 回调Unity。<br/>
     * 当使用补丁文件更新并安装APK时调用。
     *
     * @param currAPKPath 当前APK的安装包路径
     * @param patchPath   补丁文件的存放路径
     * @param newAPKMd5   更新后的APK的MD5，用于校验比较
     */
    static public void onPatchAndInstallAPK(String currAPKPath, String patchPath, String newAPKMd5) {
        callUnity("onPatchAndInstallAPK", "currAPKPath", currAPKPath, "patchPath", patchPath, "newAPKMd5", newAPKMd5);
    }

    // ------------------------------------------------------------------
    // 硬件操作
    // ------------------------------------------------------------------
	/*
	 * 震动
	 */

    public static void vibrate(String pattern, int repeat) {
        // The pattern holds space-separated millisecond values alternating off and on, and repeat
        // is an index into it or -1. For example, "0 200 100 200" with -1 buzzes twice and stops.
        // A non-numeric value throws NumberFormatException.
        String[] array = pattern.split(" ");
        long[] res = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = Long.parseLong(array[i]);
        }
        Vibrator vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(res, repeat);
    }

    public static void cancelVibrate() {
        Vibrator vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    public static void downLoadAppByBrowser(String url) {
        if (Validator.isValidString(url)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context_.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 横竖屏切换
     *
     * @param screenType 屏幕方向
     */
    public static void changeViewMode(final int screenType) {
        // The orientation change goes to the UI thread because the activity's views may only be
        // changed there.
        final GameActivity act = (GameActivity) context_;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.changeViewMode(screenType);
            }
        });
    }

    /**
     * Unity回调方法，横竖屏切换完成时使用
     */
    static public void onChangeViewMode(int isLandScape) {
        callUnity("onChangeViewMode", "isLandScape", isLandScape);
    }

    /**
     * 选择手机相册照片并存储到指定目录。
     *
     * @param filePath 输入指定目标路径。
     */
    public static void pickAndResavePhoto(String filePath) {
        GameActivity activity = (GameActivity) context_;
        activity.pickAndResavePhoto(filePath);
    }

    /**
     * Unity回调方法，选择并保存照片完成时使用
     */
    static public void onFinishPickResave(boolean isSuccess, String filePath) {
        callUnity("onFinishPickResave", "isSuccess", isSuccess, "filePath", filePath);
    }

    /**
     * 调用相机拍照并保存成文件
     *
     * @param outFileName 输入保存文件名
     */
    public static void openCamera(String outFileName) {
        GameActivity activity = (GameActivity) context_;
        activity.openCamera(outFileName);
    }

    /**
     * Unity回调方法，拍照完成时使用
     */
    static public void onFinishOpenCamera(boolean isSuccess, String filePath) {
        callUnity("onFinishOpenCamera", "isSuccess", isSuccess, "filePath", filePath);
    }

    public static void callSDKFunction(final String dataStr) {
        UnityPlayerActivity act = (UnityPlayerActivity) context_;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.callSDKFunction(dataStr);
            }
        });
    }

    public static String callNicaiEncode(String items) {
        return SDKManager.callNicaiEncode(items);
    }

    /*获取Url参数*/
    public static void setSchemeData(Uri uri) {
        uri_ = uri;
    }

    public static void setBootParams(String params) {
        appBootParams_ = params;
    }

    /**
     * url and key are not read; Unity gets the whole URI from setSchemeData as a string, or an
     * empty string when none was set.
     */
    public static void getDataFromSchemeUrl(String url, String key) {
        if (uri_ != null) {
            onFinishGetDataFromScheme(uri_.toString());
        } else {
            onFinishGetDataFromScheme("");
        }
    }

    public static void setUserCustomAvatar() {
        GameActivity activity = (GameActivity) context_;
        activity.setUserCustomAvatar();
    }

    public static void postLifePic() {
        GameActivity activity = (GameActivity) context_;
        activity.postLifePic();
    }

    /**
     * 打开第三方应用
     *
     * @param packageName 包名
     * @param scheme      scheme地址，未使用
     * @param appCode     未使用
     */
    public static void openThirdApp(String packageName, String scheme, int appCode) {
        if (null != context_) {
            if (Validator.isValidString(packageName)) {
                try {
                    // getLaunchIntentForPackage returns null for a package without a launch
                    // activity, and startActivity then throws; the catch below absorbs it.
                    Intent intent = context_.getPackageManager().getLaunchIntentForPackage(packageName);
                    context_.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检查第三方应用安装状态
     *
     * @param packageName 包名
     * @param scheme      scheme地址
     * @param appCode     应用标识
     */
    public static void thirdAppInstallOrNot(String packageName, String scheme, int appCode) {
        // Sends the caller's arguments back unchanged along with the install result, so Unity can
        // match the reply to its request.
        callUnity("thirdAppInstallOrNot", "packageName", packageName, "scheme", scheme, "appCode", appCode,
                "isInstalled", isInstalled(packageName));
    }


    /**
     * 隐藏启动画面
     */

    public static void hideSplashView() {
        GameActivity activity = (GameActivity) context_;
        activity.hideSplashView();
    }

    /**
     * 本地消息推送功能：推送本地通知
     */
    public static void pushLocalNotification(String message, String feedbackId, double delay) {
        // Delay is in seconds and may be fractional: 1.5 becomes now + 1500 ms. RTC_WAKEUP wakes
        // the device when the time comes.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) (delay * 1000),
                getNotificationIntent(message, feedbackId));
    }


    /**
     * 本地消息推送功能：重置推送消息
     */
    public static void resetLocalNotification(String message, String feedbackId, double seconds) {
        // Scheduling again with the same feedbackId builds a matching PendingIntent, which
        // replaces the earlier alarm and message.
        pushLocalNotification(message, feedbackId, seconds);
    }


    /**
     * 本地消息推送功能：取消推送消息，已显示的和未到时间的
     */
    public static void cancelLocalNotification(String feedbackId) {
        // A null message builds the same PendingIntent the alarm used, without recording the id.
        // The second call removes a notification already shown with tag feedbackId and id 0.
        getAlarmManager().cancel(getNotificationIntent(null, feedbackId));
        ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(feedbackId, 0);
    }


    /**
     * 本地消息推送功能：设置每天一定时间的固定通知
     */
    public static void pushLocalNotificationsAtRegularTime(String message, String feedbackId, double hour, double minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, (int) hour);
        time.set(Calendar.MINUTE, (int) minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time not later than now moves to tomorrow: asking for 8:00 at 9:15 gives 8:00 the next
        // day.
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                getNotificationIntent(message, feedbackId));
    }


    /**
     * 本地消息推送功能：取消所有的消息通知
     */
    public static void cancelAllLocalNotifications() {
        // Goes through every id recorded by getNotificationIntent, then removes the stored set so
        // it starts empty again.
        for (String feedbackId : getNotificationPrefs().getStringSet(NOTIFICATION_IDS, new HashSet<String>())) {
            cancelLocalNotification(feedbackId);
        }
        getNotificationPrefs().edit().remove(NOTIFICATION_IDS).apply();
    }

    private static final String NOTIFICATION_IDS = "feedbackIds";

    private static SharedPreferences getNotificationPrefs() {
        return context_.getSharedPreferences("local_notifications", Context.MODE_PRIVATE);
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * 到时间后由LocalNotificationReceiver显示message；同一feedbackId的通知共用一个PendingIntent。
     * message不为空时记下feedbackId，以便全部取消。
     */
    private static PendingIntent getNotificationIntent(String message, String feedbackId) {
        if (null != message) {
            // Copied, because the set returned by getStringSet must not be modified in place.
            Set<String> ids = new HashSet<String>(getNotificationPrefs().getStringSet(NOTIFICATION_IDS, new HashSet<String>()));
            ids.add(feedbackId);
            getNotificationPrefs().edit().putStringSet(NOTIFICATION_IDS, ids).apply();
            // From API 33, notifications need a runtime permission; the request needs an Activity,
            // so context_ is cast.
            if (Build.VERSION.SDK_INT >= 33
                    && context_.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context_).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
        Intent intent = new Intent(context_, LocalNotificationReceiver.class);
        // The data URI differs by feedbackId, so each id gets its own PendingIntent even though
        // all share request code 0, and the same id always gets the same one.
        intent.setData(Uri.fromParts("notification", feedbackId, null));
        intent.putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, message);
        // FLAG_UPDATE_CURRENT replaces the stored message on an existing PendingIntent;
        // FLAG_IMMUTABLE keeps receivers from changing it.
        return PendingIntent.getBroadcast(context_, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * 判断当前游戏是否处于前台
     *
     * @return
     */
    public static boolean isForeGround() {
        // True only once more than 2000 ms have passed since setIsForeGround(true): 2500 ms after
        // it gives true, 1500 ms gives false, and after setIsForeGround(false) it stays false.
        if (null == context_) {
            return false;
        }

        if (activiTime_ == 0L) {
            return false;
        }

        if (System.currentTimeMillis() - activiTime_ <= 2000L) {
            return false;
        }

        return true;
    }

    public static void setIsForeGround(boolean isForeGround) {
        if (isForeGround) {
            activiTime_ = System.currentTimeMillis();
        } else {
            activiTime_ = 0L;
        }
    }

    public static boolean isBIOpen() {
        return true;
    }

    public static boolean isInstalled(String appPackageName) {
        boolean isInstalled = false;
        // Scans all installed packages in order; a null name never matches.
        List<PackageInfo> pkgList = context_.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : pkgList) {
            if (null != appPackageName && appPackageName.equals(pi.packageName)) {
                isInstalled = true;
                break;
            }
        }

        return isInstalled;
    }

    static public boolean isWXAppInstalled() {
        return isInstalled("com.tencent.mm");
    }

    /**
     * Returns the SDK's login types as a JSON array string, such as ["a","b"].
     */
    public static String getLoginTypes() {
        List<String> types = SDKManager.getLoginTypes();
        JSONArray json = new JSONArray();
        for (String entry : types) {
            json.put(entry);
        }
        return json.toString();
    }

    /**
     * Written on the UI thread by getTypeName's task and read by the caller once the task has
     * finished.
     */
    private static String _typeName;

    /**
     * Blocks the calling thread until the UI thread has run SDKManager.getTypeName, then returns
     * the value.
     */
    public static String getTypeName(final String type) {
        UnityPlayerActivity activity = (UnityPlayerActivity) context_;

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                _typeName = SDKManager.getTypeName(type);

                //通知主线程继续执行
                synchronized (this) {
                    this.notify();
                }

            }
        };

        // The lock is taken before the task is posted. The task's notify cannot run until wait()
        // releases the lock, so the wake-up is never lost.
        synchronized (task) {
            activity.runOnUiThread(task);
            try {
                task.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return _typeName;
    }

    public static String getAppBootParams() {
        return appBootParams_;

    }

    public static String getMetaDataValue(String key) {
        return ((GameActivity) context_).getMetaData(key);
    }


    static public void onSetSchemeInfoByKey(String key, String schemeInfo) {

    }


    static public void onMemoryWarning() {
        callUnity("onMemoryWarning");
    }

    static public void onNetworkStateChanged(boolean isMobile, boolean isWifi) {
        callUnity("onNetworkStateChanged", "isMobile", isMobile, "isWifi", isWifi);
    }

    // ------------------------------------------------------------------
    // 通知相关
    // ------------------------------------------------------------------
    // 这里将dataStr回调给Unity
    public static void onSDKCallJSFunction(String dataStr) {
        // Every reply goes to the Unity object "Framework4Unity" and its method "OnJavaMessage" as
        // one string.
        UnityPlayer.UnitySendMessage("Framework4Unity", "OnJavaMessage", dataStr);
    }

    // 以{"action":回调方法名, 参数名:参数值, ...}回调给Unity
    private static void callUnity(String action, Object... namesAndValues) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            // Arguments come in name and value pairs: ("onClickedAlertButton", "which", 1) sends
            // {"action":"onClickedAlertButton","which":1}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            onSDKCallJSFunction(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 异步这里将dataStr回调给Unity
    public static void onSDKCallJSFunctionAsync(final String dataStr) {
        Log.w("xoxo call Unity:", dataStr);
        final UnityPlayerActivity activity = (UnityPlayerActivity) context_;
        // Same message as onSDKCallJSFunction, but sent later from the UI thread instead of the
        // calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSDKCallJSFunction(dataStr);
            }
        });
    }


    // getDataFromSchemeUrl处理结束后回调
    public static void onFinishGetDataFromScheme(String val) {
        callUnity("onFinishGetDataFromScheme", "val", val);
    }

    public static int getDisplayWidth() {
        WindowManager wm = (WindowManager) context_.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Size in pixels of the default display, as given by its metrics.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getDisplayHeight() {
        WindowManager wm = (WindowManager) context_.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static byte[] getFileData(String filePath) {
        Log.w("getFileData:", filePath);
        byte[] buffer = null;
        AssetManager am = context_.getAssets();
        // The buffer is sized from available() and filled with one read; an asset that fails to
        // open gives null.
        try (InputStream is = am.open(filePath)) {
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            Log.w("getFileData:", String.format("return length=%d", buffer.length));
        } catch (IOException e) {
            Log.w("getFileData:", e.getMessage());
            Log.w("getFileData:", "return null");
            buffer = null;
        }
        return buffer;
    }

    public static native byte[] decodeBytes(int cmd, int length);

    public static String getClientId() {
        String clientIdString = context_.getString(R.string.fish3d_clientId);

        // The resource must have at least three "_" parts, and the third must have three "."
        // parts. "app_dev_1.2.3" with channel "c" and the default sub channel gives
        // "app_dev_1.2.3.c.fish3d".
        String[] ary = clientIdString.split("_");
        String boundleId = ary[0];
        String devId = ary[1];
        String[] verAry = ary[2].split("\\.");

        String trueClientId = String.format("%s_%s_%s.%s.%s.%s.%s",
                boundleId,
                devId,
                verAry[0],
                verAry[1],
                verAry[2],
                FishPlugin.getInstance().getChannelType(),
                FishPlugin.getInstance().getSubChannel());

        Log.w("getClientId", trueClientId);

        return trueClientId;
    }

    public static String getServerUrl() {
        String serverUrl = context_.getString(R.string.fish3d_server_url);

        // In debug mode a fixed server address replaces the one from resources.
        if (FishPlugin.getInstance().isDebug()) {
            serverUrl = "https://debug-server.example/";
        }

        return serverUrl;
    }

    public static String getCdnUrl() {
        return context_.getString(R.string.fish3d_cdnUrl);
    }

    static public void onGunUp(int newLevel) {

    }

    static public void onPay(int money) {

    }

    static public void onCertificate() {

    }
}
