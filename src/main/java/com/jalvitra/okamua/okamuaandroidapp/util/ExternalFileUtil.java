/*
 * Copies files between the app's private storage and external storage for backup and restore.
 * exportFile copies a file from the app files directory into a backup folder under the shared
 * external storage root. exportDB and importDB copy the okamua.db SQLite file, in opposite
 * directions, between the app's database directory and its app-specific external files directory.
 * Each copy first calls createFolder. Failures are caught and logged, and reported to the caller
 * as null or false.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class ExternalFileUtil {
    private static final String TAG_NAME = "ExternalFileUtil=>";
    /**
     * java.io.File collapses the doubled separators, so this resolves as a plain relative folder
     * under the directory it is joined to.
     */
    private static final String BACKUP_FOLDER = "//Android//OKamuaBackup//";
    /**
     * The database methods use only the last name of this path, "okamua.db".
     */
    public static final String BACKUP_DB_PATH = BACKUP_FOLDER + "okamua.db";
    /**
     * Only the file name is taken from this path; getDatabasePath resolves it under the app's own
     * databases directory.
     */
    private static final String DB_PATH = "//data//com.jalvitra.okamua.okamuaandroidapp//databases//okamua.db";

    /**
     * Returns true if the folder already exists or mkdirs creates it, and false if mkdirs fails or
     * throws.
     */
    public static boolean createFolder(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER);
        try {
            if (!file.exists()) {
                return file.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "createFolder, e=" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * On success returns the backup path relative to the external storage root, not an absolute
     * path. Returns null when external storage is not writable or any step throws, including a
     * missing source file.
     */
    public static String exportFile(Context context, String fileName) {
        String returnFullPath = null;
        try {
            Log.d(TAG_NAME, "exportFile=" + fileName);
            createFolder(context);

            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String backupFilePath = BACKUP_FOLDER + fileName;
                File currentFile = new File(context.getFilesDir(), fileName);
                File backupFile = new File(sd, backupFilePath);

                // try-with-resources closes both channels even when the copy throws. Opening the
                // output stream truncates any earlier backup of the same name.
                try (FileChannel src = new FileInputStream(currentFile).getChannel();
                     FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                returnFullPath = backupFilePath;
                Log.d(TAG_NAME, "exportFile, Successful, returnFullPath=" + returnFullPath);
            }
            return returnFullPath;
        } catch (Exception e) {
            Log.e(TAG_NAME, "exportFile, e=" + e.getMessage());
        }
        Log.d(TAG_NAME, "Export Failed, fileName=" + fileName);
        return returnFullPath;
    }

    /**
     * Returns the absolute backup path on success. Returns null when the database is missing or
     * empty, the directory is not writable, or any step throws.
     */
    public static String exportDB(Context context) {
        String backupDBPath = null;
        try {
            createFolder(context);

            // The backup holds the private keys, so it stays in the app's own external folder.
            File sd = context.getExternalFilesDir(null);

            if (sd.canWrite()) {
                File currentDB = context.getDatabasePath(new File(DB_PATH).getName());
                File backupDB = new File(sd, new File(BACKUP_DB_PATH).getName());

                // The source size is checked before the backup is opened, which empties it.
                try (FileChannel src = new FileInputStream(currentDB).getChannel()) {
                    long srcSize = src.size();
                    // A zero-length or missing database therefore leaves any earlier backup as it
                    // was; a missing file throws FileNotFoundException and returns null through
                    // the catch.
                    if (srcSize <= 0) {
                        Log.d(TAG_NAME, "exportDB, srcSize is zero");
                        return null;
                    }
                    try (FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        long dstSize = dst.size();
                        Log.d(TAG_NAME, "exportDB, The size of the file: srcSize=" + srcSize + " bytes, dstSize=" + dstSize + " bytes");
                        dst.transferFrom(src, 0, src.size());
                    }
                }
                // The path is only set after both channels have closed, so a failure during the
                // copy leaves the result null.
                backupDBPath = backupDB.getPath();

                Log.d(TAG_NAME, "Backup Successful!, backupDBPath=" + backupDBPath);
            } else {
                Log.d(TAG_NAME, "exportDB, sd.canWrite()=" + sd.canWrite());
            }
            return backupDBPath;
        } catch (Exception e) {
            Log.e(TAG_NAME, "exportDB, e=" + e.getMessage());
        }
        Log.d(TAG_NAME, "Backup Failed!");
        return backupDBPath;
    }

    /**
     * Overwrites the live database file with the backup. Returns true only after the copy
     * finishes, and false when the directory is unwritable, the backup is empty, or any step
     * throws.
     */
    public static boolean importDB(Context context) {
        try {
            createFolder(context);

            File sd = context.getExternalFilesDir(null);

            if (sd.canWrite()) {
                String backupDBPath = new File(BACKUP_DB_PATH).getName();
                File backupDB = new File(sd, backupDBPath);
                File currentDB = context.getDatabasePath(new File(DB_PATH).getName());

                // The backup size is checked before the live database is opened, which empties it.
                try (FileChannel src = new FileInputStream(backupDB).getChannel()) {
                    long srcSize = src.size();
                    // A missing backup throws FileNotFoundException instead and ends in the catch
                    // with false, so the live database is not touched in either case.
                    if (srcSize <= 0) {
                        Log.d(TAG_NAME, "importDB, srcSize is zero");
                        return false;
                    }
                    try (FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                        long dstSize = dst.size();
                        Log.d(TAG_NAME, "importDB, The size of the file: srcSize=" + srcSize + " bytes, dstSize=" + dstSize + " bytes");
                        dst.transferFrom(src, 0, src.size());
                    }
                }
                Log.d(TAG_NAME, "Import Successful!");
                return true;
            }
            Log.d(TAG_NAME, "Import, sd.canWrite()=" + sd.canWrite());
            return false;
        } catch (Exception e) {
            Log.e(TAG_NAME, "importDB, e=" + e.getMessage());
            Log.d(TAG_NAME, "Import Failed!");
            return false;
        }
    }
}
