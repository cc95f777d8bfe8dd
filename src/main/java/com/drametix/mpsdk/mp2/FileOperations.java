/*
 * Stores and loads DataWraper objects as encrypted files in a private app directory obtained from
 * Activity.getDir. writeFile encrypts the object with EncryptionUtil under a fixed PIN and writes
 * the resulting SealedObject with Java serialization; readFile undoes those steps. hashFileName
 * turns caller names into file names, so writeFile, deleteFile and readFile with hashName set all
 * resolve one caller name to the same prefixed, suffixed file. Failures come back as status codes
 * or null, never as exceptions.
 */
package com.drametix.mpsdk.mp2;

import android.app.Activity;
import android.content.Context;

import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.services.DataWraper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

public class FileOperations {

	public static final String FILE_NAME_PREFIX = "token_";
	public static final String FILE_NAME_EXTENSION = ".dw";
	/**
	 * writeFile returns one of these three codes, while readFile signals failure only by returning
	 * null.
	 */
	public static final int WRITE_OPERATION_SUCCESSFUL = 1;
	public static final int WRITE_OPERATION_FAIL = -1;
	public static final int FILE_CLOSE_FAILED = 0;
	/**
	 * The same value goes to both encryptData and decryptData, so a file reads back only while
	 * this value is unchanged.
	 */
	private static final String LEVEL_1_ENCRYPTION_PIN = "#Ak9";
	private static final int ITERATION_COUNT = 5;

	/**
	 * This method reads the file and returns the desired DataWraper object
	 * 
	 * @param activity
	 * @param filename
	 * @param dirName
	 * @param hashName
	 * @return DataWraper object
	 */
	public Object readFile(Activity activity, String filename, String dirName,
			boolean hashName) {
		// Stays null on any failure, such as a missing file, an unexpected object type or a
		// decryption error.
		Object result = null;
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;

		try {
			File dir = activity.getDir(dirName, Context.MODE_PRIVATE);
			// Create file name
			if (hashName)
				filename = FILE_NAME_PREFIX + hashFileName(filename)
						+ FILE_NAME_EXTENSION;
			// With hashName false the string is used as the literal file name, so a name returned
			// by fileList can be passed back unchanged.
			File file = new File(dir, filename);
			fileIn = new FileInputStream(file);
			objIn = new ObjectInputStream(fileIn);
			SealedObject tokenObj = (SealedObject) objIn.readObject();
			result = EncryptionUtil.decryptData(activity, tokenObj,
					LEVEL_1_ENCRYPTION_PIN);
		} catch (Exception e) {
			MPLog.log(true, getClass(), "readFile, " + e.getMessage());
		} finally {
			try {
				// Closing the ObjectInputStream also closes the FileInputStream beneath it; the
				// FileInputStream is closed alone only when the object stream was never built.
				if (objIn != null)
					objIn.close();
				else if (fileIn != null)
					fileIn.close();
			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * This method writes the object to a file.
	 * 
	 * @param activity
	 * @param data
	 * @param fileName
	 * @param dirName
	 * @return an integer value (between -1 to 1)
	 */
	public int writeFile(Activity activity, DataWraper data, String fileName,
			String dirName) {
		ObjectOutputStream outObj = null;
		try {
			File dir = activity.getDir(dirName, Context.MODE_PRIVATE);
			File file = new File(dir, FILE_NAME_PREFIX + hashFileName(fileName)
					+ FILE_NAME_EXTENSION);
			outObj = new ObjectOutputStream(new FileOutputStream(file));
			outObj.writeObject(EncryptionUtil.encryptData(activity,
					data, LEVEL_1_ENCRYPTION_PIN));
			// The finally block still runs before this value leaves the method.
			return WRITE_OPERATION_SUCCESSFUL;
		} catch (Exception e) {
			return WRITE_OPERATION_FAIL;
		} finally {
			try {
				if (outObj != null)
					outObj.close();
			} catch (Exception e) {
				// A return inside finally replaces any earlier return, so a failed close reports 0
				// whether the write itself succeeded or failed.
				return FILE_CLOSE_FAILED;
			}
		}
	}

	/**
	 * Returns the stored names, already hashed, prefixed and suffixed, not the names callers
	 * passed in.
	 */
	public String[] fileList(Activity activity, String dir) {
		File dirFile = activity.getDir(dir, Context.MODE_PRIVATE);
		return dirFile.list();

	}

	public boolean deleteAllFile(Activity activity, String fileNameInital,
			String directory) {
		try {
			File dirFile = activity.getDir(directory, Context.MODE_PRIVATE);
			// Deletes every entry in the directory whatever its name; if list() returns null the
			// loop throws and the method returns false.
			for (String str : dirFile.list()) {
				File tempFile = new File(dirFile, str);
				tempFile.delete();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This method deletes the token from file system
	 * 
	 * @param activity
	 * @param fileNameInital
	 * @param directory
	 * @return boolean
	 */
	public boolean deleteFile(Activity activity, String fileNameInital,
			String directory) {
		try {
			File dir = activity.getDir(directory, Context.MODE_PRIVATE);
			File f = new File(dir, FILE_NAME_PREFIX + hashFileName(fileNameInital)
					+ FILE_NAME_EXTENSION);
			// The result of delete is not checked, so true means only that the name could be
			// hashed, even when no file existed.
			f.delete();
			return true;
		} catch (Exception e) {
			MPLog.log(true, getClass(), e.getMessage());
			return false;
		}
	}

	/**
	 * This method hashes the file name using repeated SHA-256
	 * 
	 * @param value
	 * @return hashed value
	 */
	synchronized public String hashFileName(String value)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Hashes the UTF-8 bytes once, then rehashes the 32-byte digest ITERATION_COUNT more
		// times, six SHA-256 rounds in all, so equal names always map to the same file.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.reset();
		byte[] byteData = digest.digest(value.getBytes("UTF-8"));
		for (int i = 0; i < ITERATION_COUNT; ++i) {
			digest.reset();
			byteData = digest.digest(byteData);
		}
		return byteToBase64(byteData);
	}

	/**
	 * This method converts the bytes to Base64 string
	 * 
	 * @param data
	 * @return String
	 */
	private String byteToBase64(byte[] data) {
		// Standard Base64 can contain '/', which would act as a path separator inside a file name,
		// so it becomes '-'.
		return Base64.encode(data).replace("/", "-");

	}

}
