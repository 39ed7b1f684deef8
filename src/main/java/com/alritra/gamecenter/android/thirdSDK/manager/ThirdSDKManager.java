/*
 * Keeps one process-wide registry of third-party channel SDK adapters, chosen by the
 * comma-separated alritra_all_sdk resource, created by reflection from a type-to-class table and
 * driven through the app's lifecycle. The expected order is onAttachBaseContext (or
 * onPluginCreate) to build the adapter list, then init to run each adapter's application hook and
 * load display labels, then onActCreate, with onConfigurationChanged forwarded as needed. A second
 * path sends a one-time first-open request and a one-time device-register event. For that path,
 * initAidAndNameSpace starts a worker that waits, for at most five seconds, on a two-count latch
 * released by downDeviceId and downOaid. The remaining methods answer lookups over the created
 * type names, the login registries and the label table, and map login and SMS code types to server
 * strings.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.barton.log.builder.ParamsBuilder;
import com.alritra.gamecenter.android.thirdSDK.SDK;
import com.alritra.gamecenter.android.thirdSDK.SDKExLogin;
import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.SDKPlugin;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.log.LogManager;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.model.data.LoginConfig;
import com.alritra.gamesdk.util.ResourceUtil;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * Instances are made only through getIns. The private constructor fills mapSDK, while sdkLabelMap
 * stays empty until init runs.
 */
public class ThirdSDKManager {

    /**
     * Static so that onPluginCreate and init, which both assign it, share it with firstOpen and
     * registerDeviceId. onDestory sets it back to null, after which those two methods throw and
     * only log inside their own catch blocks.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application app = null;

    /**
     * Base context from onAttachBaseContext. getContext returns it only when neither an activity
     * nor the application is set.
     */
    private Context mContext;
    /**
     * Assigned on every onActCreate call, including one with null, and not cleared by onDestory.
     * getContext prefers it over the other two contexts.
     */
    private Activity mActivity;

    /**
     * User-type strings returned by getSdkLoginType: guest for the guest type, phone for the
     * account, one-tap and phone-number types, and channel for everything else.
     */
    private final String USER_TYPE_DEVICE = "guest";
    private final String USER_TYPE_SNS = "channel";
    private final String USER_TYPE_MOBILE = "phone";
    /**
     * Read from resources by initAidAndNameSpace. Both must be non-empty for downDeviceId and
     * downOaid to release the latch and for the worker that runs firstOpen to start.
     */
    private String ads_namespace;
    private String ads_aid;
    /**
     * Defaults for the two preference reads. A stored value equal to one of these means that
     * one-time step has not finished yet, and any other stored value skips it.
     */
    private final String DEFAULT_FIRST_OPEN = "default_first_open";
    private final String DEFAULT_DEVICE_REGISTER = "default_device_register";

    private ThirdSDKManager() {
        initSDKMap();
        downDeviceId = false;
        downOaid = false;
    }

    /**
     * Client type to simple class name, filled once by the constructor through initSDKMap and read
     * by createSdk.
     */
    private HashMap<String, String> mapSDK = new HashMap<>();
    /**
     * Login type to display label. It stays empty until init calls initSdkLabel, and putLoginLabel
     * can add to it.
     */
    private HashMap<String, String> sdkLabelMap = new HashMap<>();
    /**
     * Class name to created instance, so client types that map to the same class share one
     * adapter.
     */
    private HashMap<String, SDK> sdkObjectMap = new HashMap<>();
    /**
     * Created adapters in creation order. The lifecycle callbacks walk this list, and init and
     * onPluginCreate treat an empty list as meaning nothing has been created yet.
     */
    private List<SDK> sdks = new ArrayList<>();
    /**
     * Every requested client type in request order, including types that had no mapping or whose
     * class failed to load. A type requested again appears again.
     */
    private List<String> sdkNames = new ArrayList<>();
    /**
     * Count of two: one release from downDeviceId and one from downOaid. It is never reset, so
     * once both have run, every later await returns immediately.
     */
    private final CountDownLatch downLatch = new CountDownLatch(2);
    /**
     * Filled by addSpecialPayType, with repeats kept.
     */
    private List<String> specialPayType = new ArrayList<>();

    /**
     * Holder class: the JVM runs its static initializer once, the first time getIns touches it, so
     * every caller shares one instance and construction waits until it is first needed.
     */
    private static final class CREATOR {
        @SuppressLint("StaticFieldLeak")
        private static final ThirdSDKManager ins = new ThirdSDKManager();
    }

    /**
     * Keys of the LoginSDKs registry, which is kept apart from the client types recorded in
     * sdkNames.
     */
    public List<String> getAllLoginTypes() {
        return LoginSDKs.get().getKeys();
    }

    public static ThirdSDKManager getIns() {
        return CREATOR.ins;
    }

    /**
     * Prefers the current activity, then the application from init or onPluginCreate, then the
     * base context. It returns null if none of the three has been set.
     */
    public Context getContext() {
        if (null != mActivity) {
            return mActivity;
        } else if (null != app) {
            return app;
        }
        return mContext;
    }

