/*
 * Embeds or links PDF, ODP, ODS and ODT documents as OLE objects on an XLSX worksheet. The embed
 * methods obtain a preview image, either supplied or rendered, and pass it to addOleObject.
 * addOleObject creates an OLE binary part related from the sheet, writes the document bytes into
 * it through OdfOleStorage, attaches the image through SheetOleObjectBuilder and appends a
 * CTOleObject to the sheet's oleObjects list. Linking stores no bytes. Instead it registers an
 * external link on the workbook part, then attaches the image and appends the object the same way.
 * Failures are logged and reach callers as OLEException.
 */
package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleStorage;
import com.seltario.ole.SpreadsheetOleHelper;
import com.seltario.ole.icon.EmbeddingPreviewRenderer;
import com.seltario.ole.sheet.SheetOleObjectBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.ObjectFactory;

/**
 * Relies on the inherited spreadsheetPackage field and on getSheetId and attachOleImage from
 * SpreadsheetOleHelper.
 */
public class OdfOleHelperXlsx extends SpreadsheetOleHelper {
	
	// Exception messages, kept XOR-encoded in packed strings
	private static final String[] MESSAGES = decodeStrings(6, new String[] { "", "" }, new int[] { '\u0015', '\u0015' });
	
	protected static Logger log = LoggerFactory.getLogger(OdfOleHelperXlsx.class);	
	
	/**
	 * Shared factory, used only to create a sheet's oleObjects container when the sheet has none
	 * yet.
	 */
	final static ObjectFactory objectFactory = Context.getsmlObjectFactory();
		
