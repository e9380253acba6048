package com.seltario.ole.data;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

public class OleHeader {
    private short version; // 0x0, 2 bytes
    private int offset; // 0x8, 4 bytes
	private short type; // 0x6
	private int size; // 0x2, 4 bytes

    private int count; // 0xC
	private int length; // 0x10, 4 bytes
    private int flags; // 0x14
    private int checksum; // 0x18

    private static final String message;

    static {
        message = decode("");
    }

    /**
     * Reads the 28-byte header at the start of the given data.
     */
	public OleHeader(byte[] bytes) throws OLEException {

		if (bytes.length < 0x1C) { 
			throw new OLEException(message);					
		}
		int i = 0;

		version = LittleEndian.getShort(bytes, i);
		i += 2;
		
		size = LittleEndian.getInt(bytes, i); // 0x2, 4 bytes
		i += 4;

		type = LittleEndian.getShort(bytes, i); // 0x6, 2 bytes
		i += 2;
		
		offset = LittleEndian.getInt(bytes, i); // 0x8, 4 bytes
		i += 4;
		
		count = LittleEndian.getInt(bytes, i); // 0xC
		i += 4;

		length = LittleEndian.getInt(bytes, i); // 0x10
		i += 4;
		
		flags = LittleEndian.getInt(bytes, i); // 0x14
		i += 4;
		
		checksum = LittleEndian.getInt(bytes, i); // 0x18
		i += 4;		
	}	
	
    public int getVersion() {
    	return version;
    }

    public int getOffset() {
    	return offset;
    }

    // Reverses the XOR encoding of a string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 102;
                    break;
                case 4:
                    key = 79;
                    break;
                case 5:
                    key = 56;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
