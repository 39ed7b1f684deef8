package com.alritra.plugin;

/**
 * What the host app hears of FishPlugin.preload.
 */
public interface FishDownloadListener {
    void onProgress(float progress);

    void onSuccess();

    void onFailed();
}
