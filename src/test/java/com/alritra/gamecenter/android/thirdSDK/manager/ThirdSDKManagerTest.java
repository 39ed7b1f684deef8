/*
 * Checks ThirdSDKManager on the state that the app's start leaves behind under Robolectric. Before
 * each test, startWorkDone waits for the device-register preference to appear and for no other
 * thread to run com.alritra code, so background work from the start does not land in the middle of
 * a test. Most results are read by counting lines under the AlritraSDK and GASDK log tags. Counts
 * are taken before an action and compared after, so lines logged earlier don't count. Resource
 * values are given through the Strings activity, and dropActivity clears that activity after each
 * test.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.SDKPlugin;
import com.alritra.gamecenter.android.thirdSDK.WeiXinPaySDK;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.login.model.data.LoginConfig;
import com.alritra.main.EnterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.GameServer;

/**
 * ThirdSDKManager's jobs, on the state that GameApplication's start leaves: the channel SDKs from
 * alritra_all_sdk, the login-type queries, the labels, the first-open report and the device
 * register. Other resource values are given through an activity whose strings answer them, as
 * the manager reads its resources through the activity it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdSDKManagerTest {

    /**
     * Taken from getIns instead of being built, so the tests act on the SDK names, labels and
     * activity that the start already put into it.
     */
    private final ThirdSDKManager manager = ThirdSDKManager.getIns();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startWorkDone() throws InterruptedException {
        // both signals, so the start's report and device register run now, not after 5 s
        manager.downDeviceId();
        manager.downOaid();
        // The start writes deviceRegister into this file once its device register has run. The
        // loop polls every 50 ms for at most 200 rounds (about 10 s) until that key exists and
        // busy() finds no other thread in app code. If time runs out, it falls through without
        // failing, and the test's own assertions decide.
        SharedPreferences register = app.getSharedPreferences("deviceId_register", Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && (!register.contains("deviceRegister") || busy()); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void dropActivity() {
        // Handing null drops any activity a test gave through onActCreate, such as a Strings
        // activity, so its overridden string values are not read in later tests.
        manager.onActCreate(null);
    }

    @Test
    public void startCreatesListedSdkOnceAndHandsItTheLifeCycle() {
        // The start created this SDK from the alritra_all_sdk list and registered it under the
        // weixinPay type.
        SDKLogin weixin = LoginSDKs.get().getSDK("weixinPay");
        assertTrue(weixin instanceof WeiXinPaySDK);
        assertTrue(manager.getSdkNames().contains("weixinPay"));

        // create() alone is enough: it makes EnterActivity the SDKWrapper activity and passes the
        // create on to the SDK that already exists, which logs the init line exactly once.
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).create().get();
        assertSame(enter, SDKWrapper.getInstance().getAct());
        assertEquals(1, count("AlritraSDK", "sdk:[WeiXinPaySDK] init on ActivityCreate"));
        // With an SDK created, a configuration change finds one to notify, so the "no sdk
        // initialized" line is never logged.
        manager.onConfigurationChanged(new Configuration());
        assertEquals(0, count("AlritraSDK", "no sdk initialized"));

        // wxcode maps to the class already created for weixinPay: that one gets application create
        int registered = count("AlritraSDK", "regist login sdk ==>type:[weixinPay]");
        manager.initSDKByClientType(app, "wxcode");
        assertTrue(manager.getSdkNames().contains("wxcode"));
        // The registration count rises by one under weixinPay, the type whose class was reused,
        // not under wxcode.
        assertEquals(registered + 1, count("AlritraSDK", "regist login sdk ==>type:[weixinPay]"));
        // The registry still returns the first object, so no second WeiXinPaySDK replaced it.
        assertSame(weixin, LoginSDKs.get().getSDK("weixinPay"));
    }

    @Test
    public void unknownTypeAndMissingClassAreLoggedAndSkipped() {
        // Counted first, so the equality at the end shows that none of the three listed types led
        // to a created SDK.
        int created = count("AlritraSDK", "create sdk ==>");
        manager.onAttachBaseContext(new Strings(Map.of("alritra_all_sdk", "nope,mi_x,weixinPap")), app);

        // Each message is expected once: nope has no type mapping, and mi_x maps to the class name
        // XiaomiSDK, which cannot be found.
        assertEquals(1, count("AlritraSDK", "can not find sdk by type =>nope"));
        assertEquals(1, count("AlritraSDK", "can not find sdk =>XiaomiSDK"));
        // All three names are still recorded, with mi_x kept as mi (cut at the underscore), even
        // though no SDK was made for any of them.
        assertTrue(manager.getSdkNames().containsAll(List.of("nope", "mi", "weixinPap")));
        assertEquals(created, count("AlritraSDK", "create sdk ==>"));
    }

    @Test
    public void onPluginCreateReturnsTrueWhenAPluginAsksForRefresh() {
        List<Application> asked = new ArrayList<>();
        // A one-element array, so the anonymous plugin reads a flag the test changes after
        // registering it.
        boolean[] refresh = {false};
        PluginSDKs.get().regist(new SDKPlugin() {
            @Override
            public boolean onPluginCreate(Application application) {
                asked.add(application);
                return refresh[0];
            }
        });
        // Other plugins from the start are asked too, so this false also shows that none of them
        // asks for a refresh.
        assertFalse(manager.onPluginCreate(app));
        refresh[0] = true;
        assertTrue(manager.onPluginCreate(app));
        // Both calls reached the plugin with the same application, so a false result on the first
        // call does not stop later calls.
        assertEquals(List.of(app, app), asked);
    }

    @Test
    public void loginTypeQueriesAnswerFromRegisteredSdks() {
        assertTrue(manager.getAllLoginTypes().contains("weixinPay"));
        assertTrue(manager.validateLoginType("weixinPay"));
        // tyGuest has a login-type mapping (see labelsAndTypeMappings) but no registered SDK, so
        // it is not a valid login type here.
        assertFalse(manager.validateLoginType("tyGuest"));
        assertTrue(manager.validateSdkName("weixinPay"));
        // validateSdkName answers from the names the manager recorded, such as those from
        // alritra_all_sdk, not from created SDK objects.
        assertFalse(manager.validateSdkName("neverListed"));
        // A channel with no ex-login registration has no sub types: the result is null, not an
        // empty list.
        assertNull(manager.getSubLoginTypes("weixinPay"));
        assertFalse(manager.exLoginTypeSupported("weixinPay"));

        // an ex-login channel: listed (its class does not ship) and registered with its sub types
        manager.attachSdk(app, app, "ysdk");
        LoginConfig.SdkInfo wx = new LoginConfig.SdkInfo();
        wx.label = "weixinPay";
        // The supplier builds a new list on each call, yet the manager hands back the registered
        // SdkInfo object itself, as assertSame shows.
        ExLoginSDKs.get().regist("ysdk", () -> new ArrayList<>(List.of(wx)));
        assertSame(wx, manager.getSubLoginTypes("ysdk").get(0));
        assertTrue(manager.exLoginTypeSupported("ysdk"));
        // Sub types are matched by label within the named channel. weixinPay has no sub types
        // registered, so it fails even against its own name.
        assertTrue(manager.validateSubLoginType("ysdk", "weixinPay"));
        assertFalse(manager.validateSubLoginType("ysdk", "tyGuest"));
        assertFalse(manager.validateSubLoginType("weixinPay", "weixinPay"));
    }

    @Test
    public void labelsAndTypeMappings() {
        assertEquals("微信登录", manager.getSDKLabel("weixinPay"));
        // A type missing from the label table gives null, not an empty string.
        assertNull(manager.getSDKLabel("neverListed"));
        // putLoginLabel adds a new entry here; the same table answers getSDKLabel.
        manager.putLoginLabel("tyCard", "卡密");
        assertEquals("卡密", manager.getSDKLabel("tyCard"));
        // Before init, tyAccount has its default label.
        assertEquals("手机登录", manager.getSDKLabel("tyAccount"));
        // The appId is read through this activity's strings, so init picks the tyAccount label by
        // app id: 9999 gives a different label than the default.
        manager.onActCreate(new Strings(Map.of("alritra_appId", "9999")));
        manager.init(app);
        assertEquals("账号登录", manager.getSDKLabel("tyAccount"));

        // Built-in types map to guest or phone, a channel SDK type such as weixinPay maps to
        // channel, and an empty type stays empty.
        assertEquals("guest", manager.getSdkLoginType("tyGuest"));
        assertEquals("phone", manager.getSdkLoginType("tyAccount"));
        assertEquals("phone", manager.getSdkLoginType("phone_sms_code"));
        assertEquals("channel", manager.getSdkLoginType("weixinPay"));
        assertEquals("", manager.getSdkLoginType(""));
        // Known SMS codes become words, an unknown code such as 9 passes through unchanged, and
        // null gives an empty string.
        assertEquals("register", manager.getSMSCodeType("0"));
        assertEquals("bind", manager.getSMSCodeType("3"));
        assertEquals("9", manager.getSMSCodeType("9"));
        assertEquals("", manager.getSMSCodeType(null));
    }

    @Test
    public void firstOpenIsReportedAgainAfterFailureUntilTheServerConfirms() throws Exception {
        // the start's report found no server
        assertTrue(count("GASDK", "first_open_failed") > 0);
        // No first_open key yet: the failed report stored nothing, so the next launch tries again.
        SharedPreferences prefs = app.getSharedPreferences("adTrace_first_open", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("first_open"));

        // Started only now, after the start's failed attempt, so the next calls act as a launch
        // that finds the server.
        GameServer server = new GameServer(GameServer.PORT).start();
        try {
            // the next launch, as GameApplication.onCreate runs it
            manager.initAidAndNameSpace();
            manager.registerDeviceId();
            // await polls the GASDK log for up to about 10 s, since the report is sent on another
            // thread.
            await("first_open_success");
            // The server keeps the query parameters of the last request to each path.
            Map<String, String> query = server.lastQuery("/v4/report/android/first_open");
            assertEquals("fish3d", query.get("adTraceNamespace"));
            assertEquals("1001", query.get("adTraceAid"));
            assertEquals(SDKWrapper.getInstance().getDeviceId(), query.get("deviceId"));
            assertEquals("android", query.get("osName"));
            assertEquals(app.getPackageName(), query.get("packageName"));
            // FALSE is stored only after the server confirmed, so the first_open key also marks
            // that the report was sent.
            assertEquals("FALSE", prefs.getString("first_open", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyAdTraceValueSendsNoReport() throws Exception {
        int started = count("GASDK", "first_open_start");
        // An empty adTrace_aid is read through this activity's resources when initAidAndNameSpace
        // runs.
        manager.onActCreate(new Strings(Map.of("adTrace_aid", "")));
        manager.initAidAndNameSpace();
        // 200 ms gives any background report time to start. After that, busy() must be false and
        // no new first_open_start line may exist.
        Thread.sleep(200);
        assertFalse(busy());
        assertEquals(started, count("GASDK", "first_open_start"));
    }

    @Test
    public void deviceRegisterIsTrackedOncePerInstall() {
        // The start already tracked one device register, and its deviceRegister key is set, so a
        // second call logs no new event.
        int tracked = count("GASDK", "sdk_c_device_register");
        assertTrue(tracked > 0);
        manager.registerDeviceId();
        assertEquals(tracked, count("GASDK", "sdk_c_device_register"));
    }

    @Test
    public void specialPayTypesAreKept() {
        manager.addSpecialPayType("alipayFree");
        assertTrue(manager.getSpecialPayType().contains("alipayFree"));
    }

    /**
     * Matches by substring, so a probe such as "create sdk ==>" counts every create line whatever
     * its type.
     */
    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Polls the GASDK log every 50 ms, at most 200 times (about 10 s), and then fails with the
     * text if it still has not appeared.
     */
    private static void await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && count("GASDK", text) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(text + " was not logged", count("GASDK", text) > 0);
    }

    /** True while another thread runs the app's code, such as the start's background work. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Any frame of another thread counts, so a thread that is waiting inside app code
                // still makes this true.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.alritra.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An activity over the app whose string resources answer the given values first. */
    private static final class Strings extends Activity {
        private final Resources resources;

        Strings(Map<String, String> values) {
            Application app = RuntimeEnvironment.getApplication();
            // The application becomes this activity's base context, so everything except
            // getResources is answered by the app.
            attachBaseContext(app);
            Resources base = app.getResources();
            // The same assets, metrics and configuration as the app's, with only getString(int)
            // overridden.
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Looks up by resource entry name, such as alritra_appId: a value in the map
                    // wins, and any other id falls back to the app's own string.
                    String value = values.get(base.getResourceEntryName(id));
                    return value != null ? value : base.getString(id);
                }
            };
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }
}
