/*
 * Holds static file helpers for copying, deleting and renaming files, checking external storage,
 * and keeping a record of file hashes. The records live in a one-line JSON array in
 * cmcc_sso_config.dat, which sits on external storage when isSdcardAvailable passes and in the app
 * files directory otherwise. Each entry stores FILE_HASH as Base64(path in UTF-8) + "___" +
 * Digest.hashFile. readRecords and updateFileHash share the class monitor within a process. Across
 * processes they use a FileLock, retried every 200 ms.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SsoFileHelper extends SsoBase {
    private static String getConfigPath(Context context) {
        // The storage probe runs on every call, so the chosen location can change if storage
        // availability changes between calls.
        if (isSdcardAvailable()) {
            return Environment.getExternalStorageDirectory().getPath() + "/cmcc_sso_config.dat";
        }
        return context.getFilesDir().getPath() + "/cmcc_sso_config.dat";
    }

    public static void deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            new File(filePath).delete();
        }
    }

    public static void copyFile(String fromFile, String toFile) {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        int bytesum = 0;
        try {
            File srcFile = new File(fromFile);
            File dstFile = new File(toFile);
            // A missing source returns before the destination is opened, so no empty copy is
            // created.
            if (!srcFile.exists()) {
                return;
            }
            outputStream = new FileOutputStream(dstFile);
            inputStream = new FileInputStream(srcFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int byteread = inputStream.read(buffer);
                // read returns -1 at end of stream. The loop exits there, and each full read
                // writes up to 1024 bytes.
                if (byteread <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, byteread);
                bytesum += byteread;
            }
            outputStream.flush();
            SsoLogger.logDebug("copy from [" + fromFile + "], to [" + toFile + "]" + " , total " + bytesum);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void renameFile(String dirpath, String oldname, String newname) {
        if (oldname.equals(newname)) {
            SsoLogger.logDebug("new name is the same with old...");
            return;
        }
        File oldfile = new File(dirpath + "/" + oldname);
        File newfile = new File(dirpath + "/" + newname);
        // A rename happens only when the old file exists and the new name is free, so an existing
        // target is never overwritten.
        if (oldfile.exists()) {
            if (newfile.exists()) {
                SsoLogger.logDebug(newname + "exists!");
            } else {
                oldfile.renameTo(newfile);
            }
        }
    }

    public static boolean isSdcardAvailable() {
        File sdPathFile = Environment.getExternalStorageDirectory();
        if (!sdPathFile.exists()) {
            SsoLogger.logWarn("sdcard don't exists or EXTERNAL_STORAGE privilidge not granted");
            return false;
        }
        // probe write access with a temporary file
        File sdFile = new File(sdPathFile.getPath() + "/" + System.currentTimeMillis());
        if (sdFile.exists()) {
            sdFile.delete();
            if (sdFile.exists()) {
                return false;
            }
        } else {
            try {
                sdFile.createNewFile();
            } catch (IOException e) {
                // checked below via exists()
            }
            if (!sdFile.exists()) {
                return false;
            }
        }
        if (sdFile.exists()) {
            sdFile.delete();
        }
        // Storage is usable only if cmcc_sso_download exists or can be created at the storage
        // root. The config file itself is kept at the root, not in this directory.
        sdFile = new File(sdPathFile.getPath() + "/" + "cmcc_sso_download");
        if (sdFile.exists()) {
            SsoLogger.logDebug("use sdcard...");
            return true;
        } else if (sdFile.mkdir()) {
            if (sdFile.exists()) {
                SsoLogger.logDebug("use sdcard...");
                return true;
            }
        } else {
            SsoLogger.logWarn("sdcard don't exists or EXTERNAL_STORAGE privilidge not granted");
            return false;
        }
        SsoLogger.logWarn("sdcard don't exists or EXTERNAL_STORAGE privilidge not granted");
        return false;
    }

    public static boolean isFileRecorded(Context context, File file) {
        try {
            // Matching needs the exact string, so both the path and the current content hash must
            // equal a stored entry. Changed content means the file counts as not recorded.
            String fileHash = Base64Util.encode(file.getPath().getBytes("utf-8")) + "___" + Digest.hashFile(file);
            String records = readRecords(context);
            if (!TextUtils.isEmpty(records)) {
                JSONArray array = new JSONArray(records);
                for (int i = 0; i < array.length(); i++) {
                    if (fileHash.equals(array.getJSONObject(i).getString("FILE_HASH"))) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean verifyFileHash(File verifiedFile, String dstHash) {
        boolean ok = false;
        // An empty expected hash or a missing file returns false without hashing. The comparison
        // ignores case.
        if (!TextUtils.isEmpty(dstHash) && verifiedFile.exists()) {
            String fileHash = Digest.hashFile(verifiedFile);
            SsoLogger.logDebug("file hash: " + fileHash);
            SsoLogger.logDebug("dst hash: " + dstHash);
            ok = dstHash.equalsIgnoreCase(fileHash);
        }
        return ok;
    }

    /**
     * Creates the config file if it is absent. An empty file yields null from readLine. Only the
     * first line is returned, which holds the whole array because updateFileHash writes
     * array.toString(), which contains no line breaks.
     */
    private static synchronized String readRecords(Context context) {
        File configFile = new File(getConfigPath(context));
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (!configFile.exists()) {
            return null;
        }
        BufferedReader reader = null;
        FileLock lock = null;
        FileChannel channel = null;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(configFile, "rw");
            channel = randomAccessFile.getChannel();
            int retries = 0;
            while (true) {
                lock = null;
                // The check comes before the increment, so there are at most 21 attempts, with 200
                // ms sleeps between them: about 4 s before giving up with null.
                if (retries > 20) {
                    SsoLogger.logErrorMessage("file is using by other process");
                    return null;
                }
                retries++;
                try {
                    // tryLock returns null when another process holds the lock. It throws when
                    // this process already holds an overlapping one. Both cases lead to a retry.
                    lock = channel.tryLock();
                    if (lock == null) {
                        throw new IOException("file is locked by another process");
                    }
                } catch (Exception e) {
                    // retry while another process holds the lock
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    continue;
                }
                reader = new BufferedReader(new FileReader(configFile));
                String line = reader.readLine();
                reader.close();
                return line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.close(reader);
            IoUtils.close(lock);
            IoUtils.close(channel);
            IoUtils.close(randomAccessFile);
        }
    }

    public static void recordFileHash(Context context, File file) {
        if (file.exists()) {
            String hash = Digest.hashFile(file);
            if (!TextUtils.isEmpty(hash)) {
                try {
                    // The hash is stored through PrefsStore, keyed by the Base64 path. That store
                    // is separate from the JSON records that isFileRecorded checks.
                    PrefsStore.putString(context, Base64Util.encode(file.getPath().getBytes("utf-8")), hash);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the current records and then rewrites the whole file. Example: with one entry P___h1
     * and a new hash h2, that entry becomes P___h2 and the array length stays 1; with no entry for
     * P, a new object is appended. Unparsable records throw, and then nothing is written.
     */
    public static synchronized void updateFileHash(Context context, File file) {
        int retries = 0;
        FileLock lock = null;
        String records = readRecords(context);
        String hash = Digest.hashFile(file);
        // A file that cannot be hashed leaves the records unchanged.
        if (TextUtils.isEmpty(hash)) {
            SsoLogger.logDebug("file hash is empty");
            return;
        }
        FileChannel channel = null;
        RandomAccessFile randomAccessFile = null;
        FileOutputStream outputStream = null;
        try {
            JSONArray array;
            if (TextUtils.isEmpty(records)) {
                array = new JSONArray();
            } else {
                array = new JSONArray(records);
            }
            String pathKey = Base64Util.encode(file.getPath().getBytes("utf-8"));
            // The records string is checked first, so the per-entry loop runs only when the key
            // with its "___" separator appears somewhere in the text.
            if (records != null && records.contains(pathKey + "___")) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    if (record.optString("FILE_HASH").startsWith(pathKey + "___")) {
                        record.put("FILE_HASH", pathKey + "___" + hash);
                    }
                }
            } else {
                JSONObject record = new JSONObject();
                record.put("FILE_HASH", pathKey + "___" + hash);
                array.put(record);
            }
            File configFile = new File(getConfigPath(context));
            randomAccessFile = new RandomAccessFile(configFile, "rw");
            channel = randomAccessFile.getChannel();
            // Uses the same 21-attempt, 200 ms retry scheme as readRecords, and gives up without
            // writing.
            while (true) {
                if (retries > 20) {
                    SsoLogger.logErrorMessage("file is using by other process");
                    return;
                }
                retries++;
                try {
                    lock = channel.tryLock();
                    if (lock == null) {
                        throw new IOException("file is locked by another process");
                    }
                } catch (Exception e) {
                    // retry while another process holds the lock
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    continue;
                }
                // FileOutputStream truncates the file, so the serialized array replaces the
                // previous contents entirely.
                outputStream = new FileOutputStream(configFile);
                outputStream.write(array.toString().getBytes("utf-8"));
                outputStream.close();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(outputStream);
            IoUtils.close(lock);
            IoUtils.close(channel);
            IoUtils.close(randomAccessFile);
        }
    }
}
