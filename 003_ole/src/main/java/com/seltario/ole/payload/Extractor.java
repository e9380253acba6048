package com.seltario.ole.payload;

import com.seltario.ole.OLEException;
import com.seltario.ole.data.OleHeader;
import com.seltario.ole.data.Payload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the OLE header and the payload that follows it
 * from an entry of an OLE compound file.
 */
public class Extractor implements StreamSource {

	protected static Logger log = LoggerFactory.getLogger(Extractor.class);

	private static final String[] texts = unpackStrings();

	public static final String entryName = texts[6] ;

	private OleHeader header;
	private Payload payload;
	
	@Override
	public ByteArrayOutputStream toStream()
			throws OLEException {	
		
		throw new UnsupportedOperationException(texts[7]);
	}
	

	/**
	 * Creates a new instance by parsing the payload entry
	 * in the root of the given file system.
	 */
	public static Extractor fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException  {

		try {
		        DirectoryNode dn = fs.getRoot();
		        return fromDirectory(dn);
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new OLEException(ex);
		}

	}
	
	
	public static Extractor fromDirectory(DirectoryNode dn) throws OLEException, FileNotFoundException  {
		
		try {
			DocumentEntry payloadEntry = (DocumentEntry)dn.getEntry(texts[4]);

		    byte[] bytes = new byte[payloadEntry.getSize()];
		    DocumentInputStream dis = dn.createDocumentInputStream(payloadEntry);
		    dis.read(bytes); 						    
		    return new Extractor(bytes);
		} catch (FileNotFoundException ex) {
			log.warn(ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			throw new OLEException(ex);
		}
		
	}
		
	
	public Extractor(byte[] oleHeaderAndPayload) throws OLEException {
		this.header = new OleHeader(oleHeaderAndPayload);
		System.out.println(texts[9] + header.getVersion());
		System.out.println(texts[2] + header.getOffset());
		this.payload = new Payload(oleHeaderAndPayload, 28);
	}
	
	
	public static void main(String[] args)
	throws Exception {
	     
	      writePayload((OleObjectBinaryPart)OpcPackage.load(new File(System.getProperty(texts[0]) + texts[3])).getParts().get(new PartName(texts[8])));
	}
	
	private static void writePayload(OleObjectBinaryPart part) throws Exception {

		Extractor extractor = Extractor.fromFileSystem(part.getFs());
			 
		try {
			FileUtils.writeByteArrayToFile(new File(System.getProperty(texts[1]) + texts[5]), extractor.payload.getData());
		} catch (IOException e) {
			e.printStackTrace();
		}		  
    }

	private static String[] unpackStrings() {
		String[] result = new String[10];
		int count = unpack("", 8, result, 0);
		unpack("", 0x1F, result, count);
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
					key = 75;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 72;
					break;
				case 4:
					key = 51;
					break;
				case 5:
					key = 100;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
		
}
