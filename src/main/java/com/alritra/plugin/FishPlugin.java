/*
 * Keeps, in one lazily created instance, the login values, channel names and debug flag that the
 * host sets, and the framework reads them back: the client id is built from the channel type and
 * sub channel, and debug mode switches the server address. preload() mirrors remote resources into
 * a versioned folder on external storage through a FishPreloader task, and start() launches
 * GameActivity. Both methods cancel and drop any preload still running, so this object holds at
 * most one preloader at a time.
 */
package com.alritra.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alritra.fish3d.framework.R;
import com.alritra.plugin.framework.FishPreloader;
import com.alritra.plugin.framework.GameActivity;

import java.io.File;

/**
 * 做为FishPlugin与Unity层交互的胶水。
 */
public class FishPlugin {

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static FishPlugin instance = null;

    private boolean debug = false;

    private String openId;
    private String purl;
    private int sex;
    private String sign;
    private String channelType;
    /**
     * Used unchanged as the last part of the client id unless setSubChannel replaces it.
     */
    private String subChannel = "fish3d";

    private FishPayListener payListener = null;

    private FishPreloader preloader = null;

    private FishPlugin() {
    }

    public static FishPlugin getInstance() {
        if (null == instance) {
            instance = new FishPlugin();
        }
        return instance;
    }

    public void onApplicationCreate(Context applicationContext) {
    }

    public void setDebug(boolean debugMode) {
        debug = debugMode;
    }

    public void setChannel(String channelType) {
        this.channelType = channelType;
    }

    public void setSubChannel(String variantType) {
        this.subChannel = variantType;
    }

    public void setPayListener(FishPayListener listener) {
        this.payListener = listener;
    }

    public void init(String openId, String purl, int sex, String signature) {
        this.openId = openId;
        this.purl = purl;
        this.sex = sex;
        this.sign = signature;
    }

    public void start(Activity activity) {
        // A preload still in progress is asked to stop, with interrupt, and forgotten before the
        // game starts.
        if (null != preloader) {
            preloader.cancel(true);
            preloader = null;
        }

        Intent intent = new Intent();
        intent.setClass(activity, GameActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void preload(Activity activity, FishDownloadListener listener) {

        if (null != preloader) {
            preloader.cancel(true);
            preloader = null;
        }

        String cdnUrl = activity.getString(R.string.fish3d_cdnUrl);
        String cdnVer = activity.getString(R.string.fish3d_cdnVer);
        String localPath = activity.getExternalFilesDir(null).toString();

        // Adds the version folder with exactly one separator: files dir "/x/files" with cdnVer
        // "v1" gives "/x/files/v1/", and so does "/x/files/".
        if (localPath.endsWith("/")) {
            localPath += cdnVer + "/";
        } else {
            localPath += "/" + cdnVer + "/";
        }

        File relDir = new File(localPath);
        if (!relDir.exists()) {
            relDir.mkdirs();
        }

        preloader = new FishPreloader(listener);
        // The remote base becomes cdnUrl + cdnVer + "/android/", so cdnUrl must end with a
        // separator; the preloader appends each file name to it.
        preloader.execute(cdnUrl + cdnVer + "/android/", localPath);
    }

    public FishPayListener getPayListener() {
        return payListener;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getChannelType() {
        return channelType;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPurl() {
        return purl;
    }

    public int getSex() {
        return sex;
    }

    public String getSign() {
        return sign;
    }
}
