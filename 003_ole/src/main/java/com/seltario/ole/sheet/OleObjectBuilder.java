package com.seltario.ole.sheet;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Construct a javax.xml.bind.JAXBElement
 * representing an OLE Object, for insertion in MainDocumentPart.
 */
public class OleObjectBuilder {
    
	final static org.docx4j.vml.ObjectFactory factory = new org.docx4j.vml.ObjectFactory();	
	final static org.docx4j.vml.officedrawing.ObjectFactory officeFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
	
	final static Random random = new Random();
	
    /**
	 * 
	 * Create a javax.xml.bind.JAXBElement to insert in a 
	 * org.docx4j.wml.R, to display the supplied OLE Object.
	 * 
	 * @param softHyphens -
	 *            whether to add the shape type template
	 * @param type -
	 *            the type of embedding (ie the program to associate to)
	 * @param rOleId -
	 *            the id to associate with the relationship for the OLE object
	 * @param rImgId -
	 *            the id to associate with the relationship for the image
	 * @param forDisplay -
	 *            if true, the object is drawn as an icon
	 * @return the wrapped object element
	 * @throws OLEException 
	 */
	public static JAXBElement<CTObject> createObjectElement(
			final boolean softHyphens, final EmbeddingType type,
			final String rOleId, final String rImgId, final boolean forDisplay) throws OLEException {
		return createObjectElement(softHyphens, type,
				rOleId, rImgId, null, forDisplay);
	}	
	
	/**
	 * 
	 * Create a javax.xml.bind.JAXBElement to insert in a 
	 * org.docx4j.wml.R, to display the supplied OLE Object.
	 * 
	 * @param softHyphens -
	 *            whether to add the shape type template
	 * @param type -
	 *            the type of embedding (ie the program to associate to)
	 * @param rOleId -
	 *            the id to associate with the relationship for the OLE object
	 * @param rImgId -
	 *            the id to associate with the relationship for the image
	 * @param style -
	 *            the style attribute of the shape
	 * @param forDisplay -
	 *            if true, the object is drawn as an icon
	 * @return the wrapped object element
	 * @throws OLEException 
	 */
	public static JAXBElement<CTObject> createObjectElement(
			final boolean softHyphens, final EmbeddingType type,
			final String rOleId, final String rImgId, final String style,
			final boolean forDisplay) throws OLEException {
				
		return createObjectElement(softHyphens, type.getProgId(),
				rOleId, rImgId, style, forDisplay);
	}
	
	
	/**
	 * 
	 * Create a javax.xml.bind.JAXBElement to insert in a 
	 * org.docx4j.wml.R, to display the supplied OLE Object.
	 * 
	 * @param softHyphens -
	 *            whether to add the shape type template
	 * @param type -
	 *            the ProgID of the embedding
	 * @param rOleId -
	 *            the id to associate with the relationship for the OLE object
	 * @param rImgId -
	 *            the id to associate with the relationship for the image
	 * @param style -
	 *            the style attribute of the shape
	 * @param forDisplay -
	 *            if true, the object is drawn as an icon
	 * @return the wrapped object element
	 * @throws OLEException 
	 */
	private static JAXBElement<CTObject> createObjectElement(
			final boolean softHyphens, final String type,
			final String rOleId, final String rImgId, final String style,
			final boolean forDisplay) throws OLEException {

		org.docx4j.wml.ObjectFactory wmlFactory = new org.docx4j.wml.ObjectFactory();
		
		CTObject object = wmlFactory.createCTObject();
		
		JAXBElement<org.docx4j.wml.CTObject> wrappedObject = wmlFactory.createRObject(object);

		if (BuilderFlags.mode == 0 && softHyphens) {
			try {
				object.getAnyAndAny().add(createShapeTypeTemplate());
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}
		
		CTShape shape = createShape(style, rImgId);

		String shapeId = shape.getVmlId();

		JAXBElement<org.docx4j.vml.CTShape> wrappedShape 
					= factory.createShape(shape);		
		object.getAnyAndAny().add( wrappedShape);

		JAXBElement<org.docx4j.vml.officedrawing.CTOLEObject> wrappedOleObject 
					= officeFactory.createOLEObject(
				createOleObject(shapeId, type, rOleId, forDisplay));
		
		object.getAnyAndAny().add(wrappedOleObject);
		
		return wrappedObject;
	}
		
	


	
	private static CTOLEObject createOleObject(String shapeId, String type, final String rOleId,
			final boolean forDisplay) {
		
		CTOLEObject oo = officeFactory.createCTOLEObject();
		
		// the values for the ole:drawAspect attribute are 'content' and 'icon'
		
		if (BuilderFlags.mode == 0 && forDisplay) {
			oo.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			oo.setDrawAspect(STOLEDrawAspect.CONTENT);
		}
		
		int id = random.nextInt(Integer.MAX_VALUE);
		oo.setObjectID( "" + id);
		oo.setProgID(type);
		
		oo.setShapeID(shapeId);
		oo.setId(rOleId);
		oo.setType( STOLEType.EMBED );
		
		return oo;
		
	}
		
	
	private static JAXBElement<org.docx4j.vml.CTShapetype> createShapeTypeTemplate()
			throws JAXBException {
				
		String template = strings[0];
		
		return (JAXBElement<CTShapetype>)XmlUtils.unmarshalString(template);
	}
	
	private static CTShape createShape(final String style, final String rImgId) {
		
		CTShape shape = factory.createCTShape();
		
		// Set 'style' attribute.
		shape.setStyle(style);
		
		int shapeId = random.nextInt(Integer.MAX_VALUE);
		shape.setVmlId(strings[2] + shapeId);

		// Default shape settings
		shape.setHralign(STHrAlign.LEFT);
		shape.setInsetmode(STInsetMode.CUSTOM);
		shape.setConnectortype(STConnectorType.STRAIGHT);
		

		shape.setOle("");
			
		
		// <v:imagedata r:id="rId4" o:title=""/> 
        org.docx4j.vml.CTImageData imagedata = factory.createCTImageData();
        JAXBElement<org.docx4j.vml.CTImageData> wrappedImageData 
        	= factory.createImagedata(imagedata);
		shape.getPathOrFormulasOrHandles().add(wrappedImageData);
		imagedata.setTitle("");
		imagedata.setId( rImgId);
		
		shape.setType(strings[1]);
		
		return shape;
	}	

    // Decode the string table: length-prefixed, XOR-masked chunks
    private final static String[] strings;
    static {
    	String[] decoded = new String[3];
    	int count = 0;
    	String s = "";
    	int n = s.length();
    	int m = 766;
    	int l = -1;
    	while (true) {
    		if (s.isEmpty()) break;
    		l++;
    		char[] chars = s.substring(l, l + m).toCharArray();
    		int y = 0;
    		do {
    			int k = y % 7;
    			chars[y] = (char) (chars[y] ^ (k == 0 ? 7 : k == 1 ? 70 : k == 2 ? 20 : k == 3 ? 6 : k == 4 ? 107 : k == 5 ? 118 : 61));
    			y++;
    		} while (y < chars.length);
    		decoded[count++] = new String(chars).intern();
    		l += m;
    		if (l >= n) break;
    		m = s.charAt(l);
    	}
    	strings = decoded;
    }
    
}
