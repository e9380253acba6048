package com.seltario.ole;

import com.seltario.ole.sheet.SheetOleObjectBuilder;
import com.seltario.ole.odf.OdfOleHelperXlsx;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Worksheet;

public class SpreadsheetOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(OdfOleHelperXlsx.class);
	
	protected final static ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();	
	
	protected SpreadsheetMLPackage spreadsheetPackage;

	private static final String[] STRINGS;

	static {
		String[] table = new String[3];
		unpack("", '\f', table, 0);
		STRINGS = table;
	}

	// Splits a packed literal into length-prefixed chunks and XOR-decodes each chunk
	private static int unpack(String packed, int chunkLength, String[] table, int index) {
		if (packed.isEmpty()) return index;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ keyAt(i));
			}
			table[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= packed.length()) {
				return index;
			}
			chunkLength = packed.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int i) {
		switch (i % 7) {
		case 0:
			return 97;
		case 1:
			return 123;
		case 2:
			return 121;
		case 3:
			return 113;
		case 4:
			return 79;
		case 5:
			return 36;
		default:
			return 79;
		}
	}

	public SpreadsheetOleHelper(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}
	
	/**
	 * Get a sheet identifier for the worksheet 
	 * which refers to the worksheetPart 
	 * 
	 * @throws OLEException
	 */
	protected long getSheetId(WorksheetPart worksheetPart ) throws OLEException {
		
		WorkbookPart workbookPart = spreadsheetPackage.getWorkbookPart();
		if (workbookPart == null) {
			throw new OLEException(STRINGS[1]);
		}
		
		// Get relationship from workbook part to worksheet part
		String relId = worksheetPart.getSourceRelationships().get(0).getId();
		
		long sheetId=-1;
		try {

			for (Sheet sheet : workbookPart.getContents().getSheets().getSheet() ) {
				if (sheet.getId().equals(relId)) {
					sheetId = sheet.getSheetId();
					break;
				}
			}
		
		} catch (Exception e) {
			throw new OLEException( e);
		}
		
		if (sheetId==-1) {
			throw new OLEException(
					STRINGS[2] + worksheetPart.getPartName().getName() 
					+ STRINGS[0] + relId);
		}
		
		return sheetId;
		
	}

	/**
	 * Add the image to the worksheet's VML drawing part,
	 * creating that part if the worksheet has none.
	 * Finally, add the image part to the worksheet.
	 * @throws InvalidFormatException
	 * @throws Exception
	 * @throws OLEException
	 */
	protected void attachOleImage(SheetOleObjectBuilder builder, WorksheetPart worksheetPart, int[] anchor, byte[] data, String mimetype) throws InvalidFormatException, Exception, OLEException {
		
		Worksheet ws = worksheetPart.getContents();
		
		BinaryPartAbstractImage imagePart;
		
		CTLegacyDrawing legacyWrap = ws.getLegacyDrawing();

		if (legacyWrap==null) {
			
			// Add a VML part
			VMLPart vmlPart = new VMLPart(); 
			worksheetPart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			String vmlRelId = vmlPart.getSourceRelationship().getId();
			
			// Add an image part 
			if (mimetype==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, data);
			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, data, mimetype);
			}
			
			// Add an anchor for the image to the new VML part
			builder.createVmlAnchor(vmlPart, imagePart.getSourceRelationship().getId(), anchor, null);
			
			// Add the image part to the worksheet as well
			worksheetPart.addTargetPart(imagePart);
			
			// Add reference in the worksheet
			legacyWrap = smlObjectFactory.createCTLegacyDrawing();
			legacyWrap.setId(vmlRelId);
			ws.setLegacyDrawing(legacyWrap);
			return;			
		}
		
		// the legacy drawing refers to the worksheet's relationship to its VML part
		String vmlRelId = legacyWrap.getId();
		
		RelationshipsPart rp = worksheetPart.getRelationshipsPart(false);
		VMLPart vmlPart =  (VMLPart)rp.getPart(vmlRelId);
		
		
		if (mimetype==null) {
			imagePart = BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, data);
		} else {
			imagePart = BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, data, mimetype);
		}
		
		// Add another anchor for the image to the existing VML part
		builder.appendVmlAnchor(vmlPart, imagePart.getSourceRelationship().getId(), anchor, null);
		
		// Add the image part to the worksheet as well
		worksheetPart.addTargetPart(imagePart);
		
		return;		
	}

	public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, byte[] bytes, String caption) throws OLEException {
		throw unsupported(embeddingType);
	}

	public void embedEditInPlace(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, byte[] bytes, byte[] imageBytes, String mime) throws OLEException {
		throw unsupported(embeddingType);
	}

	public void linkUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, String caption) throws OLEException {
		throw unsupported(embeddingType);
	}

	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, byte[] imageBytes) throws OLEException {
		throw unsupported(embeddingType);
	}

	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL, byte[] imageBytes, String mime) throws OLEException {
		throw unsupported(embeddingType);
	}

	private OLEException unsupported(EmbeddingType type) {
		return new OLEException(getClass().getSimpleName() + " does not handle " + type);
	}
}
