/*
 * Static logging helpers that write to the Android log under one tag, each guarded by the constant
 * LOG_SWITCH. out builds a line from a class name, a method name read off the current stack and
 * the message, then logs it at the chosen level. outOfObjectSize logs an object's serialized size
 * at warn level.
 */
package com.galdador.android.floatapp.floatmap.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class LogManager {
	private static final boolean LOG_SWITCH = true; // Set this switch 'true' to
													// enable Log, otherwise set
													// it to 'false'
	private static final String TAG = "LogManager";

	public enum LEVEL {
		DEBUG, INFO, WARN, VERBOSE, ERROR
	}

	/**
	 * objectOrClass may be a String, which is used as the name directly; any other object
	 * contributes its class's simple name.
	 */
	public static void out(LEVEL level, Object objectOrClass, String message) {
		if (LOG_SWITCH) {
			// This method name is what the output labels as Thread.
			String methodName = getMethodName();
			String className = objectOrClass instanceof String ? (String) objectOrClass : objectOrClass.getClass().getSimpleName();

			switch (level) {
			case DEBUG:
				Log.d(TAG, "Class Name = " + className + ", Thread : "
						+ methodName + " : " + message);
				break;

			case INFO:
				Log.i(TAG, "Class Name = " + className + ", Thread : "
						+ methodName + " : " + message);
				break;

			case WARN:
				Log.w(TAG, "Class Name = " + className + ", Thread : "
						+ methodName + " : " + message);
				break;

			case VERBOSE:
				Log.v(TAG, "Class Name = " + className + ", Thread : "
						+ methodName + " : " + message);
				break;

			case ERROR:
				Log.e(TAG, "Class Name = " + className + ", Thread : "
						+ methodName + " : " + message);
				break;
			}
		}
	}

	public static void outOfObjectSize(String className, Object obj) {
		if (LOG_SWITCH) {
			Log.w(TAG, "Class Name = " + className + ", This Object size : "
					+ LogManager.getObjectSize(obj) + " byte");
		}
	}

	/**
	 * Size is the byte length of the object's Java serialization, stream header included, and null
	 * gives -1. A non-serializable object raises NotSerializableException, an IOException, which
	 * is caught here, so the size then counts only the bytes written before the failure.
	 */
	private static final int getObjectSize(Object object) {
		int size = 0;
		if (object == null) {
			size = -1;
		} else {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(
						bout);
				objectOutputStream.writeObject(object);
				objectOutputStream.flush();
				objectOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			byte[] buf = bout.toByteArray();
			size = buf == null ? 0 : buf.length;
		}

		return size;

	}

	private static String getMethodName(final int depth) {
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

		return ste[ste.length - 1 - depth].getMethodName();
	}

	private static String getMethodName() {
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

		// The last element of the array is the outermost frame of the current thread's stack, the
		// method the thread started in.
		return ste[ste.length - 1].getMethodName();
	}
}
