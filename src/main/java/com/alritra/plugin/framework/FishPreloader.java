/*
 * Syncs a local resource folder with a remote one on a background thread. The task first refreshes
 * status.txt and downloads manifest.txt only when the status text has changed. Each manifest entry
 * names a file, its size and its MD5; a file is downloaded again when the MD5 saved beside it
 * differs. Progress is reported as bytes checked over total bytes, and the listener then gets
 * either onSuccess or onFailed. execute() takes the remote base URL, ending in a separator, and
 * the local folder, in that order.
 */
package com.alritra.plugin.framework;

import android.os.AsyncTask;
import android.util.Log;

import com.alritra.plugin.FishDownloadListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

public class FishPreloader extends AsyncTask<String, Void, Void> {

    /**
     * One manifest entry: relative file name, expected MD5 in hex and size in bytes.
     */
    class FileInfo {
        public String fileName;
        public String md5;
        public long size;

        public FileInfo(String fileName, String md5, long size) {
            this.fileName = fileName;
            this.md5 = md5;
            this.size = size;
        }
    }

    private String cdnUrl;
    private String localUrl;
    private FishDownloadListener listener;

    public FishPreloader(FishDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... args) {
        // Both values are stored in fields because readText, downloadFile and resolveLocalFile
        // build every path from them.
        cdnUrl = args[0];
        localUrl = args[1];

        if (null != listener) {
            listener.onProgress(0.f);
        }

        try {
            // download remote status.txt
            String statusTxt = readText("status.txt");
            // The old status text has to be read before this download overwrites the local copy,
            // or the comparison below could never see a change.
            downloadFile("status.txt", false);

            Log.d("xoxo", "preload status = " + statusTxt);

            // check remote status.txt differs from local status.txt
            String statusTxtNew = readText("status.txt");
            if (!statusTxtNew.equalsIgnoreCase(statusTxt)) {
                // if changed, download and parse manifest
                Log.d("xoxo", "preload download manifest from server");
                try {
                    downloadFile("manifest.txt", false);
                } catch (IOException e) {
                    // forget the new status, so that the next run fetches the manifest again
                    resolveLocalFile("status.txt").delete();
                    throw e;
                }
            }

            List<FileInfo> fileList = new LinkedList<>();
            // When the status is unchanged, the manifest kept from an earlier run is used; without
            // one, parseManifest throws and the listener gets onFailed.
            float totalSize = parseManifest(fileList);

            float curSize = 0.f;
            for (FileInfo fi : fileList) {
                // read local md5
                String curMD5 = readText(fi.fileName + ".md5");
                Log.d("xoxo", "preload check file " + fi.fileName + " md5=" + curMD5);

                // check differs from manifest
                if (!curMD5.trim().equalsIgnoreCase(fi.md5)) {
                    // if changed, download file; a download whose md5 differs from the manifest fails
                    downloadFile(fi.fileName, true);
                    if (!readText(fi.fileName + ".md5").trim().equalsIgnoreCase(fi.md5)) {
                        throw new IOException("md5 mismatch: " + fi.fileName);
                    }
                }

                // Files that already match still count toward progress, so the fraction keeps
                // rising.
                curSize += fi.size;
                if (null != listener) {
                    listener.onProgress(curSize / totalSize);
                }
            }

            if (null != listener) {
                listener.onSuccess();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onFailed();
            }
        }

        return null;
    }

    /**
     * Two lowercase hex digits per byte: {0x0A, (byte) 0xFF} gives "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    File getLocalFile(String path) {
        return new File(localUrl, path);
    }

    /**
     * Canonical paths collapse "..", so a manifest name such as "../x" resolves outside the base
     * and is rejected. The check needs a trailing separator, which also rejects the base folder
     * itself.
     */
    private File resolveLocalFile(String path) throws IOException {
        File base = new File(localUrl).getCanonicalFile();
        File file = getLocalFile(path);
        if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("File path outside of local directory: " + path);
        }
        return file;
    }

    /**
     * Any read error, including a missing file, ends in the text gathered so far, often an empty
     * string. Every line gets a trailing '\n'.
     */
    String readText(String path) throws IOException {
        StringBuilder text = new StringBuilder();
        try {
            File file = resolveLocalFile(path);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
        }
        return text.toString();
    }

    protected void downloadFile(String fileUrl, boolean md5) throws IOException {
        File localFile = resolveLocalFile(fileUrl);
        // With md5 set, the hex digest of the downloaded bytes is saved as name + ".md5", which
        // doWithBackground later compares with the manifest.
        File localMd5File = md5 ? resolveLocalFile(fileUrl + ".md5") : null;
        URL url = new URL(cdnUrl + fileUrl);

        Log.d("xoxo", "preload begin to download file  " + url.toString());

        URLConnection conection = url.openConnection();
        conection.connect();
        InputStream is = conection.getInputStream();
        DataInputStream dis = new DataInputStream(is);

        // the MessageDigest class can be used to
        // instantiate a "message digest" object that
        // executes the algorithm when reading in the bytes
        // of a file
        MessageDigest messageDigest = null;
        if (md5) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        // downloads the file by reading in the
        // bytes from an URL, writing them to a file
        // and updating the "message digest" object
        // with the same bytes
        byte[] buffer = new byte[1024];
        int length;

        FileOutputStream fos = new FileOutputStream(localFile);
        try {
            while ((length = dis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
                if (null != messageDigest) {
                    messageDigest.update(buffer, 0, length);
                }
            }
        } finally {
            fos.close();
            dis.close();
        }
        Log.d("xoxo", "preload download success  " + fileUrl);

        if (null != messageDigest) {
            // saves the md5 to disk
            FileOutputStream fos2 = new FileOutputStream(localMd5File);
            byte[] md5bytes = messageDigest.digest();
            // Saved in uppercase with no newline.
            String md5str = bytesToHex(md5bytes).toUpperCase();
            Log.d("xoxo", "preload download md5 = " + md5str);
            fos2.write(md5str.getBytes());
            fos2.close();
        }
    }

    protected long parseManifest(List<FileInfo> fileList) throws IOException {
        // The total starts at 1 rather than 0, so an empty manifest cannot lead to a division by
        // zero. The last progress value is then slightly below 1: sizes 100 and 300 give a total
        // of 401 and a final 400/401.
        long totalSizeByte = 1L;

        File file = getLocalFile("manifest.txt");

        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;

        while ((line = br.readLine()) != null) {
            // Fields are separated by single whitespace characters, and lines with fewer than
            // three fields are skipped. For example, "data.bin 2048 <md5>" gives name "data.bin"
            // and size 2048.
            String[] groups = line.trim().split("\\s");

            if (null == groups || groups.length <= 2) {
                continue;
            }

            String fileName = groups[0];
            // The size is parsed as an int, so a value above Integer.MAX_VALUE throws
            // NumberFormatException.
            long fileSizeByte = Integer.valueOf(groups[1]);
            String fileMD5 = groups[2];

            totalSizeByte += fileSizeByte;

            fileList.add(new FileInfo(fileName, fileMD5, fileSizeByte));
        }
        br.close();

        return totalSizeByte;
    }
}
