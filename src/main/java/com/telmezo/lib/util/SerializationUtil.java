/*
 * Turns a Serializable into a single-line Base64 string and back; both directions use NO_WRAP, so
 * the encoded text has no line breaks.
 */
package com.telmezo.lib.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from Base64 text; null in, null out.
 */
public class SerializationUtil {
	public static String serializeBase64(Serializable object) {
		if(object == null) return null;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closed before the bytes are read so that buffered output is flushed into them; read
			// earlier, the string could be cut short.
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		}
		catch(IOException e) {
			// A write failure, such as a field that is not serializable, is rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	public static Object deserializeBase64(String data) throws IOException, ClassNotFoundException {
		if(data == null) return null;

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
		try {
			return in.readObject();
		}
		finally {
			// Closes the stream after a successful read and after a failed one alike.
			in.close();
		}
	}
}
