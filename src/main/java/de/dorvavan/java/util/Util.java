/*
 * Unrelated static helpers: hex and binary formatting, Base64 and MD5 of strings and files,
 * revision formatting and comparison, byte conversions, and per-OS height settings for Swing
 * fields. toHexString and the hexChar table produce getMD5's output, and compareRevision hands
 * each dotted part to comparePart; the other methods stand alone and share no state.
 */
package de.dorvavan.java.util;

import de.dorvavan.java.platform.PlatformManager;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {

	/**
	 * Lower-case digits indexed by nibble value 0..15, used by toHexString.
	 */
	public static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static Log logger = LogFactory.getLog(Util.class);
	
	private Util() {
		
	}

	/**
	 * Parses hex into an int, writes it in binary and left-pads with zeros up to digits; e.g.
	 * ("A", 8) gives 00001010. Longer results are not cut, and non-hex input or a value beyond the
	 * int range throws NumberFormatException.
	 */
	public static String convertHexToBinary(String hex, int digits) throws NumberFormatException {
		String strBin = Integer.toBinaryString(Integer.parseInt(hex, 16));
		while (strBin.length() < digits) {
			strBin = "0" + strBin;
		}
		return strBin;
	}

	/**
	 * Sets the height of each JTextField and JComboBox from its current bounds: 28 on Mac OS X, 20
	 * when the OS name contains Windows, unchanged otherwise; position and width stay, so it has
	 * effect only after the bounds are set.
	 */
	public static void adjustTextField(Component[] comps) {
		String osName = PlatformManager.getInstance().getOSName();

		for (Component component : comps) {
			if (component instanceof JTextField) {
				Rectangle rect = component.getBounds();

				if (osName.equals("Mac OS X")) {
					rect.height = 28;
				} else if (osName.contains("Windows")) {
					rect.height = 20;
				}

				component.setBounds(rect);
			}

			if (component instanceof JComboBox) {
				Rectangle rect = component.getBounds();

				if (osName.equals("Mac OS X")) {
					rect.height = 28;
				} else if (osName.contains("Windows")) {
					rect.height = 20;
				}

				component.setBounds(rect);
			}
		}
	}
	
	/**
	 * Encodes the UTF-8 bytes, falling back to the platform default charset only if UTF-8 is
	 * reported unsupported, and trims surrounding whitespace from the encoded text.
	 */
	public static String base64Encode(String message) {
	    String result = null; 
	    byte[] strByte;
	    
	    try {
	    	strByte = message.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    	strByte = message.getBytes();
	    }
	    
	    result = new String(Base64.encodeToByte(strByte, false));
	    
	    return result.trim();
	}
	
	/**
	 * Hashes the file in 1024-byte chunks and returns 32 lower-case hex characters; null when the
	 * file cannot be opened, MD5 is unavailable or a read fails, while an empty file still gets a
	 * hash. The stream is closed on every path where it was opened.
	 */
	public static String getMD5(String fileName) { 
        InputStream   fis     = null; 
        MessageDigest   md5     = null; 
        try 
        { 
             fis          = new FileInputStream(fileName); 
            byte[] buffer   = new byte[1024]; 
            md5          = MessageDigest.getInstance("MD5"); 
            int numRead = 0; 
            while ((numRead = fis.read(buffer)) > 0) { 
                md5.update(buffer, 0, numRead); 
            } 

        } catch (FileNotFoundException e) { 
            e.printStackTrace(); 
        } catch (NoSuchAlgorithmException e) { 
            e.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
            // a read error leaves no hash of the whole file
            md5 = null; 
        } finally { 
            try { 
                if (fis != null)   fis.close(); 
            } catch (IOException e) { 
                e.printStackTrace(); 
            } 
        } 
        if (md5 != null) 
            return toHexString(md5.digest()); 
        else 
            return null; 
    } 

    /**
     * Two characters per byte, high nibble first; masking before the shift keeps negative bytes in
     * range, so (byte)0xAF gives "af".
     */
    public static String toHexString(byte[] b) { 
        StringBuilder sb   = new StringBuilder(b.length * 2); 
        for (int i = 0; i < b.length; i++) { 
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]); 
            sb.append(hexChar[b[i] & 0x0f]); 
        } 
        return sb.toString(); 
    }
    
    /**
     * Accepts exactly four hex digits, else "n.a.". The first digit is copied as-is unless it is
     * 0, and the other three are printed in decimal, so "0123" gives 1.2.3, "1A2B" gives 110.2.11
     * and "0A0F" gives 10.0.15.
     */
    public static String formatRevision(String version) {
        StringBuilder sb = new StringBuilder();
        
        if(!version.matches("^\\p{XDigit}{4}$")) {
          return "n.a.";
        }
        
        if(version.charAt(0)!='0') {
          sb.append(version.charAt(0));
        }
        int i = Integer.parseInt(version.substring(1, 2), 16);
        sb.append(i);
        sb.append('.');
 
        i = Integer.parseInt(version.substring(2, 3), 16);
        sb.append(i);
        sb.append('.');
        i = Integer.parseInt(version.substring(3), 16);
        sb.append(i);

        return sb.toString();
    }
    
    /**
     * Drops one trailing non-digit from each value, e.g. 1.9.5a becomes 1.9.5, then compares the
     * first three dot parts in order and returns 1, -1 or 0; parts after the third are ignored. So
     * 1.10.0 against 1.9.5a gives 1. An empty string throws.
     */
    public static int compareRevision(String val1, String val2) {
    	char lastChar1 = val1.charAt(val1.length() - 1);
    	char lastChar2 = val2.charAt(val2.length() - 1);
    	
    	if (!Character.isDigit(lastChar1)) {
    		val1 = val1.substring(0, val1.length() - 1);
    	}
    	
    	if (!Character.isDigit(lastChar2)) {
    		val2 = val2.substring(0, val2.length() - 1);
    	}
    	
    	String[] val1s = val1.split("\\.");
    	String[] val2s = val2.split("\\.");
    	
    	// Parts of digits are compared as numbers, so "10" is newer than "9"; a missing part
    	// throws once the earlier parts are equal.
    	if (comparePart(val1s[0], val2s[0]) > 0) {
    		return 1;
    	} else if (comparePart(val1s[0], val2s[0]) < 0) {
    		return -1;
    	} else {
    		if (comparePart(val1s[1], val2s[1]) > 0) {
        		return 1;
        	} else if (comparePart(val1s[1], val2s[1]) < 0) {
        		return -1;
        	} else {
        		if (comparePart(val1s[2], val2s[2]) > 0) {
            		return 1;
            	} else if (comparePart(val1s[2], val2s[2]) < 0) {
            		return -1;
            	} else {
            		return 0;
            	}
        	}
    	}   	
    }
    
    /**
     * When both parts are all digits they compare as numbers; otherwise plain string order
     * applies, so 10 against 9a is negative because '1' sorts before '9'. Digit runs too long for
     * a long throw NumberFormatException.
     */
    private static int comparePart(String part1, String part2) {
    	if (part1.matches("\\d+") && part2.matches("\\d+")) {
    		return Long.valueOf(part1).compareTo(Long.valueOf(part2));
    	}
    	return part1.compareTo(part2);
    }
    
    /**
     * True only when the first dot part of newVersion is a larger integer than that of oldVersion,
     * e.g. 2.0 over 1.9.9; 1.5 over 1.4 is false. A non-numeric or missing first part is logged
     * and gives false.
     */
    public static boolean isMajorUpdate(String newVersion, String oldVersion) {
    	String[] val1s = newVersion.split("\\.");
    	String[] val2s = oldVersion.split("\\.");
    	
    	try {
	    	int newVer = Integer.parseInt(val1s[0]);
	    	int oldVer = Integer.parseInt(val2s[0]);
	    	
	    	if (newVer <= oldVer) {
	    		return false;
	    	} else {
	    		return true;
	    	}
    	} catch (Exception ex) {
    		logger.error("Error to convert string to int.", ex);
    		return false;
    	}
    }
    
    /**
     * Reads the byte as unsigned, so (byte)0xFF, which is -1, gives 255.
     */
    public static short convertUnsignedByte(byte b) {
    	return (short)(b & 0x00FF);
    }
    
    /**
     * Big-endian: 0x1234 gives {0x12, 0x34}; the byte cast drops the high bits left by the shift.
     */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {
                (byte)(value >>> 8),
                (byte)value};
    }
}
