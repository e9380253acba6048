package com.seltario.ole;

import com.seltario.ole.sheet.SlideShapeWriter;

import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(PresentationOleHelper.class);
	
	final static org.pptx4j.pml.ObjectFactory pmlObjectFactory = Context.getpmlObjectFactory();	
	final static ObjectFactory dmlObjectFactory = new ObjectFactory();	

	protected PresentationMLPackage presentationPackage;

	public PresentationOleHelper(PresentationMLPackage presentationPackage) {
		this.presentationPackage = presentationPackage;
	}

	protected CTTransform2D transform;
	protected String vmlRelId = null;
	protected String imageRelId = null;

	private static final String[] STRINGS;

	static {
		String[] table = new String[9];
		int count = unpack("", 15, table, 0);
		unpack("", '$', table, count);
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
			return 49;
		case 1:
			return 84;
		case 2:
			return 63;
		case 3:
			return 34;
		case 4:
			return 5;
		case 5:
			return 32;
		default:
			return 78;
		}
	}
	
	/**
	 * Get a 0-based index to the slide in the presentation
	 * which refers to the slidePart 
	 * 
	 * @throws OLEException
	 */
	protected int getSlideIndex(SlidePart slidePart ) throws OLEException {
		
		MainPresentationPart pp = presentationPackage.getMainPresentationPart();
		if (pp == null) {
			throw new OLEException(STRINGS[7]);
		}
		
		// Get relationship from presentation part to slide part
		String relId = slidePart.getSourceRelationships().get(0).getId();

		// Does it match the presentation part's relationship for that slide part?
		Relationship rel = pp.getRelationshipsPart().getRelationshipByID(relId);				
		if (pp.getRelationshipsPart().getPart(rel)!=slidePart) {
			throw new OLEException(
					STRINGS[0] + slidePart.getPartName().getName() 
					+ STRINGS[4] + relId);
		}
		
		int pos = -1;
		int slideIndex = -1;
		try {
			for (Presentation.SldIdLst.SldId refId :
				pp.getContents().getSldIdLst().getSldId() ) {
				pos++;
				if (refId.getRid().equals( relId )) {				
					slideIndex = pos;
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		if (slideIndex==-1) {
			throw new OLEException(
					STRINGS[8] + slidePart.getPartName().getName() 
					+ STRINGS[5] + relId);
		}
		
		return slideIndex;
		
	}
	
	/**
	 * Add the image to the slide's VML drawing part,
	 * creating that part if the slide has none.
	 * Finally, add the image part to the slide.
	 * @throws InvalidFormatException
	 * @throws Exception
	 * @throws OLEException
	 */
	protected void attachOleImage(SlideShapeWriter shapeWriter, SlidePart slidePart, CTTransform2D xfrm, byte[] data, String mimetype) throws InvalidFormatException, Exception, OLEException {
		
		RelationshipsPart rels = slidePart.getRelationshipsPart(true);
		
		Relationship vml = rels.getRelationshipByType(STRINGS[2]); 
		
		if (vml==null) {
			
			// Add a VML part
			VMLPart vmlPart = new VMLPart(new PartName(STRINGS[1]));
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// Add an image part
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, data, mimetype);
			vmlRelId = imagePart.getSourceRelationship().getId();
			
			// Add the image shape to the new VML part
			shapeWriter.createVmlShape( vmlPart, vmlRelId, xfrm);
			
			imageRelId = slidePart.addTargetPart(imagePart).getId();
			
		} else {
			
			RelationshipsPart vmlRelsPart = slidePart.getRelationshipsPart(false);
			
			VMLPart vmlPart = (VMLPart)vmlRelsPart.getPart(vml);
	
			// Add an image part 
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, data, mimetype);
			vmlRelId = imagePart.getSourceRelationship().getId();
			
			// Now just append using the existing VML part
			shapeWriter.appendVmlShape( vmlPart, vmlRelId, xfrm);
			
			imageRelId = slidePart.addTargetPart(imagePart).getId();
		}		
		
	}

	protected CTTransform2D attachOleImageSized(SlideShapeWriter shapeWriter, SlidePart slidePart, int wDxa, int hDxa, byte[] data) throws InvalidFormatException, Exception, OLEException {
		
		RelationshipsPart rels = slidePart.getRelationshipsPart(true);
		
		Relationship vml = rels.getRelationshipByType(STRINGS[6]); 
		
		if (vml==null) {
			
			// Add a VML part
			VMLPart vmlPart = new VMLPart(new PartName(STRINGS[3]));
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// Add an image part
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, data);
			vmlRelId = imagePart.getSourceRelationship().getId();
			
			// Add the image shape to the new VML part
			CTTransform2D xfrm = SlideShapeWriter.createTransform(imagePart, wDxa, hDxa);
			shapeWriter.createVmlShape( vmlPart, vmlRelId, xfrm);
			
			imageRelId = slidePart.addTargetPart(imagePart).getId();
			return xfrm;
			
		} else {
			RelationshipsPart vmlRelsPart = slidePart.getRelationshipsPart(false);
			
			VMLPart vmlPart = (VMLPart)vmlRelsPart.getPart(vml);
	
			// Add an image part 
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, data);
			vmlRelId = imagePart.getSourceRelationship().getId();
			
			// Now just append using the existing VML part
			CTTransform2D xfrm = SlideShapeWriter.createTransform(imagePart, wDxa, hDxa);
			shapeWriter.appendVmlShape( vmlPart, vmlRelId, xfrm);
			
			imageRelId = slidePart.addTargetPart(imagePart).getId();
			return xfrm;
		}		
				
	}
}
