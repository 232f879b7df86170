/*
 * Reads and writes whole text files by name in the app's internal files directory, using the
 * platform default charset. readFile returns an empty string on any error, including a missing
 * file. writeFile replaces the file's contents and only logs IOExceptions.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class FileUtil {
    private static final String TAG_NAME = "FileUtil=>";

    public static String readFile(Context context, String fileName) {
        String result = "";

        try {
            // fileName is appended as is, so a name with '/' in it points into a subfolder of the
            // files directory.
            String filePath = context.getFilesDir() + "/" + fileName;
            Log.d(TAG_NAME, "readFile, filePath=" + filePath);

            File file = new File(filePath);
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // readLine strips line terminators and nothing adds them back, so a file holding "a",
            // newline, "b" is returned as "ab".
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            result = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "readFile, e=" + e.getMessage());
        }

        return result;
    }

    public static void writeFile(Context context, String fileName, String content) {
        try {
            String filePath = context.getFilesDir() + "/" + fileName;
            Log.d(TAG_NAME, "writeFile, filePath=" + filePath);

            File file = new File(filePath);

            // FileOutputStream without append truncates the file first. try-with-resources flushes
            // and closes the writer, which also closes the underlying stream.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
                // A null content throws NullPointerException, which the IOException handler does
                // not catch, and the file is left already truncated.
                outputStreamWriter.write(content);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "writeFile, e=" + e.getMessage());
        }
    }
}
