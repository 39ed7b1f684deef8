/*
 * Robolectric tests that drive CWeiXin through login, user info, sharing, mini programs and
 * payment. ShadowWXAPIFactory records each request sent to WeChat and feeds a chosen reply to
 * whichever wxapi activity gets built. Every test runs against a local GameServer started in
 * setUp. SDK callbacks are collected into thread-safe lists, so assertions can wait for results
 * that arrive from background work. tearDown restores the shadow's installed and registered flags
 * and clears the reply and the sent requests, so no test leaks state into the next.
 */
package com.alritra.gamecenter.android.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.WeiXinPaySDK;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.gameutil.model.GameUtilModel;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.pay.model.OrderInfo;
import com.alritra.main.EnterActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.GameServer;

/**
 * WeChat's jobs end to end: CWeiXin as the app made it, WeChat's replies through both apps' wxapi
 * activities, the game server stand-in behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class CWeiXinTest {
    /**
     * The two apps' activities that receive WeChat's auth, share, mini-program and open-app
     * replies; PAY lists their pay-reply counterparts, and loops over either check that both apps
     * behave alike.
     */
    private static final Class<?>[] ENTRY = {com.alritra.main.wxapi.WXEntryActivity.class,
            com.alritra.junqi.main.wxapi.WXEntryActivity.class};
    private static final Class<?>[] PAY = {com.alritra.main.wxapi.WXPayEntryActivity.class,
            com.alritra.junqi.main.wxapi.WXPayEntryActivity.class};
    private static final String URL = "http://game.example";
    /**
     * Keys of a WeChat pay request; order() stores each one as key + "-v", so appPay can match
     * every PayReq field to its source key.
     */
    private static final String[] KEYS = {"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"};

    /**
     * Callbacks may land from background threads while the test thread reads these lists, hence
     * copy-on-write lists.
     */
    private final List<Integer> logins = new CopyOnWriteArrayList<>();
    private final List<Integer> pays = new CopyOnWriteArrayList<>();
    private final List<Integer> shares = new CopyOnWriteArrayList<>();
    /**
     * The shadow's own list of requests sent to WeChat, so last() sees the most recent one.
     */
    private final List<BaseReq> sent = ShadowWXAPIFactory.sent;
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private CWeiXin wx;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(GameServer.PORT).start();
        SDKCallBacks.getIns().addLoginListener((code, msg) -> logins.add(code));
        SDKCallBacks.getIns().setPayCallBack((code, msg) -> pays.add(code));
        SDKCallBacks.getIns().setWeixinCallBack(shares::add);
        wx = CWeiXin.getInstance();
        // as on Android: what is not an image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @After
    public void tearDown() {
        server.stop();
        // Put back the defaults that tests flip to act as if WeChat were missing or the app were
        // unregistered.
        ShadowWXAPIFactory.installed = ShadowWXAPIFactory.registered = true;
        ShadowWXAPIFactory.reply = null;
        sent.clear();
    }

    @Test
    public void loginAuthorisesThenRefreshesWithTheSavedToken() throws Exception {
        SDKLogin sdk = LoginSDKs.get().getSDK(WeiXinPaySDK.sdkName);
        // With WeChat not installed, login fails at once with code 5 and needs no reply.
        ShadowWXAPIFactory.installed = false;
        sdk.login(new LoginEventData.Login());
        assertEquals(List.of(5), logins);
        ShadowWXAPIFactory.installed = true;
        for (Class<?> entry : ENTRY) {
            logins.clear();
            // An empty saved token makes login ask WeChat for authorisation instead of refreshing.
            setToken("");
            sdk.login(new LoginEventData.Login());
            // The reply echoes the state of the request just sent, as WeChat would.
            SendAuth.Resp resp = auth(0, last(SendAuth.Req.class).state);
            // A code unique to each activity: the two class names are 38 and 44 characters long,
            // giving "c38" and "c44".
            resp.code = "c" + entry.getName().length();
            ActivityController<?> activity = deliver(entry, resp);
            await(() -> logins.contains(0));
            // The server receives the code prefixed with "wx.v2:", and the refresh token it issues
            // ends in "-" plus that code.
            assertEquals("wx.v2:" + resp.code, server.lastQuery("/v4/login/sns").get("code"));
            assertTrue(token().endsWith("-" + resp.code));
            ShadowLog.clear();
            // A second intent to the already created activity is checked through its log line
            // under AlritraSDK.
            activity.newIntent(new Intent());
            assertTrue(logged("AlritraSDK", "微信登录重复回调!"));
        }
        String old = token();
        int count = sent.size();
        logins.clear();
        // With a saved token, login skips WeChat: the server receives "wx.refresh:" plus the old
        // token and hands back a new one.
        sdk.login(new LoginEventData.Login());
        await(() -> logins.contains(0));
        assertEquals("wx.refresh:" + old, server.lastQuery("/v4/login/sns").get("code"));
        assertNotEquals(old, token());
        // A token the server refuses must make login fall back to a fresh auth request with no
        // login result yet, so logins still holds only the earlier 0.
        setToken("rt-0-stale");
        sdk.login(new LoginEventData.Login());
        // Waits for the new request rather than a callback, since the fallback reports nothing
        // until WeChat answers.
        await(() -> sent.size() > count);
        assertTrue(last(SendAuth.Req.class).state.startsWith("authLogin@"));
        assertEquals(List.of(0), logins);
    }

    @Test
    public void refusedAuthFailsTheLoginWithAToast() {
        wx.login(new LoginEventData.Login());
        String state = last(SendAuth.Req.class).state;
        // Each refusal code pairs with the toast text at the same index, and every one fails the
        // login with code 2.
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_UNSUPPORT};
        String[] toasts = {"权限拒绝！", "用户取消！", "未知错误！！"};
        for (Class<?> entry : ENTRY) {
            for (int i = 0; i < codes.length; i++) {
                logins.clear();
                deliver(entry, auth(codes[i], state));
                assertEquals(List.of(2), logins);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void snsUserInfoIsFilledAndRefusalsAnswerOne() throws Exception {
        for (Class<?> entry : ENTRY) {
            List<Integer> answers = new CopyOnWriteArrayList<>();
            GameUtilModel.USERINFO info = new GameUtilModel.USERINFO();
            info.callback = (code, msg) -> answers.add(code);
            wx.getSnsUserInfo(info);
            SendAuth.Resp resp = auth(0, last(SendAuth.Req.class).state);
            resp.code = "u1";
            deliver(entry, resp);
            await(() -> answers.contains(0));
            // The user info the local server returns for the code "u1".
            assertEquals(List.of("weixin", "wx_u1", "http://localhost/avatar/u1.jpg", "1"),
                    List.of(info.platform, info.name, info.headurl, info.sex));
            // Two refusals of the same request answer 1 each.
            deliver(entry, auth(BaseResp.ErrCode.ERR_AUTH_DENIED, resp.state));
            deliver(entry, auth(BaseResp.ErrCode.ERR_USER_CANCEL, resp.state));
            // the server refuses the code
            wx.getSnsUserInfo(info);
            resp = auth(0, last(SendAuth.Req.class).state);
            // The server refuses an empty code, which also answers 1; together with the first
            // success this makes 0, 1, 1, 1.
            resp.code = "";
            deliver(entry, resp);
            // The refused code goes through the server asynchronously, so the test waits for the
            // fourth answer.
            await(() -> answers.size() == 4);
            assertEquals(List.of(0, 1, 1, 1), answers);
        }
    }

    @Test
    public void sharesSendAThumbnailToTheNTypeSceneAndReplyTheirCode() throws Exception {
        // picture() is 300×200, so the 72×48 and 150×100 thumbnails keep its 3:2 ratio while the
        // 48×48 ones are square.
        String pic = picture();
        int timeline = SendMessageToWX.Req.WXSceneTimeline;
        int chat = SendMessageToWX.Req.WXSceneSession;
        assertTrue(wx.SendApp("t", "d", 0, URL, 0, pic));
        assertShare(timeline, 48, 48);
        assertTrue(wx.SendPicToWeChat("t", "d", 0, pic, 1));
        assertShare(chat, 72, 48);
        assertTrue(wx.SendPicToWeChat(pic, 0));
        assertShare(timeline, 72, 48);
        assertTrue(wx.SendVideoToWeChat("t", "d", 0, URL, 1, pic));
        assertShare(chat, 48, 48);
        wx.ShareWXMiniProgram(URL, 0, "gh_1", "pages/a", "t", "d", pic);
        assertShare(chat, 150, 100);
        for (Class<?> entry : ENTRY) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            // The first reply succeeds and the second is a user cancel; the share callback passes
            // on each errCode, hence 0 and then -2.
            resp.errCode = shares.isEmpty() ? 0 : BaseResp.ErrCode.ERR_USER_CANCEL;
            deliver(entry, resp);
        }
        assertEquals(List.of(0, -2), shares);
    }

    @Test
    public void sharesGiveFalseWhenNoPictureWeChatMissingOrNotRegistered() throws Exception {
        String pic = picture();
        String none = pic + ".none";
        // Round 0 lacks the picture (null or a missing path), round 1 has WeChat not installed,
        // and round 2 has the app not registered.
        for (int i = 0; i < 3; i++) {
            ShadowWXAPIFactory.installed = i != 1;
            ShadowWXAPIFactory.registered = i != 2;
            // A new instance is built for round 2, the only one created while registered is false.
            CWeiXin share = i == 2 ? new CWeiXin(app) : wx;
            assertFalse(share.SendApp("t", "d", 0, URL, 0, i == 0 ? null : pic));
            assertFalse(share.SendPicToWeChat(i == 0 ? none : pic, 0));
            assertFalse(share.SendVideoToWeChat("t", "d", 0, URL, 0, i == 0 ? none : pic));
        }
        // Not every failure reaches the share callback; this list fixes which ones do, and with
        // what code, in call order.
        assertEquals(List.of(-3, -2, -2, -3, -3), shares);
        ShadowLog.clear();
        wx.ShareWXMiniProgram(URL, 0, "gh_1", "pages/a", "t", "d", none);
        assertTrue(logged("AlritraSDK", "小程序分享失败，提取缩略图失败"));
        // No request reached WeChat in any of these cases.
        assertEquals(List.of(), sent);
    }

    @Test
    public void launchesTheMiniProgramAndLogsItsReply() {
        wx.LaunchMiniProgram("gh_1", "pages/a", 2);
        WXLaunchMiniProgram.Req req = last(WXLaunchMiniProgram.Req.class);
        assertEquals(List.of("gh_1", "pages/a", 2), List.of(req.userName, req.path, req.miniprogramType));
        for (Class<?> entry : ENTRY) {
            WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
            resp.extMsg = "back:" + entry.getName();
            deliver(entry, resp);
            // The reply's extMsg is logged directly after "extraData", with no separator.
            assertTrue(logged("AlritraSDK", "extraData" + resp.extMsg));
        }
    }

    @Test
    public void appPaySendsThePayReqOfTheChargeData() throws Exception {
        for (String type : new String[]{"weixin", "wxpap"}) {
            // Both charge types build the request from chargeData, and its extData carries the
            // value getPayTransaction() returns.
            wx.AppPay(order(type));
            PayReq req = last(PayReq.class);
            assertEquals(Stream.of(KEYS).map(key -> key + "-v").toList(), List.of(req.appId, req.partnerId,
                    req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
            assertEquals(wx.getPayTransaction(), req.extData);
        }
        PayEventData.PayData broken = order("weixin");
        // Without "sign" the pay fails with -1 and sends nothing.
        broken.orderInfo.chargeData.remove("sign");
        wx.AppPay(broken);
        assertEquals(List.of(-1), pays);
        ShadowWXAPIFactory.installed = false;
        wx.AppPay(order("weixin"));
        // Only the two loop requests were sent; neither failure reached WeChat.
        assertEquals(2, sent.size());
        assertEquals(List.of(-1, -1), pays);
    }

    @Test
    public void payRepliesQueryOrCancelTheOrderOthersAreDropped() throws Exception {
        for (Class<?> entry : PAY) {
            pays.clear();
            ShadowLog.clear();
            // 0 queries the order status, -2 and -1 cancel the order, and -5 is dropped without a
            // pay callback.
            for (int code : new int[]{0, -2, -1, -5}) {
                wx.AppPay(order("weixin"));
                PayResp resp = new PayResp();
                resp.errCode = code;
                resp.extData = last(PayReq.class).extData;
                deliver(entry, resp);
                if (code != -5) {
                    await(() -> pays.contains(code));
                    // For example, -2 goes to /v4/order/cancel with the current order's id and
                    // flag "1"; status queries carry no flag, hence null.
                    Map<String, String> query = server.lastQuery(code == 0 ? "/v4/order/status" : "/v4/order/cancel");
                    assertEquals(wx.getPayData().orderInfo.platformOrderId, query.get("orderId"));
                    assertEquals(code == -2 ? "1" : code == -1 ? "0" : null, query.get("flag"));
                }
            }
            // Both toasts must have been shown over the four rounds.
            assertTrue(ShadowToast.showedToast("订单取消") && ShadowToast.showedToast("订单处理中，请稍后...."));
            assertTrue(logged("GASDK", "lost_callback"));
            wx.AppPay(order("weixin"));
            PayResp other = new PayResp();
            // A reply whose extData is not the current transaction only finishes the activity and
            // adds no pay result.
            other.extData = "pay0";
            assertTrue(deliver(entry, other).get().isFinishing());
            assertEquals(List.of(0, -2, -1), pays);
        }
    }

    @Test
    public void helpPaySendsItsWebPage() throws Exception {
        wx.helpPay(order("weixin"));
        SendMessageToWX.Req req = last(SendMessageToWX.Req.class);
        assertEquals("http://www.gamemaker.example", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // helpPay shares a web page to chat rather than sending a PayReq.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void logoutAndCleanTokenDropTheSavedToken() {
        setToken("rt-1-a");
        LoginManager.getInstance().logout();
        // Logout reports code 3 through the login listener and empties the saved token.
        assertEquals(List.of(3), logins);
        assertEquals("", token());
        setToken("rt-2-a");
        // The cleanToken command also empties the token; its second argument may be null here.
        wx.command("{\"action\":\"cleanToken\"}", null);
        assertEquals("", token());
    }

    @Test
    public void weChatOpeningTheAppStartsEnterActivityWithItsExtInfo() {
        for (Class<?> entry : ENTRY) {
            WXAppExtendObject ext = new WXAppExtendObject();
            ext.extInfo = "room=" + entry.getName();
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            req.message = new WXMediaMessage(ext);
            Activity activity = deliver(entry, req).get();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(EnterActivity.class.getName(), started.getComponent().getClassName());
            // The extInfo reaches EnterActivity as its "app-parameter" extra, which EnterActivity
            // passes on to FrameworkHelper.setBootParams.
            assertEquals(ext.extInfo, started.getStringExtra("app-parameter"));
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Sets the reply the shadow will hand over, builds and creates the activity, then idles the
     * main looper so posted work runs before the test checks anything.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<?> deliver(Class<?> activity, Object reply) {
        ShadowWXAPIFactory.reply = reply;
        ActivityController<?> controller = Robolectric.buildActivity((Class<Activity>) activity).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static SendAuth.Resp auth(int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        return resp;
    }

    /**
     * Throws, failing the test, when nothing was sent or when the last request is of another type.
     */
    private <T> T last(Class<T> type) {
        return type.cast(sent.get(sent.size() - 1));
    }

    private void assertShare(int scene, int width, int height) {
        SendMessageToWX.Req req = last(SendMessageToWX.Req.class);
        // setUp turns off invalid-image decoding, so thumbnail bytes that are not an image decode
        // to null and fail here.
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(List.of(scene, width, height), List.of(req.scene, thumb.getWidth(), thumb.getHeight()));
    }

    private String picture() throws Exception {
        int[] pixels = new int[300 * 200];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Seed 1 gives the same pixels on every run; OR-ing 0xff000000 sets alpha to 255, so
            // every pixel is opaque.
            pixels[i] = random.nextInt() | 0xff000000;
        }
        File file = File.createTempFile("share", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private PayEventData.PayData order(String type) throws Exception {
        PayEventData.PayData data = new PayEventData.PayData();
        data.payType = new PayEventData.PayType();
        data.payType.paytype = type;
        data.payReq = new PayEventData.PayReq();
        data.payReq.productType = PayEventData.ProductType.CHARGE_DIRECT;
        data.orderInfo = new OrderInfo();
        // nanoTime gives each order a distinct id, so server queries can be tied to the latest
        // order.
        data.orderInfo.platformOrderId = "o" + System.nanoTime();
        data.orderInfo.chargeType = type;
        data.orderInfo.chargeData = new JSONObject();
        for (String key : KEYS) {
            data.orderInfo.chargeData.put(key, key + "-v");
        }
        return data;
    }

    private String token() {
        // Reads the token from the app's preferences under clientId + "_refresh_token", giving ""
        // when there is none.
        return app.getSharedPreferences(app.getPackageName(), 0).getString(SDKWrapper.getInstance().getClientId() + "_refresh_token", "");
    }

    private void setToken(String token) {
        // commit writes synchronously, so the next login already sees the token.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString(SDKWrapper.getInstance().getClientId() + "_refresh_token", token).commit();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so
        // posted callbacks run; the final assert fails on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
