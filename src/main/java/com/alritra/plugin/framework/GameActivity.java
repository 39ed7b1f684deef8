/*
 * Unity player activity that hosts the game and links it to Android features. onCreate hands
 * FrameworkHelper this activity before calling its init, lays a full-screen splash over the player
 * and registers a connectivity receiver that reports mobile and Wi-Fi state. The game calls in to
 * hide the splash, change orientation or request a photo. A photo request stores its destination
 * in photoPath and starts a picker or camera intent; onActivityResult saves the image there and
 * reports the outcome and path to FrameworkHelper. Low-memory warnings are forwarded as well.
 */
package com.alritra.plugin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alritra.fish3d.framework.R;
import com.alritra.plugin.util.FileManager;
import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs the Unity mini game, with a splash over the player until the game hides it.
 */
public class GameActivity extends UnityPlayerActivity {

    private static final int REQUEST_PICK_PHOTO = 1001;
    private static final int REQUEST_CAMERA = 1002;

    private ImageView splashView;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameworkHelper.setContext(this);
        FrameworkHelper.init();

        splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.fish3d_splash);
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The splash fills the window above the content the superclass set up, and stays until
        // hideSplashView removes it.
        addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Unregistered in onDestroy, so the receiver lives exactly as long as the activity.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FrameworkHelper.onMemoryWarning();
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both flags are false when no network is active, when it is not connected, or when it
            // is connected through a type other than mobile or Wi-Fi; a connected Wi-Fi network
            // gives (false, true).
            NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            FrameworkHelper.onNetworkStateChanged(connected && info.getType() == ConnectivityManager.TYPE_MOBILE,
                    connected && info.getType() == ConnectivityManager.TYPE_WIFI);
        }
    };

    public void hideSplashView() {
        // The removal is posted to the UI thread, so any thread may call this; the null check
        // turns a second call into a no-op.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashView != null) {
                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                    splashView = null;
                }
            }
        });
    }

    /**
     * @param screenType an ActivityInfo.SCREEN_ORIENTATION_* value
     */
    public void changeViewMode(int screenType) {
        setRequestedOrientation(screenType);
        // Only these two constants count as landscape, so for example
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE reports 0.
        boolean landscape = screenType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || screenType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        FrameworkHelper.onChangeViewMode(landscape ? 1 : 0);
    }

    /**
     * Picks an image from the gallery and saves it at filePath.
     */
    public void pickAndResavePhoto(String filePath) {
        // One request at a time: onActivityResult writes to whatever path is stored here when the
        // result comes back.
        photoPath = filePath;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Takes a photo and saves it under the writable path as outFileName.
     */
    public void openCamera(String outFileName) {
        photoPath = FileManager.getInstance().getWritablePath(false) + outFileName;
        // With no EXTRA_OUTPUT the camera app returns just a small Bitmap in the "data" extra, and
        // saveTaken writes that out as a JPEG.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void setUserCustomAvatar() {
        pickAndResavePhoto(FileManager.getInstance().getWritablePath(false) + "custom_avatar.jpg");
    }

    public void postLifePic() {
        pickAndResavePhoto(FileManager.getInstance().getWritablePath(false) + "life_pic.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every pick or camera result reaches FrameworkHelper with the stored path, with ok false
        // on a cancel or missing data; other request codes go only to super.
        boolean ok = resultCode == RESULT_OK && data != null;
        if (requestCode == REQUEST_PICK_PHOTO) {
            // Short-circuiting means the copy runs only when the result carries a URI.
            ok = ok && data.getData() != null && savePicked(data);
            FrameworkHelper.onFinishPickResave(ok, photoPath);
        } else if (requestCode == REQUEST_CAMERA) {
            ok = ok && data.getExtras() != null && saveTaken((Bitmap) data.getExtras().get("data"));
            FrameworkHelper.onFinishOpenCamera(ok, photoPath);
        }
    }

    private boolean savePicked(Intent data) {
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(photoPath);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 8192 bytes is written as it is read.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean saveTaken(Bitmap photo) {
        if (photo == null) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(photoPath);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getMetaData(String key) {
        return getMetaData(this, key);
    }

    /**
     * The application's meta-data value for key as text (aapt stores android:value="2024" as a
     * number), or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none for the app, which gives null here
            // rather than an exception.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
