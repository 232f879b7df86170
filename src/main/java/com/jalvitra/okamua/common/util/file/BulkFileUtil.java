/*
 * Saves a whole list as one Java-serialized object in a file and reads it back. writeObjectsToFile
 * creates the folder when absent, deletes and recreates the target file through the private
 * helpers, then writes the list through an ObjectOutputStream; readObjectsFromFile deserializes
 * that single object. Failures are logged rather than thrown, and the helpers report nothing back
 * to their callers.
 */
package com.jalvitra.okamua.common.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BulkFileUtil {
	private static final Logger logger = Logger.getLogger(BulkFileUtil.class);

	/**
	 * createNewFile returns false for an existing file, which is then left as is; an IOException
	 * is logged and swallowed, so callers cannot tell that creation failed.
	 */
	private static void createFile(String fullPath) {
		File file = new File(fullPath);
		try {
			if (file.createNewFile()) {
				logger.info("BulkFileUtil, createFile, success, path="
						+ fullPath);
			} else {
				logger.info("BulkFileUtil, createFile, File already exists, path="
						+ fullPath);
			}
		} catch (IOException e) {
			logger.error("BulkFileUtil, createFile, error, e=" + e.getMessage());
		}
	}

	private static void deleteFile(String fullPath) {
		File file = new File(fullPath);
		if (file.delete()) {
			logger.info("BulkFileUtil, deleteFile, success, path=" + fullPath);
		} else {
			logger.info("BulkFileUtil, deleteFile, Failed to delete the file, path="
					+ fullPath);
		}
	}

	/**
	 * mkdirs also creates missing parent folders; a false result is only logged, and the later
	 * stream open in writeObjectsToFile then fails and makes that method return false.
	 */
	private static void createDir(String folderPath) {
		// Create a File object for the folder to be created
		File folder = new File(folderPath);
		if (!folder.exists()) {
			// Create the folder
			boolean folderCreated = folder.mkdirs();
			if (folderCreated) {
				logger.info("BulkFileUtil, createDir, success, path="
						+ folderPath);
			} else {
				logger.info("BulkFileUtil, createDir, failure, path="
						+ folderPath);
			}
		}
	}

	/**
	 * Replaces the file with the list. Returns false when the list could not be written; the old
	 * file is then already gone.
	 */
	public static <O> boolean writeObjectsToFile(String folderPath, String fileName,
			ArrayList<O> objectList) {
		try {
			logger.info("BulkFileUtil, writeObjectToFile, folderPath="
					+ folderPath);
			logger.info("BulkFileUtil, writeObjectToFile, fileName="
					+ fileName);
			// Check if the folder exists
			if (!(new File(folderPath)).exists()) {
				createDir(folderPath);
			}
			// For folder "data" and file "list.bin" this yields "data/list.bin" where the
			// separator is a slash.
			String fullPath = folderPath + File.separator + fileName;
			// Check if the file exists
			if (!(new File(fullPath)).exists()) {
				createFile(fullPath);
			} else {
				deleteFile(fullPath);
				createFile(fullPath);
			}
			try (FileOutputStream fileStream = new FileOutputStream(new File(
					fullPath));
					ObjectOutputStream objectStream = new ObjectOutputStream(fileStream)) {
				// Write the entire object
				objectStream.writeObject(objectList);
			}
			return true;
		} catch (FileNotFoundException fnfe) {
			logger.error("File not found, e=" + fnfe.getMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error("initializing stream, e=" + ioe.getMessage());
		}
		return false;
	}

	@SuppressWarnings({ "resource", "unchecked" })
	public static <O> List<O> readObjectsFromFile(String fullPath) {
		// This empty list is what comes back when the file is missing or unreadable, so callers
		// cannot tell a failure from an empty saved list.
		List<O> accounts = new ArrayList<O>();
		// The file must hold one serialized List, as writeObjectsToFile writes; any other object
		// type throws an uncaught ClassCastException, and element types are not checked here.
		try (FileInputStream fileStream = new FileInputStream(new File(fullPath));
				ObjectInputStream objectStream = new ObjectInputStream(fileStream)) {
			// read whole list
			accounts = (List<O>) objectStream.readObject();
		} catch (FileNotFoundException fnfe) {
			logger.error("File not found, e=" + fnfe.getMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error("initializing stream, e=" + ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			logger.error("ClassNotFoundException, e="
					+ cnfe.getStackTrace());
		}
		return accounts;
	}
}
