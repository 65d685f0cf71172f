/*
 * Turns bytes into lowercase hex text, two digits per byte: {0x0A, 0xFF} gives "0aff".
 */
package uni.hd.cag.utils.security.utils;

public class HexUtil {

	/**
	 * Two hex digits a byte
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

}
