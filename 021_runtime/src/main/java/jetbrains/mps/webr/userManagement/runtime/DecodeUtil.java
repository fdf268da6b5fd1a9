/*
 * Decodes a Base64 string, read as US-ASCII bytes, into text with the platform default charset,
 * rethrowing encoding failures unchecked.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

class DecodeUtil {
  static String decode(String s){
		try {
			byte[] bytes = s.getBytes("US-ASCII");
			byte[] decodedBytes = Base64.decodeBase64(bytes);
			return new String(decodedBytes);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