	/**
	 * Constructs a new OdfOleHelperXlsx for the given package.
	 */
	public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}

	/**
	 * Each packed string holds chunks: the first of the given length, every following one
	 * preceded by a char giving its length. Each chunk is XOR-decoded with a 7-value key.
	 */
	private static String[] decodeStrings(int count, String[] packed, int[] firstLengths) {
		// Character i of each chunk is XORed with key[i % 7], so a 9-char chunk uses key indices 0
		// to 6, then 0 and 1.
		final int[] key = { 3, 32, 102, 122, 125, 60, 122 };
		String[] result = new String[count];
		int n = 0;
		for (int p = 0; p < packed.length; p++) {
			String s = packed[p];
			// Empty packed entries contribute no chunks, so n does not advance and later result
			// slots stay null.
			if (s.isEmpty()) continue;
			int len = firstLengths[p];
			int pos = 0;
			while (true) {
				char[] chars = s.substring(pos, pos + len).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					chars[i] = (char) (chars[i] ^ key[i % 7]);
				}
				// n is shared across all packed strings, so their chunks fill result in order, one
				// slot per chunk.
				result[n++] = new String(chars).intern();
				pos += len;
				if (pos >= s.length()) {
					break;
				}
				// After each chunk, one char gives the next chunk's length and pos++ skips it.
				// Example: with first length 3 and a 6-char string whose fourth char is 2, chars
				// 0–2 fill result[0], chars 4–5 fill result[1], and pos reaches 6 and stops.
				len = s.charAt(pos);
				pos++;
			}
		}
		return result;
	}

	@Override
	public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, byte[] odfBytes, String caption) throws OLEException {
		EmbeddingPreviewRenderer pr= new EmbeddingPreviewRenderer();
		byte[] preview;
		try {
			preview = pr.renderEmbedding(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(MESSAGES[0], e);
		}
		
		// Passes true for asIcon, so the stored header and the sheet object mark this as an icon
		// display.
		addOleObject(sheet, anchorLocation, embeddingType, odfBytes, preview, true, pr.getMimeType());
	}	

	@Override
	public void embedEditInPlace(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes, String mime) throws OLEException {
		
		// With no image supplied, a caption-less icon is rendered and mime is cleared, so
		// attachOleImage gets null rather than the caller's type.
		if (imageBytes==null) {
			EmbeddingPreviewRenderer pr= new EmbeddingPreviewRenderer();
			try {
				imageBytes = pr.renderEmbedding(embeddingType, null);
			} catch (IOException e) {
				throw new OLEException(MESSAGES[4], e);
			}
			mime = null;
		}
		
		// asIcon false marks the object as shown by its content image rather than as an icon.
		addOleObject(sheet, anchorLocation, embeddingType, odfBytes, imageBytes, false, mime);
	}

	private void addOleObject(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, byte[] data, byte[] preview, boolean asIcon, String mimeType) throws OLEException {
		
		// Only the four listed types are accepted; a null type and any other type both throw with
		// the same message.
		if (embeddingType==null) {
			throw new OLEException(MESSAGES[1]);
		} else if (embeddingType.equals(EmbeddingType.PDF) || embeddingType.equals(EmbeddingType.ODP) || embeddingType.equals(EmbeddingType.ODS) || embeddingType.equals(EmbeddingType.ODT) ) {
		
			try { 
				OleObjectBinaryPart part = OleStorage.createPart(); 
				// RENAME_IF_NAME_EXISTS lets repeated embeds on one sheet get distinct part names;
				// rel's id is what the CTOleObject later uses to reach this part.
				Relationship rel = sheet.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);					
				
			    //store ole object   
			    OleStorage oleObjectStorage = new OleStorage(part);
			    // The type is set on the storage before writeData runs, because writeData updates
			    // the header and serialises the part's file system.
			    oleObjectStorage.setType(embeddingType);
			    OdfOleStorage.writeData(part, data, asIcon);
			    
				SheetOleObjectBuilder builder = new SheetOleObjectBuilder(getSheetId(sheet)); 				
			    
			    attachOleImage(builder, sheet, anchorLocation, preview, mimeType);
			    
				CTOleObjects oleObjects= sheet.getContents().getOleObjects();
				// The first OLE object on a sheet creates the container; later ones append to it.
				if (oleObjects == null)  {
					oleObjects = objectFactory.createCTOleObjects();
					sheet.getContents().setOleObjects(oleObjects);
				}
				
			    CTOleObject oleObject = builder.createOleObject( embeddingType, rel.getId(), asIcon);
			    oleObjects.getOleObject().add(oleObject);			    
			    
			} catch (OLEException e) {
				// An OLEException is logged and rethrown as is, while anything else is wrapped, so
				// callers only ever see OLEException.
				log.error(e.getMessage(), e);
				throw e;
			} catch ( Exception e ) { 
				log.error(e.getMessage(), e);
				throw new OLEException(e);
			}
		} else {
			throw new OLEException(MESSAGES[1]);
		}
	}

	@Override
	public void linkUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, String caption) throws OLEException {
		EmbeddingPreviewRenderer pr= new EmbeddingPreviewRenderer();
		byte[] preview;
		try {
			preview = pr.renderEmbedding(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(MESSAGES[4], e);
		}
		// Delegates to the six-argument overload with the renderer's mime type.
		linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, preview, pr.getMimeType()); 
	}
	
	@Override
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, byte[] imageBytes) throws OLEException {
		// A null mime is forwarded when the caller gives none.
		linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, imageBytes, null);
	}
	
	@Override
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, byte[] imageBytes, String mime) throws OLEException {
		
		if ((embeddingType==null)) {
			throw new OLEException(MESSAGES[2]);
		} else if (embeddingType.equals(EmbeddingType.PDF) || embeddingType.equals(EmbeddingType.ODP) || embeddingType.equals(EmbeddingType.ODS) || embeddingType.equals(EmbeddingType.ODT) ) {
		
			try { 
				WorkbookPart wbp = spreadsheetPackage.getWorkbookPart();
				// The workbook part is required because the external link is registered at
				// workbook level.
				if (wbp==null) {
					throw new OLEException(MESSAGES[3]);
				}
				
			    // Unlike embedEditInPlace, linking renders no fallback image, so a missing image
			    // is an error.
			    if (imageBytes == null) {
			    	throw new OLEException(MESSAGES[5]);
			    }
			    
			    SheetOleObjectBuilder.addExternalLink(wbp, targetURL, embeddingType.getCode() );

				SheetOleObjectBuilder builder = new SheetOleObjectBuilder(getSheetId(sheet)); 				
			    
			    attachOleImage(builder, sheet, anchorLocation, imageBytes, mime);
			    
				CTOleObjects oleObjects= sheet.getContents().getOleObjects();
				if (oleObjects == null)  {
					oleObjects = objectFactory.createCTOleObjects();
					sheet.getContents().setOleObjects(oleObjects);
				}
				
			    // Built from the type code and takes no relationship id, since a link stores no
			    // binary part.
			    CTOleObject oleObject = builder.createOleObject( embeddingType.getCode(), 1);
			    oleObjects.getOleObject().add(oleObject);			    
			    
			} catch (OLEException e) {
				log.error(e.getMessage(), e);
				throw e;
			} catch ( Exception e ) { 
				log.error(e.getMessage(), e);
				throw new OLEException(e);
			}
		} else {
			throw new OLEException(MESSAGES[2]);
		}
	}
	

	
}
