package com.alritra.plugin.util;

import android.content.Context;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The files that the game reads and writes: its assets and its writable folders.
 */
public class FileManager {

    private static final FileManager ins = new FileManager();

    private Context context;

    public static FileManager getInstance() {
        return ins;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The asset's text, or null when there is no such asset.
     */
    public String readFileFromAssets(String path) {
        try {
            InputStream in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The external files folder when isSD, else the internal one, ending in "/".
     */
    public String getWritablePath(boolean isSD) {
        File dir = isSD ? context.getExternalFilesDir(null) : context.getFilesDir();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * The free space of that folder, in megabytes.
     */
    public double getAvailableCapacity(boolean isSD) {
        StatFs stat = new StatFs(getWritablePath(isSD));
        return stat.getAvailableBytes() / (1024.0 * 1024.0);
    }

    public boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public boolean deleteFile(String path) {
        return delete(new File(path));
    }

    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The names in a folder; empty when it is not a folder.
     */
    public String[] listSubFiles(String path) {
        String[] names = new File(path).list();
        return names == null ? new String[0] : names;
    }

    /**
     * The file's MD5 in hex, or null when it can't be read.
     */
    public String getFileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
