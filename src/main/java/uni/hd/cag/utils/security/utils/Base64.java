package uni.hd.cag.utils.security.utils;

/**
 * Standard Base64 encoding, as used for keystore aliases
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

}
