package com.alritra.plugin;

/**
 * The host app's pay handler: gets the game's pay request as its JSON.
 */
public interface FishPayListener {
    void onPay(String payInfo);
}
