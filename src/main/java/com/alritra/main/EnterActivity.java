/*
 * Launch activity that gets the game framework ready and starts the game once its resources are in
 * place. onCreate tells the third-party SDK manager about the activity first. It then stores the
 * "app-parameter" extra and the launch URI with FrameworkHelper and sets the plugin channel from
 * manifest meta-data, all before preload is called. The preload listener only logs progress,
 * starts the game on success and shows a toast on failure.
 */
package com.alritra.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.util.SDKToast;
import com.alritra.plugin.FishDownloadListener;
import com.alritra.plugin.FishPlugin;
import com.alritra.plugin.framework.FrameworkHelper;
import com.alritra.plugin.framework.GameActivity;

/**
 * The launcher: hands WeChat's and the scheme's parameters and the manifest's channel on, preloads
 * the game, then starts it.
 */
public class EnterActivity extends Activity {

    private static final String TAG = "EnterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThirdSDKManager.getIns().onActCreate(this);
        FrameworkHelper.setBootParams(getIntent().getStringExtra("app-parameter"));
        FrameworkHelper.setSchemeData(getIntent().getData());
        FishPlugin.getInstance().setChannel(GameActivity.getMetaData(this, "fish3d_channel"));

        FishPlugin.getInstance().preload(this, new FishDownloadListener() {
            @Override
            public void onProgress(float progress) {
                Log.i(TAG, "preload progress " + progress);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "preload success");
                // The start is posted to the UI thread, so it runs there whichever thread preload
                // calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FishPlugin.getInstance().start(EnterActivity.this);
                    }
                });
            }

            @Override
            public void onFailed() {
                Log.i(TAG, "preload failed");
                // On failure this activity stays open with only the toast; nothing here retries
                // preload.
                SDKToast.Toast("资源下载失败，请检查网络");
            }
        });
    }
}
