/*
 * Produces random identifiers from SHA1PRNG bytes, as Base64 text with non-word characters
 * removed, as raw bytes, as a BigInteger or as hexadecimal text. generate, generateSmall and
 * generateSmallBytes catch any exception and return null instead of throwing.
 */
package uni.hd.cag.utils.security.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.mail.internet.MimeUtility;

public class RandomID {

    private RandomID() {}
    
    /**
     * Uses 128 random bytes.
     */
    public static String generate() {
        return generate(128);
    }
    
    /**
     * size counts random bytes, not characters. For example, 128 bytes give up to 172 Base64
     * characters, and fewer remain once "+", "/", "=" and line breaks are removed.
     */
    public static String generate(int size) {
    
        String res = "";
        try {
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            byte[] bt = new byte[size];
            rnd.nextBytes(bt);
            
             //-- Convert to base64
            ByteArrayOutputStream bytearr = new ByteArrayOutputStream();
            
            OutputStream bout =  MimeUtility.encode(bytearr, "base64");
            
            bout.write(bt);
            
            res = bytearr.toString();
            // \W removes everything except letters, digits and underscore, so the length of the
            // result varies from call to call.
            res = res.replaceAll("\\W", "");
        } catch (Exception ex)
        {
            res = null;
        }
        
        return res;
    }
    
    /**
     * Generate and clean non word characters
     * @return
     */
    public static String generateClean() {
        // Strips non-word characters a second time from the output of generate.
        return RandomID.generate().replaceAll("\\W","");
    }
    
    
    public static String generateSmall() {
        
        String res = "";
        try {
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            // 20 random bytes give up to 28 Base64 characters before stripping.
            byte[] bt = new byte[20];
            rnd.nextBytes(bt);
            
             //-- Convert to base64
            ByteArrayOutputStream bytearr = new ByteArrayOutputStream();
            
            OutputStream bout =  MimeUtility.encode(bytearr, "base64");
            
            bout.write(bt);
            
            res = bytearr.toString();
            res = res.replaceAll("\\W", "");
        } catch (Exception ex)
        {
        	ex.printStackTrace();
            res = null;
        }
        
        return res;
    }
    
    
    public static byte[] generateSmallBytes() {
        
        byte[] res = null;
        try {
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            // Returns the 20 raw bytes without encoding.
            res = new byte[20];
            rnd.nextBytes(res);
            
             
        } catch (Exception ex)
        {
        	ex.printStackTrace();
            res = null;
        }
        
        return res;
    }
    
    public static BigInteger generateSmallBigInteger() {
    	byte[] res = null;
    	try {
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            res = new byte[20];
            rnd.nextBytes(res);
            
             
        } catch (Exception ex)
        {
        	ex.printStackTrace();
            res = null;
        }
        
        // The bytes are read as a two's-complement number, so the value may be negative and ranges
        // from -2^159 to 2^159-1.
        return new BigInteger(res);
    }
    
    public static String generateSmallHexa() {
    	// The random bytes come from generateSmallBytes, so each call yields one value built from
    	// 20 fresh bytes.
    	return HexUtil.bytesToHex(RandomID.generateSmallBytes());
    }
}
