package com.seltario.ole.odf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleStorage;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OdfOleStorage {
	
	// Names of the storage entries, kept XOR-encoded in a packed string
	private static final String[] ENTRY_NAMES = decodeStrings(2, "", '\u000b');
	
	/**
	 * The packed string holds chunks: the first of the given length, every following one
	 * preceded by a char giving its length. Each chunk is XOR-decoded with a 7-value key.
	 */
	private static String[] decodeStrings(int count, String packed, int firstLength) {
		final int[] key = { 65, 111, 127, 100, 28, 96, 22 };
		String[] result = new String[count];
		if (packed.isEmpty()) return result;
		int n = 0;
		int len = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + len).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 7]);
			}
			result[n++] = new String(chars).intern();
			pos += len;
			if (pos >= packed.length()) {
				break;
			}
			len = packed.charAt(pos);
			pos++;
		}
		return result;
	}
		
	public static void writeData(OleObjectBinaryPart part, byte[] embeddedData, boolean asIcon) throws OLEException {
		
		try {
			POIFSFileSystem fileSystem = getFileSystem(part);
			try {
			    getFileSystem(part).getRoot().getEntry(ENTRY_NAMES[1]).delete();
			} catch (FileNotFoundException fnfe) {
			}
			    
			getFileSystem(part).getRoot().createDocument( ENTRY_NAMES[1], new ByteArrayInputStream(embeddedData) );
			
		    OleStorage.updateHeader(fileSystem, asIcon);
		    part.writePOIFSFileSystem();
			
		} catch (Exception e) {
			throw new OLEException(e.getMessage(), e);
		}
	}
	
	
	public static void readData(OleObjectBinaryPart part, OutputStream os) throws IOException {
		
		
	    DocumentInputStream dis = getFileSystem(part).createDocumentInputStream(ENTRY_NAMES[0]);
	    
	    byte[] buf = new byte[1024];
	    int dataRead = 0;
		while ((dataRead = dis.read(buf)) > 0) {
			os.write(buf, 0, dataRead);
		}
		os.close();
		
		dis.close();
			
	}	
	
	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart part) throws IOException {
		
		if (part.getFs()!=null) {
			return part.getFs();
		} else {
			part.initPOIFSFileSystem();
			return part.getFs();
		}
		
	}
	
	
}