    /**
     * 初始化sdk
     */
    public void onAttachBaseContext(Context context, Application application) {
        // Kept so that getContext has a context to return before init or onActCreate have run.
        mContext = context;
        LogManager.getInstance().init();
        // alritra_all_sdk is a comma-separated list. The part before the first underscore selects
        // the client type, so "ysdk_qq,mi" attaches "ysdk" and then "mi". A missing resource gives
        // "" and attaches nothing.
        String sdkname = getString(context, "alritra_all_sdk");
        if (!TextUtils.isEmpty(sdkname)) {
            String[] sdkTypes = sdkname.split(",");
            if (sdkTypes.length > 0) {
                for (String temp : sdkTypes) {
                    String clientType = temp;
                    if (temp.contains("_")) {
                        clientType = temp.split("_")[0];
                    }
                    attachSdk(context, application, clientType);
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Each created adapter receives the change in creation order. Nothing is caught here, so
        // an exception from one adapter ends the loop for the adapters after it.
        if (sdks != null && sdks.size() > 0) {
            for (SDK sdk : sdks) {
                sdk.onConfigurationChanged(newConfig);
            }
        } else {
            SDKLog.i("perform onConfigurationChanged: failed cause no sdk initialized yet");
        }
    }

    /**
     * 创建并attachSdk
     */
    public void attachSdk(Context context, Application application, String type) {
        // createSdk returns the existing instance when the mapped class was already created.
        // Calling this twice with one type, or with two types sharing a class, therefore runs
        // onAttachBaseContext on the same adapter again.
        SDK sdk = createSdk(type);
        if (sdk != null) {
            sdk.onAttachBaseContext(context, application);
        }
    }

    private SDK createSdk(String type) {
        SDK sdk = null;
        // The type is recorded before the lookup, so validateSdkName later accepts it even when no
        // adapter results.
        sdkNames.add(type);
        String name = mapSDK.get(type);
        if (TextUtils.isEmpty(name)) {
            SDKLog.e("can not find sdk by type =>" + type);
        } else {
            // A cached instance is returned without being added to sdks again, so the list holds
            // each class once.
            sdk = sdkObjectMap.get(name);
            if (sdk == null) {
                String pre = "com.alritra.gamecenter.android.thirdSDK.";
                try {
                    // The mapped name is a simple class name in the thirdSDK package, so "mi"
                    // loads com.alritra.gamecenter.android.thirdSDK.XiaomiSDK. The class needs an
                    // accessible no-arg constructor.
                    sdk = (SDK) Class.forName(pre + name).newInstance();
                } catch (Exception e) {
                    SDKLog.e(e.toString());
                }
                if (sdk == null) {
                    SDKLog.e("can not find sdk =>" + name);
                } else {
                    // Only a loaded instance is cached. A failed load leaves nothing in
                    // sdkObjectMap, so a later request for the same type tries the reflection
                    // again.
                    sdks.add(sdk);
                    sdkObjectMap.put(name, sdk);
                    SDKLog.i("create sdk ==>type:[" + type + "]\tname:[" + name + "]");
                }
            }
        }
        return sdk;
    }

    public void init(Application application) {
        // Stored first because firstOpen reads it on its worker thread and registerDeviceId reads
        // it too.
        app = application;
        // Labels load here, so getSDKLabel returns null for every built-in type until init has
        // run.
        initSdkLabel();
        // Falls back to attaching from the application when onAttachBaseContext never ran or
        // created nothing. If the resource lists no loadable type, the list stays empty and no
        // application hook runs.
        if (sdks == null || sdks.size() == 0) {
            onAttachBaseContext(app.getApplicationContext(), app);
        }
        // Each adapter gets onApplicationCreate after it has been attached, in creation order.
        for (SDK sdk : sdks) {
            sdk.onApplicationCreate(application);
        }
        // Push setup runs after every adapter's application hook.
        PushSDKWrapper.get().init();
    }

    public void downDeviceId() {
        // Releases the latch only once, and only after initAidAndNameSpace has stored both
        // non-empty values. A call made earlier does nothing, so firstOpen then waits the full
        // five seconds unless a later call succeeds.
        if (!TextUtils.isEmpty(ads_namespace) && !TextUtils.isEmpty(ads_aid) && !downDeviceId) {
            downLatch.countDown();
            downDeviceId = !downDeviceId;
        }
    }

    public void downOaid() {
        // Same guard as downDeviceId but with its own flag. The latch therefore gets at most one
        // release from each method and reaches zero only when both have run.
        if (!TextUtils.isEmpty(ads_namespace) && !TextUtils.isEmpty(ads_aid) && !downOaid) {
            downLatch.countDown();
            downOaid = !downOaid;
        }
    }

    public void firstOpen() {
        try {
            // Waits at most five seconds for downDeviceId and downOaid. The boolean result is
            // ignored, so after a timeout the request still goes out with whatever device id and
            // oaid are available then.
            downLatch.await(5, TimeUnit.SECONDS);
            // A null app, before init or after onDestory, throws here and lands in the outer
            // catch, so nothing is reported.
            final SharedPreferences sharedPreferences = app.getSharedPreferences("adTrace_first_open", Context.MODE_PRIVATE);
            String firstOpenKey = sharedPreferences.getString("first_open", DEFAULT_FIRST_OPEN);
            // Only the default value means no successful report yet. onNext stores FALSE on
            // success, so every later launch skips the whole request.
            if (DEFAULT_FIRST_OPEN.equals(firstOpenKey)) {
                GASDKMnanger.getGASDK().track("first_open_start", SDKParamsBuilder.newInstance().append("default_first_open", firstOpenKey));
                // The path is appended to getServer's value without adding a separator.
                String m_url = SDKWrapper.getInstance().getServer() + "v4/report/android/first_open";
                Bundle map = new Bundle();
                map.putString("adTraceNamespace", ads_namespace);
                map.putString("adTraceAid", ads_aid);
                map.putString("clientId", SDKWrapper.getInstance().getClientId());
                map.putString("projectId", "0");
                map.putString("cloudId", SDKWrapper.getInstance().getCloudId());
                map.putString("gameId", SDKWrapper.getInstance().getGameId());
                map.putString("osVersion", SDKWrapper.getInstance().getPhoneInfo().getOsVersion());
                map.putString("osName", SDKWrapper.getInstance().getPhoneInfo().getOsName());
                map.putString("deviceName", SDKWrapper.getInstance().getPhoneInfo().getDeviceName());
                map.putString("deviceType", SDKWrapper.getInstance().getPhoneInfo().getDevice());
                map.putString("hardwareName", SDKWrapper.getInstance().getPhoneInfo().getHardwareName());
                map.putString("androidId", SDKWrapper.getInstance().getPhoneInfo().getAndroidId());
                map.putString("oaid", SDKWrapper.getInstance().getOaid());
                map.putString("imei", AlriTraUtil.getIMEI());
                map.putString("imei1", AlriTraUtil.getIMEI1());
                map.putString("imei2", AlriTraUtil.getIMEI2());
                map.putString("macAddress", SDKWrapper.getInstance().getPhoneInfo().getMac());
                map.putString("deviceId", SDKWrapper.getInstance().getDeviceId());
                map.putString("uuid", "");
                map.putString("packageName", SDKWrapper.getInstance().getPackageName());
                map.putString("carrierName", AlriTraUtil.getPhoneType());
                map.putString("sdkVersion", "");
                // The segment parameter is sent only when the segment is non-empty.
                if (SDKWrapper.getInstance().getSegment().length() > 0) {
                    map.putString("sdk_channel_segment", SDKWrapper.getInstance().getSegment());
                }
                // toBlocking makes this worker thread wait for the request to finish, so the
                // subscriber's callbacks run before firstOpen returns and before the executor
                // thread ends.
                ApiHelper.getInstance().get(m_url, map, false, 3).toBlocking().subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On error the preference is left at its default, so the value tracked
                        // here is the default and the next launch sends the request again.
                        String firstOpenKey = sharedPreferences.getString("first_open", DEFAULT_FIRST_OPEN);
                        GASDKMnanger.getGASDK().track("first_open_failed", SDKParamsBuilder.newInstance().append("default_first_open", firstOpenKey));
                    }

                    @Override
                    public void onNext(JSONObject result) {
                        try {
                            // A missing result object throws and is swallowed below, and any code
                            // other than 0 also leaves the preference unset, so both cases retry
                            // on the next launch. For example, {"result":{"code":0}} stores FALSE
                            // and tracks first_open_success with FALSE.
                            JSONObject resultData = result.getJSONObject("result");
                            int result_code = resultData.optInt("code");
                            if (result_code == 0) {
                                // apply writes to disk asynchronously, but the in-memory value
                                // changes at once, so the read on the next line already returns
                                // FALSE.
                                sharedPreferences.edit().putString("first_open", "FALSE").apply();
                                String firstOpenKey = sharedPreferences.getString("first_open", DEFAULT_FIRST_OPEN);
                                GASDKMnanger.getGASDK().track("first_open_success", SDKParamsBuilder.newInstance().append("default_first_open", firstOpenKey));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each is set once, by downDeviceId and downOaid respectively, so that neither method releases
     * the latch twice.
     */
    private boolean downDeviceId;
    private boolean downOaid;

    public void initAidAndNameSpace() {
        try {
            // Both values come from resources through SDKWrapper's context. If a lookup throws,
            // getString returns "" and the worker is not started.
            ads_namespace = getString("adTrace_namespace");
            ads_aid = getString("adTrace_aid");
            if (!TextUtils.isEmpty(ads_namespace) && !TextUtils.isEmpty(ads_aid)) {
                // A separate thread is used because firstOpen blocks first on the latch and then
                // on the network request.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The namespace and aid are set on phone info on the same thread just
                        // before firstOpen runs.
                        SDKWrapper.getInstance().getPhoneInfo().setNameSpace(ads_namespace);
                        SDKWrapper.getInstance().getPhoneInfo().setAid(ads_aid);
                        firstOpen();
                    }
                });
                // the queued task still runs; the worker thread ends after it
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent callers run one at a time: the first marks the preference
     * and tracks the event, and later callers read the marked value and skip.
     */
    public synchronized void registerDeviceId() {
        try {
            // Same bounded wait as firstOpen, so the logged device id and oaid are read after both
            // releases or after five seconds, whichever comes first.
            downLatch.await(5, TimeUnit.SECONDS);
            String key = "deviceRegister";

            SDKLog.i("registerDeviceId deviceId:" + SDKWrapper.getInstance().getDeviceId() + ", oaid:" + SDKWrapper.getInstance().getOaid());
            SharedPreferences sharedPreferences = app.getSharedPreferences("deviceId_register", Context.MODE_PRIVATE);
            String defValue = sharedPreferences.getString(key, DEFAULT_DEVICE_REGISTER);
            if (DEFAULT_DEVICE_REGISTER.equals(defValue)) {
                // The preference is marked before the event is tracked, so the event is sent at
                // most once for the stored preference, even if tracking later throws.
                sharedPreferences.edit().putString(key, key).apply();
                ParamsBuilder builder = SDKParamsBuilder.newInstance();
                builder.append("sdk_c_imei", AlriTraUtil.getIMEI()).append("sdk_c_imei1", AlriTraUtil.getIMEI1()).append("sdk_c_imei2", AlriTraUtil.getIMEI2());
                if (SDKWrapper.getInstance().getSegment().length() > 0) {
                    builder.append("sdk_channel_segment", SDKWrapper.getInstance().getSegment());
                }
                GASDKMnanger.getGASDK().track("sdk_c_device_register", builder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean onPluginCreate(Application application) {
        app = application;
        boolean isRefresh = false;
        // Creates adapters from alritra_all_sdk without calling their onAttachBaseContext, using
        // the same split on the first underscore as onAttachBaseContext. Skipped when adapters
        // already exist.
        if (sdks == null || sdks.size() == 0) {
            String sdkname = getString(application, "alritra_all_sdk");
            if (!TextUtils.isEmpty(sdkname)) {
                String[] sdkTypes = sdkname.split(",");
                if (sdkTypes.length > 0) {
                    for (String temp : sdkTypes) {
                        String clientType = temp;
                        if (temp.contains("_")) {
                            clientType = temp.split("_")[0];
                        }
                        createSdk(clientType);
                    }
                }
            }
        }

        // Plugins are asked in registry order, and the loop stops at the first one that returns
        // true, so later plugins miss onPluginCreate in that case. The result tells the caller
        // whether any plugin asked for a refresh.
        List<SDKPlugin> pluginList = PluginSDKs.get().getAll();
        if (pluginList != null) {
            for (SDKPlugin plugin : pluginList) {
                if (plugin.onPluginCreate(application)) {
                    isRefresh = true;
                    break;
                }
            }
        }
        return isRefresh;
    }

    public void onActCreate(Activity act) {
        LogManager.getInstance().reportLog("6");
        // Assigned before the null check, so passing null clears the activity that getContext
        // would return.
        mActivity = act;
        if (act != null) {
            if (sdks.size() > 0) {
                for (SDK sdk : sdks) {
                    SDKLog.i("sdk:[" + sdk.getClass().getSimpleName() + "] init on ActivityCreate");
                    // Each adapter's exception is logged and the loop goes on, so one adapter
                    // throwing does not stop the others here.
                    try {
                        sdk.onActivityCreate(act);
                    } catch (Exception e) {
                        SDKLog.e(e.toString(), e);
                    }
                }
            }
        }
    }

    @Deprecated
    public void initSDKByClientType(Application app, String type) {
        // Creates the adapter and runs its application hook in one step, without
        // onAttachBaseContext. A type sharing a class with an existing adapter reruns that
        // adapter's onApplicationCreate.
        SDK sdk = createSdk(type);
        if (sdk != null) {
            sdk.onApplicationCreate(app);
        }
    }

    public static String getString(Context context, String tagName) {
        // Resource lookup by name that turns any exception into the empty string, so callers test
        // the result with TextUtils.isEmpty instead of catching.
        String tagValue = "";
        try {
            tagValue = ResourceUtil.getString(context, tagName);
        } catch (Exception e) {

        }

        return tagValue;
    }

    public static String getString(String tagName) {
        String tagValue = "";
        try {
            // Same as the two-argument form but always uses SDKWrapper's context, so the result
            // depends on SDKWrapper having been given one.
            tagValue = ResourceUtil.getString(SDKWrapper.getInstance().getContext(), tagName);
        } catch (Exception e) {

        }

        return tagValue;
    }

    public List<String> getSdkNames() {
        // Returns the live list, not a copy. Anything a caller adds to it changes what
        // validateSdkName accepts.
        return sdkNames;
    }

    public void putLoginLabel(String sdkName, String sdkLabel) {
        // Replaces any label already stored, including built-in ones if called after init. A label
        // put before init is replaced when init loads the same key.
        sdkLabelMap.put(sdkName, sdkLabel);

    }

    public String getSDKLabel(String sdkName) {
        // Returns null for unknown names, and for every built-in name before init.
        if (sdkLabelMap.containsKey(sdkName))
            return sdkLabelMap.get(sdkName);
        else
            return null;
    }

    public boolean validateSdkName(String sdkName) {
        // Exact, case-sensitive match against the client types recorded by createSdk, which are
        // the parts before the first underscore. For example, after "ysdk_qq" is listed, "ysdk"
        // matches but "ysdk_qq" does not.
        boolean flag = false;
        if (!TextUtils.isEmpty(sdkName)) {
            if (sdkNames.size() > 0) {
                for (String name : sdkNames) {
                    if (name.equals(sdkName)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Only registration in LoginSDKs is checked here, not whether the type was listed in
     * alritra_all_sdk.
     */
    public boolean validateLoginType(String loginType) {
        boolean flag = false;
        if (!TextUtils.isEmpty(loginType)) {
            SDKLogin sdkLogin = LoginSDKs.get().getSDK(loginType);
            if (sdkLogin != null) {
                flag = true;
            }
        }
        return flag;
    }

    public boolean exLoginTypeSupported(String sdkName) {
        // True only when the name is a recorded client type and its ExLoginSDKs entry offers at
        // least one sub-login type. An empty or missing list gives false.
        boolean flag = false;
        if (validateSdkName(sdkName)) {
            ArrayList<LoginConfig.SdkInfo> exLoginTypes = getSubLoginTypes(sdkName);
            if (exLoginTypes != null && exLoginTypes.size() > 0) {
                flag = true;
            }
        }
        return flag;
    }

    public boolean validateSubLoginType(String sdkName, String loginType) {
        // Both checks must pass first. The login type must then equal the label of one SdkInfo in
        // that SDK's sub-login list, and the first match returns true at once.
        if (validateSdkName(sdkName) && validateLoginType(loginType)) {
            ArrayList<LoginConfig.SdkInfo> exLoginTypes = getSubLoginTypes(sdkName);
            if (exLoginTypes != null && exLoginTypes.size() > 0) {
                int size = exLoginTypes.size();
                for (int i = 0; i < size; i++) {
                    LoginConfig.SdkInfo sdkInfo = exLoginTypes.get(i);
                    if (sdkInfo.label.equals(loginType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public ArrayList<LoginConfig.SdkInfo> getSubLoginTypes(String sdkName) {
        // Returns null when ExLoginSDKs has no entry for the name, and otherwise whatever list the
        // entry reports, which is why callers check the result for null and for empty.
        ArrayList<LoginConfig.SdkInfo> supportLoginTypes = null;
        SDKExLogin sdkEx = ExLoginSDKs.get().getSDK(sdkName);
        if (sdkEx != null) {
            supportLoginTypes = sdkEx.getExLoginType();
        } else {
            SDKLog.i("sdk : " + sdkName + " is not a SDKExLogin or has not regist yet");
        }
        return supportLoginTypes;
    }

    /**
     * Each key is a client type as taken from alritra_all_sdk. Each value is a class name under the
     * thirdSDK package. Several keys share one class; for example, 360, 360dj and 360sy all load
     * QihooSDK.
     */
    private void initSDKMap() {
        mapSDK.put("wannew", "WdjSDK");
        mapSDK.put("lenovo", "LenovoSDK");
        mapSDK.put("360", "QihooSDK");
        mapSDK.put("360dj", "QihooSDK");
        mapSDK.put("360sy", "QihooSDK");
        mapSDK.put("jd", "JdSDK");
        mapSDK.put("momo", "MomoSDK");
        mapSDK.put("EFT", "EFTSDK");
        mapSDK.put("weakChinaMobile", "WeakChinaMobileSDK");
        mapSDK.put("YDJD", "YDJDSDK");
        mapSDK.put("YDJDDanji", "YDJDDanjiSDK");
        mapSDK.put("YDJDMain", "YDJDMainSDK");
        mapSDK.put("mi", "XiaomiSDK");
        mapSDK.put("midanji", "XiaomiDanJiSDK");
        mapSDK.put("kugou", "KugouSDK");
        mapSDK.put("nearme", "OppoSDK");
        mapSDK.put("woStore", "WoStoreSDK");
        mapSDK.put("huawei", "HuaWeiSDK");
        mapSDK.put("aigame", "EGameSDK");
        mapSDK.put("duoku", "DuoKuSDK");
        mapSDK.put("huabeidianhua", "HuaBeiDianHuaSDK");
        mapSDK.put("youku", "YouKuSDK");
        mapSDK.put("qtld", "QTLDSDK");
        mapSDK.put("doumeng", "DouMengSDK");
        mapSDK.put("facebook", "FacebookSDK");
        mapSDK.put("vivo", "VivoSDK");
        mapSDK.put("pps", "PPSSDK");
        mapSDK.put("zhangyue", "ZhangYueSDK");
        mapSDK.put("uc", "UCSDK");
        mapSDK.put("9xiu", "JiuXiuSDK");
        mapSDK.put("lenovodj", "LenovoDanjiSDK");
        mapSDK.put("yisdkpay", "YiPaySDK");
        mapSDK.put("yisdkpay4", "YiPaySDK");
        mapSDK.put("muzhiwan", "MuZhiWanSDK");
        mapSDK.put("mzwonline", "MuZhiWanSDK");
        mapSDK.put("jinri", "JinRiSDK");
        mapSDK.put("yyduowan", "YYduowanSDK");
        mapSDK.put("meizu", "MeizuSDK");
        mapSDK.put("meizudj", "MeizuDanjiSDK");
        mapSDK.put("jinritoutiao", "JinRiTouTiaoSDK");
        mapSDK.put("maopao", "MaoPaoSDK");
        mapSDK.put("gefusdk", "GeFuSDK");
        mapSDK.put("getui", "GeTuiSDK");
        mapSDK.put("jinli", "JinLiSDK");
        mapSDK.put("jinlionline", "JinLiSDK");
        mapSDK.put("ppzhushou", "PPHelperSDK");
        mapSDK.put("alipay", "AliPayEasySDK");
        mapSDK.put("tyGuest", "TyGuestSDK");
        mapSDK.put("tyAccount", "TyAccountSDK");
        mapSDK.put("tyOneKey", "TyOneKeySDK");
        mapSDK.put("ucdanji", "UCDJSDK");
        mapSDK.put("migu", "MiguSDK");
        mapSDK.put("anzhi", "AnzhiSDK");
        mapSDK.put("Midas", "MidasSDK");
        mapSDK.put("iappay", "IappaySDK");
        mapSDK.put("SMSPay", "SMSPaySDK");
        mapSDK.put("tyCard", "TyCardSDK");
        mapSDK.put("gameService", "GameService");
        mapSDK.put("weixin", "WeiXinSDK");
        mapSDK.put("weixinPay", "WeiXinPaySDK");
        mapSDK.put("baidupush", "BaiduPushSDK");
        mapSDK.put("GETUI", "GetuiPushSDK");
        mapSDK.put("tyFloatWin", "TYFloatWinSDK");
        mapSDK.put("unionpay", "UnionPaySDK");
        mapSDK.put("mumayi", "MumayiSDK");
        mapSDK.put("pyw", "PywSDK");
        mapSDK.put("4399", "M4399SDK");
        mapSDK.put("sogou", "SogouSDK");
        mapSDK.put("alipayweb", "AliPayWebSDK");
        mapSDK.put("coolpad", "CoolpadSDK");
        mapSDK.put("mipush", "MiPushSDK");
        mapSDK.put("xgpush", "XgPushSDK");
        mapSDK.put("oppopush", "OppoPushSDK");
        mapSDK.put("weixinWap", "WeixinWapSDK");
        // weixinPap, and wxcode further down, map to the same class as weixinPay, so listing them
        // together creates one adapter.
        mapSDK.put("weixinPap", "WeiXinPaySDK");
        mapSDK.put("tyGuestPro", "TyGuestProSDK");
        mapSDK.put("googleplay", "GooglePlaySDK");
        mapSDK.put("htc", "HTCSDK");
        mapSDK.put("changba", "ChangbaSDK");
        mapSDK.put("alipayFree", "AliPayFreeSDK");
        mapSDK.put("papa", "PapaSDK");
        mapSDK.put("letv", "LeshitvSDK");
        mapSDK.put("nubia", "NubiaSDK");
        mapSDK.put("bdgame", "BDGameSdk");
        mapSDK.put("zhuoyi", "ZhuoyiSDK");
        mapSDK.put("yiwan", "YiWanSDK");
        mapSDK.put("lizi", "LiziSDK");
        mapSDK.put("ysdk", "YsdkSDK");
        mapSDK.put("jusdk", "JubaopenSDK");
        mapSDK.put("kuaiwan", "KuaiwanSDK");
        mapSDK.put("sanxing", "SanxingSDK");
        mapSDK.put("hejiaoyu", "HejiaoyuSDK");
        mapSDK.put("apkplug", "APKPlugSDK");
        mapSDK.put("baiduloc", "BaiduLocSDK");
        mapSDK.put("wandoujiadanji", "WdjdanjiSDK");
        mapSDK.put("kuyumore", "KuyuMoreSDK");
        mapSDK.put("woyouxintong", "WoyouxintongSDK");
        mapSDK.put("yunos", "YunosSDK");
        mapSDK.put("16wifi", "M16WifiSDK");
        mapSDK.put("weixinWeile", "WeixinWeileSDK");
        mapSDK.put("weixinShare", "WeixinShareSDK");
        mapSDK.put("liebao", "LiebaoSDK");
        mapSDK.put("ledou", "LedouSDK");
        mapSDK.put("4399wy", "M4399wySDK");
        mapSDK.put("huaweidj", "HuaWeiDJSDK");
        mapSDK.put("baiduad", "BaiduAdSDK");
        mapSDK.put("dianyou", "DianYouSDK");
        mapSDK.put("57k", "M57KSDK");
        mapSDK.put("wifikey", "WifiKeySDK");
        mapSDK.put("yingyonghuioff", "YingYongHuiSDK");
        mapSDK.put("huiyou", "HuiYouSDK");
        mapSDK.put("wxcode", "WeiXinPaySDK");
        mapSDK.put("jpush", "JPushSDK");
        mapSDK.put("lianzhong", "LianZhongSDK");
        mapSDK.put("lianzhongVivo", "LianZhongVivoSDK");
        mapSDK.put("lianzhongOppo", "LianZhongOppoSDK");
        // Shares YsdkSDK with ysdk, so listing both creates a single adapter.
        mapSDK.put("ysdk841", "YsdkSDK");
        mapSDK.put("douyu", "DouYuSDK");
        mapSDK.put("eoe", "EoeSDK");
        mapSDK.put("jinwan", "JinWanSDK");
        mapSDK.put("meitu", "MeituSDK");
        mapSDK.put("chuchu", "ChuChuSDK");
        mapSDK.put("tencentad", "TencentAdSDK");
        mapSDK.put("migupay", "MiguPayWebSDK");
        mapSDK.put("adjustad", "AdjustAdSDK");
        mapSDK.put("vivoad", "VivoAdSDK");
        mapSDK.put("oppoad", "OppoAdSDK");
        // vivo 4240
        mapSDK.put("vivounion4240", "VivoSDK");
        // 丁丁
        mapSDK.put("dingdingShare", "DingdingShareSDK");
        mapSDK.put("jrttAppLog", "JrttAppLogSDK");
        // 233
        mapSDK.put("233", "TwoThreeSDK");
        //uPush
        mapSDK.put("upush", "UPushSDK");
        //闪验
        mapSDK.put("shanyan", "ShanYanSDK");
        mapSDK.put("kuaishouAppLog", "KuaishouAppLogSDK");
        //人人视频
        mapSDK.put("renrenshipin", "RenRenShiPinSDK");
        //哔哩哔哩
        mapSDK.put("bilibili", "BilibiliSDK");
        //芒果tv
        mapSDK.put("mangguotv", "MangguotvSDK");

        mapSDK.put("vivohutui", "HutuiSDK");
        //酷宇
        mapSDK.put("kuyumoreqtt", "KuyuMoreQttSDK");
        mapSDK.put("douyin", "DouYinSDK");
        mapSDK.put("oaid", "OaidSDK");
        // Maps to the same class as huawei.
        mapSDK.put("huawei5", "HuaWeiSDK");

        //头条分宝
        mapSDK.put("TTFenBao","TTFenBaoSDK");
        //广点通分宝
        mapSDK.put("GDTFenBao","GDTFenBaoSDK");
    }

    /**
     * Keys here are login types, and some, such as miguqipai and the ysdk_ sub-types, have no
     * entry in mapSDK, so they only affect getSDKLabel.
     */
    private void initSdkLabel() {
        sdkLabelMap.put("liebao", "猎豹移动");
        sdkLabelMap.put("wannew", "豌豆荚登录");
        sdkLabelMap.put("lenovo", "联想登录");
        sdkLabelMap.put("360", "360登录");
        sdkLabelMap.put("360dj", "360登录");
        sdkLabelMap.put("360sy", "360登录");
        sdkLabelMap.put("jd", "京东");
        sdkLabelMap.put("momo", "陌陌登录");
        sdkLabelMap.put("EFT", "易付通");
        sdkLabelMap.put("weakChinaMobile", "移动");
        sdkLabelMap.put("YDJD", "移动基地");
        sdkLabelMap.put("YDJDDanji", "移动单机");
        sdkLabelMap.put("YDJDMain", "移动");
        sdkLabelMap.put("mi", "小米登录");
        sdkLabelMap.put("midanji", "小米登录");
        sdkLabelMap.put("kugou", "酷狗登录");
        sdkLabelMap.put("nearme", "OPPO登录");
        sdkLabelMap.put("woStore", "沃商店");
        sdkLabelMap.put("huawei", "华为登录");
        sdkLabelMap.put("aigame", "电信爱游戏");
        sdkLabelMap.put("duoku", "多酷登录");
        sdkLabelMap.put("huabeidianhua", "华北电话");
        sdkLabelMap.put("youku", "优酷登录");
        sdkLabelMap.put("qtld", "奇天乐地");
        sdkLabelMap.put("doumeng", "斗盟");
        sdkLabelMap.put("facebook", "FaceBook登录");
        sdkLabelMap.put("vivo", "VIVO登录");
        sdkLabelMap.put("pps", "PPS登录");
        sdkLabelMap.put("zhangyue", "掌阅");
        sdkLabelMap.put("uc", "UC登录");
        sdkLabelMap.put("9xiu", "9秀");
        sdkLabelMap.put("lenovodj", "联想登录");
        sdkLabelMap.put("yisdkpay", "优易付");
        sdkLabelMap.put("yisdkpay4", "优易付");
        sdkLabelMap.put("muzhiwan", "拇指玩");
        sdkLabelMap.put("mzwonline", "拇指玩");
        sdkLabelMap.put("jinri", "金日");
        sdkLabelMap.put("yyduowan", "YY");
        sdkLabelMap.put("meizu", "魅族登录");
        sdkLabelMap.put("meizudj", "魅族登录");
        sdkLabelMap.put("jinritoutiao", "今日头条");
        sdkLabelMap.put("maopao", "冒泡");
        sdkLabelMap.put("gefusdk", "个付");
        sdkLabelMap.put("getui", "个推");
        sdkLabelMap.put("jinli", "金立登录");
        sdkLabelMap.put("jinlionline", "金立登录");
        sdkLabelMap.put("ppzhushou", "PP助手");
        sdkLabelMap.put("alipay", "支付宝");
        sdkLabelMap.put("tyGuest", "快速开始");
        sdkLabelMap.put("tyAccount", getTyAccountLabel());
        sdkLabelMap.put("tyOneKey", "手机一键登录");
        sdkLabelMap.put("ucdanji", "UC登录");
        sdkLabelMap.put("migu", "咪咕");
        sdkLabelMap.put("anzhi", "安智");
        sdkLabelMap.put("Midas", "米大师");
        sdkLabelMap.put("iappay", "爱贝");
        sdkLabelMap.put("gameService", "客服");
        sdkLabelMap.put("weixin", "微信登录");
        sdkLabelMap.put("weixinPay", "微信登录");
        sdkLabelMap.put("GETUI", "个推");
        sdkLabelMap.put("tyFloatWin", "悬浮窗");
        sdkLabelMap.put("unionpay", "银联");
        sdkLabelMap.put("mumayi", "木蚂蚁登录");
        sdkLabelMap.put("pyw", "朋友玩");
        sdkLabelMap.put("4399", "4399登录");
        sdkLabelMap.put("sogou", "搜狗");
        sdkLabelMap.put("alipayweb", "支付宝");
        sdkLabelMap.put("coolpad", "酷派");
        sdkLabelMap.put("mipush", "小米");
        sdkLabelMap.put("xgpush", "信鸽");
        sdkLabelMap.put("oppopush", "oppo");
        sdkLabelMap.put("weixinWap", "微信登录");
        sdkLabelMap.put("googleplay", "Google登录");
        sdkLabelMap.put("htc", "HTC");
        sdkLabelMap.put("changba", "唱吧");
        sdkLabelMap.put("alipayFree", "支付宝");
        sdkLabelMap.put("papa", "啪啪游戏");
        sdkLabelMap.put("letv", "乐视登录");
        sdkLabelMap.put("nubia", "努比亚登录");
        sdkLabelMap.put("bdgame", "百度游戏");
        sdkLabelMap.put("zhuoyi", "卓异酷比登录");
        sdkLabelMap.put("yiwan", "益玩");
        sdkLabelMap.put("lizi", "口袋栗子");
        sdkLabelMap.put("ysdk", "应用宝登录");
        sdkLabelMap.put("ysdk841", "应用宝登录");
        // These keys keep the full sub-type names from alritra_all_sdk, such as "ysdk_qq", not just
        // the prefix before the underscore.
        sdkLabelMap.put("ysdk_qq", "QQ账号登录");
        sdkLabelMap.put("ysdk_wx", "微信登录");
        sdkLabelMap.put("jusdk", "聚宝盆");
        sdkLabelMap.put("kuaiwan", "快玩");
        sdkLabelMap.put("sanxing", "三星登录");
        sdkLabelMap.put("hejiaoyu", "和教育");
        sdkLabelMap.put("miguqipai", "咪咕棋牌");
        sdkLabelMap.put("wandoujiadanji", "豌豆荚单机");
        sdkLabelMap.put("woyouxintong", "沃游信通");
        sdkLabelMap.put("kuyumore", "酷宇登录");
        sdkLabelMap.put("16wifi", "16WIFI登录");
        sdkLabelMap.put("ledou", "乐逗");
        sdkLabelMap.put("4399wy", "4399网游");
        sdkLabelMap.put("huaweidj", "华为登录");
        sdkLabelMap.put("dianyou", "点游登录");
        sdkLabelMap.put("57k", "57K登录");
        sdkLabelMap.put("wifikey", "wifikey登录");
        sdkLabelMap.put("yingyonghuioff", "应用汇登录");
        sdkLabelMap.put("huiyou", "惠游登录");
        // weakChinaMobile was already put above. This later put replaces that label, so this value
        // is the one getSDKLabel returns.
        sdkLabelMap.put("weakChinaMobile", "手机号登录");
        sdkLabelMap.put("douyu", "斗鱼登录");
        sdkLabelMap.put("eoe", "优亿登录");
        sdkLabelMap.put("jinwan", "劲玩登录");
        sdkLabelMap.put("meitu", "美图登录");
        sdkLabelMap.put("chuchu", "楚楚登录");
        sdkLabelMap.put("vivounion4240", "VIVO登录");
        sdkLabelMap.put("233", "233登录");
        sdkLabelMap.put("shanyan", "闪验登录");
        sdkLabelMap.put("renrenshipin", "人人视频登录");
        sdkLabelMap.put("bilibili", "哔哩哔哩登录");
        sdkLabelMap.put("mangguotv", "芒果tv登录");
        sdkLabelMap.put("douyin", "抖音");
        sdkLabelMap.put("oaid", "OAID");
        sdkLabelMap.put("huawei5", "华为登陆");
    }

    private String getTyAccountLabel() {
        String appIdString = getString("alritra_appId");
        if (!TextUtils.isEmpty(appIdString)) {
            // A non-numeric alritra_appId throws NumberFormatException here. It is not caught, so it
            // propagates out of init().
            int appId = Integer.parseInt(appIdString);
            // Example: "10000" gives the phone-login label and "9999" gives the account-login
            // label. An empty id also gives the account-login label.
            if (appId > 9999) {
                return "手机登录";
            } else {
                return "账号登录";
            }
        } else {
            return "账号登录";
        }
    }

    public String getSdkLoginType(String loginType) {
        // Example: "tyGuest" gives "guest", "shanyan" or "phone_sms_code" gives "phone", any other
        // non-empty type such as "xyz" gives "channel", and null or empty gives "".
        if (TextUtils.isEmpty(loginType)) {
            return "";
        }
        if ("tyGuest".equals(loginType)) {
            return USER_TYPE_DEVICE;
        } else if ("tyAccount".equals(loginType) || "shanyan".equals(loginType)) {
            return USER_TYPE_MOBILE;
        } else if ("phone_password".equals(loginType) || "phone_sms_code".equals(loginType)) {
            return USER_TYPE_MOBILE;
        }
        return USER_TYPE_SNS;
    }

    public String getSMSCodeType(String codeType) {
        // Codes "0" to "3" map to register, change_password, login and bind. Any other non-empty
        // value, such as "7" or "login", is returned unchanged.
        String result = codeType;
        if (TextUtils.isEmpty(codeType)) {
            return "";
        }
        if ("0".equals(codeType)) {
            result = "register";
        } else if ("1".equals(codeType)) {
            result = "change_password";
        } else if ("2".equals(codeType)) {
            result = "login";
        } else if ("3".equals(codeType)) {
            result = "bind";
        }
        return result;
    }

    public void addSpecialPayType(String type) {
        // There is no duplicate check, so the same type added twice appears twice in
        // getSpecialPayType.
        specialPayType.add(type);
    }

    public List<String> getSpecialPayType() {
        // Returns the live list, not a copy.
        return specialPayType;
    }

    public void onDestory() {
        // Only the application reference is cleared. The adapters, the activity, the base context
        // and the latch all stay, and getContext falls back to mActivity or mContext.
        app = null;
    }
}
