package com.seltario.ole.payload;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.org.apache.poi.util.LittleEndianOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Header implements StreamSource {

	protected static Logger log = LoggerFactory.getLogger(Header.class);

	private static final String[] texts = unpackStrings();
	
	public static final String entryName = texts[1];

	public static Header fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException  {

		try {
		        DirectoryNode dn = fs.getRoot();
		        return fromDirectory(dn);
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new OLEException(ex);
		}

	}

	public static Header fromDirectory(DirectoryNode dn) throws OLEException, FileNotFoundException  {

		try {
			DocumentEntry headerEntry = (DocumentEntry)dn.getEntry(texts[2]);

		    byte[] bytes = new byte[headerEntry.getSize()];
		    DocumentInputStream dis = dn.createDocumentInputStream(headerEntry);
		    dis.read(bytes);
		    return new Header(bytes);
		} catch (FileNotFoundException ex) {
			log.warn(ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			throw new OLEException(ex);
		}

	}
	
	public Header(byte[] bytes) {
		if (bytes.length != 6) {
			log.error(texts[0] + bytes.length);
		}

		int i = 0;
		
	   	majorVersion = LittleEndian.getShort(bytes, i);
	   	i += 2;
	   	minorVersion = LittleEndian.getShort(bytes, i);
	   	i += 2;
	   	byteOrder = LittleEndian.getShort(bytes, i);
	}

	
	@Override
	public ByteArrayOutputStream toStream() throws OLEException {

		try {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			LittleEndianOutputStream leos = new LittleEndianOutputStream(bos);
			
			byte[] leshort = new byte[2]; // short, 2 bytes
			
			LittleEndian.putShort(leshort, majorVersion);
			bos.write(leshort);				
			LittleEndian.putShort(leshort, minorVersion);
			bos.write(leshort);			
			LittleEndian.putShort(leshort, byteOrder);
			bos.write(leshort);	
			return bos;
		} catch (IOException ex) {
			throw new OLEException(ex);
		}

	}

	public void setFlag(boolean flag) {		
		if (flag) {
			majorVersion = 0x0040;
			byteOrder = 1; 
		} else {
			majorVersion = 0x0000;
			byteOrder = 13;
		}
		
	}

	private short majorVersion; // 0x00, 2 bytes
	private short minorVersion; // 0x02, 2 bytes
	private short byteOrder; // 0x04, 2 bytes

	private static String[] unpackStrings() {
		String[] result = new String[3];
		unpack("", 0x12, result, 0);
		return result;
	}

	// Splits packed text into segments; the length of each following segment is the char just before it.
	private static int unpack(String packed, int firstLength, String[] out, int count) {
		if (packed.isEmpty()) return count;
		int segmentLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			out[count++] = decode(packed.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= packed.length()) {
				return count;
			}
			segmentLength = packed.charAt(pos);
		}
	}

	// Reverses the XOR encoding of a string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 104;
					break;
				case 4:
					key = 115;
					break;
				case 5:
					key = 40;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
