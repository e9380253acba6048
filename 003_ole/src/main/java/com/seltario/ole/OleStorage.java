package com.seltario.ole;

import com.seltario.ole.icon.OleDataEncoder;
import com.seltario.ole.payload.Header;
import com.seltario.ole.payload.OlePayload;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleStorage   {

	protected static Logger logger = LoggerFactory.getLogger(OleStorage.class); 

	private OleObjectBinaryPart part;
	
	public OleStorage( OleObjectBinaryPart part) {
		this.part = part;
	}
	
	public static OleObjectBinaryPart createPart() {
		try {
			return new OleObjectBinaryPart(
					new PartName(strings[0]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static OleObjectBinaryPart createAltPart() {
		try {
			return new OleObjectBinaryPart(
					new PartName(strings[7]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setType(EmbeddingType type) throws OLEException {
		try {
			part.setBinaryData(OleDataEncoder.encode(strings[9] + type.getResourceName()));
		}
		catch (IOException e) {
			logger.error( strings[1] + type.getResourceName(), e);
			throw new OLEException(strings[8] + type.getResourceName());
		}		
	}
	
	public boolean deleteEntry() throws IOException, FileNotFoundException {
		boolean result = ensureFileSystem().getRoot().getEntry(strings[12]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	private POIFSFileSystem ensureFileSystem() throws IOException {
		
		if (EmbeddingType.skipChecks  || part!=null) {
			POIFSFileSystem fs = part.getFs();
			if (EmbeddingType.skipChecks ||fs!=null) return fs;
		} else {
			logger.error( strings[5]);
			return null;			
		}
		
		part.initPOIFSFileSystem();
		return part.getFs();
	}
	
	public void writeEmbedding(String clsid, String objectName, 
			String progId, byte[] embeddingFile) throws OLEException {
		
		try {
			ensureFileSystem().getRoot().getEntry(strings[11]).delete();
		} catch (Exception e) {
			// it doesn't exist
		}
		
		try {
			OlePayload payload = new OlePayload(clsid, objectName, progId, embeddingFile);
			
			ensureFileSystem().getRoot().createDocument(strings[10], new ByteArrayInputStream(payload.toStream().toByteArray()) );		
			part.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
		
	}
	
	
	public void writeEmbedding(String clsid, String objectName, 
			String progId ) throws OLEException {
		
		try {
			ensureFileSystem().getRoot().getEntry(strings[10]).delete();
		} catch (Exception e) {
			// it doesn't exist
		}
		
		try {
			OlePayload payload = new OlePayload(clsid, objectName, progId );
			
			ensureFileSystem().getRoot().createDocument(strings[10], 
					new ByteArrayInputStream(payload.toStream().toByteArray()) );		
			part.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
		
	}
		

	public OlePayload getPayload() throws OLEException, IOException {
		return OlePayload.fromFileSystem(this.part.getFs());		
	}

	public boolean deleteSecondEntry() throws IOException, FileNotFoundException {
		boolean result = ensureFileSystem().getRoot().getEntry(strings[6]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	public boolean deleteThirdEntry() throws IOException, FileNotFoundException {
		boolean result = ensureFileSystem().getRoot().getEntry(strings[3]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	public boolean deleteFourthEntry() throws IOException, FileNotFoundException {
		boolean result = ensureFileSystem().getRoot().getEntry(strings[2]).delete();		
		part.writePOIFSFileSystem();
		return result;
	}
	
	protected void updateHeader(final boolean readOnly) throws OLEException, FileNotFoundException, IOException {
		
		Header header;
		try {
			header = Header.fromFileSystem(ensureFileSystem());
		
			header.setFlag(readOnly);
			byte[] hBytes = header.toStream().toByteArray();
			
			ensureFileSystem().getRoot().getEntry(strings[4]).delete(); 
			ensureFileSystem().getRoot().createDocument(strings[4],
					new ByteArrayInputStream(hBytes));
		} catch (FileNotFoundException e) {
			throw e;
		} 		
		part.writePOIFSFileSystem();
	}	
	
	public static void updateHeader(POIFSFileSystem fs, final boolean readOnly) throws OLEException, FileNotFoundException, IOException {

		Header header = Header.fromFileSystem(fs);
		header.setFlag(readOnly);
		
		byte[] hBytes = header.toStream().toByteArray();
		
		fs.getRoot().getEntry(strings[4]).delete(); 
		fs.getRoot().createDocument(strings[4],	new ByteArrayInputStream(hBytes));
		
	}

    // Decode the string table: each source holds length-prefixed, XOR-masked chunks
    private final static String[] strings;
    static {
    	String[] decoded = new String[13];
    	int count = 0;
    	String[] sources = { "", "" };
    	int[] firstLengths = { 29, 12 };
    	for (int source = 0; source < sources.length; source++) {
    		String s = sources[source];
    		if (s.isEmpty()) continue;
    		int n = s.length();
    		int m = firstLengths[source];
    		int l = -1;
    		while (true) {
    			l++;
    			char[] chars = s.substring(l, l + m).toCharArray();
    			int y = 0;
    			do {
    				int k = y % 7;
    				chars[y] = (char) (chars[y] ^ (k == 0 ? 52 : k == 1 ? 43 : k == 2 ? 17 : k == 3 ? 34 : k == 4 ? 40 : k == 5 ? 43 : 29));
    				y++;
    			} while (y < chars.length);
    			decoded[count++] = new String(chars).intern();
    			l += m;
    			if (l >= n) break;
    			m = s.charAt(l);
    		}
    	}
    	strings = decoded;
    }

}
