/*
 * Makes standalone copies of docx4j package parts. Each static copy method picks a concrete class
 * for the copy from the source's runtime type, then copies the content: raw bytes, a JAXB object
 * tree or a DOM document. It then gives the copy the source's part name through
 * PartMerger.renamePart. The two instance methods hand off to PartMerger: mapRelationship stores a
 * part-name mapping in partMap, and addPart passes whatever partMap holds at that moment to
 * copyParts, so addPart sees the mapping only if mapRelationship ran first. Log and error messages
 * come from a string table decoded once when the class loads.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 *
 * Copy a part of arbitrary type;
 * according to the part type,
 * we create and populate a new instance
 * of corresponding type
 *
 */
public class PartCopier {
	
	/**
	 * Shared by every copy method; the methods are static, so this is the only logger.
	 */
	protected static Logger log = LoggerFactory.getLogger(PartCopier.class);

	/**
	 * Filled once in the static block below and read only by position; indices 0 through 14 are
	 * used in this class.
	 */
	private static final String[] STRINGS;

	static {
		// Fifteen slots, one per message index used below.
		String[] decoded = new String[15];
		int count = 0;
		// packed string tables: each entry is preceded by its length,
		// except the first entry of each table
		String[] packed = { "", "" };
		// The length of each table's first entry, stored as a char code; later entries carry their
		// own length char.
		char[] firstLengths = { '?', ':' };
		for (int segment = 0; segment < packed.length; segment++) {
			String source = packed[segment];
			// An empty table adds no entries and leaves count unchanged.
			if (source.isEmpty()) continue;
			int length = firstLengths[segment];
			// Starts at -1 so the first increment lands on 0; each later increment steps over the
			// length char just read.
			int index = -1;
			while (true) {
				index++;
				// For example, with length 3 and index 0, this decodes chars 0 to 2; index then
				// becomes 3, the position of the next entry's length char.
				decoded[count++] = decodeString(source.substring(index, index + length));
				index += length;
				// Stops once no length char follows the last entry; a table whose stored length
				// runs past its end would make substring throw.
				if (index >= source.length()) {
					break;
				}
				length = source.charAt(index);
			}
		}
		STRINGS = decoded;
	}

	/**
	 * XORs each char with a key picked from a fixed seven-value cycle by its position, so running
	 * the routine again on the result gives back the input.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example, position 8 gives 8 % 7 = 1, so that char is XORed with the second key.
			switch (i % 7) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 31;
					break;
				case 4:
					key = 126;
					break;
				case 5:
					key = 58;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Gathers the parts reachable from the given part through PartMerger.collectRelatedParts and
	 * copies them into the target with the current partMap; any failure is rethrown as
	 * InvalidFormatException carrying the cause.
	 */
	void addPart(Part part,
			WordprocessingMLPackage targetPackage)
					throws InvalidFormatException {

		try {
			PartMerger partMerger = new PartMerger();
			partMerger.copyParts(targetPackage,
					partMerger.collectRelatedParts(part),
					partMap);
		} catch (Exception e) {
			throw new InvalidFormatException(STRINGS[4], e);
		}
		
	}
	
	/**
	 * Written by mapRelationship and read by addPart; it stays null until mapRelationship runs on
	 * this instance.
	 */
	Map<PartName, PartName> partMap = null;
	/**
	 * Remaps the names of the parts related to the source part into the target, keeps that mapping
	 * in partMap, then adds the part and returns the relationship that PartMerger.addPart creates.
	 */
	Relationship mapRelationship(
			Part part, WordprocessingMLPackage targetPackage,
			Part sourcePart) throws InvalidFormatException {

		
		// Handle any related parts
		// Need a RelationshipsPartMapping:
		// (incl. PartName mappings, to handle existing/unavailable names)

		log.debug( STRINGS[14] + part.getPartName().getName() );
		// remap the parts related to the source part
		partMap = PartMerger.remapParts(
				sourcePart.getRelationshipsPart(), part, targetPackage);

		

		// AddPart
		return PartMerger.addPart(targetPackage, sourcePart, part);

	}

	

	/**
	 * Copy a part of type BinaryPart.
	 * 
	 * Copies part type particulars, content type, raw data
	 */
	protected static  BinaryPart copyBinaryPart(BinaryPart p) {

		
		log.debug(STRINGS[12] + p.getClass().getName());
		
		BinaryPart part = null;

		PartName oldPartName = p.getPartName();

		// The branches build a new instance of the source's concrete class; a known image, font or
		// metafile subclass gets its name-taking constructor and keeps its class's own content
		// type.
		try {

			if (p instanceof AlternativeFormatInputPart) {
				// Only this known subclass copies its content type from the source, because its
				// content type varies.
				part = new AlternativeFormatInputPart(oldPartName);
				part.setContentType( new ContentType(
						( (AlternativeFormatInputPart)p).getContentType() ) );
				
			} else if (p instanceof ImageEpsPart) {

				part = new ImageEpsPart(oldPartName);

			} else if (p instanceof ImageGifPart) {

				part = new ImageGifPart(oldPartName);

			} else if (p instanceof ImageJpegPart) {

				part = new ImageJpegPart(oldPartName);

			} else if (p instanceof ImagePngPart) {

				part = new ImagePngPart(oldPartName);

			} else if (p instanceof ImageTiffPart) {

				part = new ImageTiffPart(oldPartName);

			} else if (p instanceof ObfuscatedFontPart) {

				part = new ObfuscatedFontPart(oldPartName);

			} else if (p instanceof MetafileEmfPart) {

				part = new MetafileEmfPart(oldPartName);

			} else if (p instanceof MetafileWmfPart) {

				part = new MetafileWmfPart(oldPartName);

			} else if (p instanceof ImageBmpPart) {

				part = new ImageBmpPart(oldPartName);

			} else if ( p.getClass().getName().equals( STRINGS[13] ) ) {

				// An exact class-name match, not instanceof, so subclasses fall through; this
				// branch copies the content type and relationship type onto a plain BinaryPart.
				part = new BinaryPart(oldPartName);
				part.setContentType( new ContentType( p.getContentType())  );
				part.setRelationshipType(p.getRelationshipType() );

			} else {

				Class<?> clazz = p.getClass();
				// Any other subclass is built through its no-argument constructor; its name is set
				// later by renamePart.
				part = (BinaryPart) clazz.newInstance();
				part.setContentType( new ContentType( p.getContentType())  );
				part.setRelationshipType(p.getRelationshipType() );

			}

		} catch (Exception e) {

			// On any failure above, the copy falls back to a plain BinaryPart with the same name,
			// content type and relationship type; only if that also fails does an unchecked
			// exception escape.
			log.error(
					STRINGS[5]
							+ p.getClass().getName());
			log.warn(e.getMessage());
			
			log.info(STRINGS[9]);
			try {
				
				part = new BinaryPart(oldPartName);
				part.setContentType( new ContentType( p.getContentType())  );
				part.setRelationshipType(p.getRelationshipType() );
				
				log.info(STRINGS[2]);
				
			} catch (InvalidFormatException e1) {
				throw new RuntimeException(e1);
			}
		}

		ByteBuffer sourceData = p.getBuffer();

		// The array is sized to the buffer's limit and filled by a relative get, which moves the
		// source buffer's position forward.
		byte[] bcopy = new byte[sourceData.limit()];
		sourceData.get(bcopy);
		part.setBinaryData(bcopy);

		
		log.debug(STRINGS[3] + part.getClass().getName());

		try {
			// The copy gets its own PartName object built from the same name string; a rename
			// failure is only printed, and the part is still returned.
			PartMerger.renamePart(part, new PartName(p.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return part;

	}

	/**
	 * Copy a part of type JaxbXmlPart.
	 * 
	 * Copies part type particulars, like jaxbElement and jaxbContext
	 */
	protected static  JaxbXmlPart copyJaxbPart(JaxbXmlPart p) {

		log.debug(STRINGS[12] + p.getClass().getName());

		JaxbXmlPart part = null;

		PartName oldPartName = p.getPartName();
		
		try {

			// Each of the four parts of this kind gets its name-taking constructor.
			if (p instanceof ComponentsPart) {

				part = new ComponentsPart(oldPartName);

			} else if (p instanceof ConditionsPart) {

				part = new ConditionsPart(oldPartName);

			} else if (p instanceof QuestionsPart) {

				part = new QuestionsPart(oldPartName);

			} else if (p instanceof XPathsPart) {

				part = new XPathsPart(oldPartName);

			}else if (p.getClass().getName().equals(STRINGS[0])) {
				// An exact class-name match loads a class by name and calls its constructor that
				// takes the PartName's runtime class.
				part = (JaxbXmlPart) Class.forName(STRINGS[6])
						.getConstructor(p.getPartName().getClass()).newInstance(oldPartName);
			} else if (p instanceof DocPropsCoverPagePart) {

				part = new DocPropsCoverPagePart(oldPartName);
				
			} else if (p instanceof RelationshipsPart) {

				// A relationships part is built through its no-argument constructor, and its
				// relationship type is not copied.
				part = (JaxbXmlPart) p.getClass().newInstance();

			} else {
				
				part = (JaxbXmlPart) p.getClass().newInstance();				
				part.setRelationshipType(p.getRelationshipType() );

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// These three types are deep-copied with fixed docx4j contexts; for ThemePart the copy is
		// also given that context so later marshalling uses it.
		if (p instanceof RelationshipsPart) {
			part.setJaxbElement(XmlUtils.deepCopy(p.getJaxbElement(),
					Context.jcRelationships));

		} else if (p instanceof CustomXmlDataStoragePropertiesPart) {
			part.setJaxbElement(XmlUtils.deepCopy(p.getJaxbElement(),
					Context.jcCustomXmlProperties));

		} else if (p instanceof ThemePart) {

			part.setJAXBContext(Context.jcThemePart);
			part.setJaxbElement(XmlUtils.deepCopy(p.getJaxbElement(),
					Context.jcThemePart));

		} else {
			// Every other type gets its context through reflection in copyJaxbContent.
			copyJaxbContent(p, part);
		}

			
			log.debug(STRINGS[3] + part.getClass().getName());

			try {
				PartMerger.renamePart(part, new PartName(p.getPartName().getName()) );
			} catch (InvalidFormatException e) {
				// A rename failure is logged with its stack trace and not rethrown.
				log.error(e.getMessage(), e);
			}
			
			return part;

	}
	
	/**
	 * Deep-copies the JAXB tree using the context returned by a public method found by name, or
	 * the default context if no such method exists, then copies the Markup Compatibility choice
	 * namespaces.
	 */
	private static void copyJaxbContent(JaxbXmlPart p, JaxbXmlPart part) {
		String mcChoice = null;

			Method mJaxbContext = null;

			// the last matching method wins
			Method[] methods = p.getClass().getMethods();
			// The whole method list is scanned and the last match is kept; getMethods returns
			// methods in no set order, so among overloads the choice is not fixed.
			for ( int i=0; i<methods.length; i++ )
			if ( methods[i].getName().equals( STRINGS[11] ) ) {
				mJaxbContext = methods[i];
			}

			if ( mJaxbContext==null ) {
				// API not available
					part.setJaxbElement(XmlUtils.deepCopy(p.getJaxbElement()) );
			} else
			try {
				// Invoked with no arguments; an exception here, including one from a match that
				// needs arguments, is wrapped as unchecked.
				JAXBContext jc = (JAXBContext)mJaxbContext.invoke(p );
				part.setJaxbElement(XmlUtils.deepCopy(p.getJaxbElement(), jc) );
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// The namespaces are stored as a space-separated list; for "a b" the copy gets a and
			// then b, and an empty list adds nothing.
			if (p.getMcChoiceNamespaces().length() > 0) {

				mcChoice = p.getMcChoiceNamespaces();

				StringTokenizer st = new StringTokenizer(mcChoice, " ");

				while (st.hasMoreTokens()) {
					part.addMcChoiceNamespace(st.nextToken());
				}

			}
			

	}
	
	
	/**
	 * Copy a part of type JaxbDmlPart.
	 * 
	 * Copies part type particulars, like jaxbElement and jaxbContext
	 */
	protected static JaxbDmlPart copyDmlPart(JaxbDmlPart p) {

			log.debug(STRINGS[10] + p.getClass().getName());

		JaxbDmlPart part = null;

		PartName oldPartName = p.getPartName();

		// Try to set the correct class first
		try {

			// A Chart uses its name-taking constructor and does not copy the relationship type;
			// other DrawingML parts are built reflectively and do copy it.
			if (p instanceof Chart) {

				part = new Chart(oldPartName);

			} else {

				// new a JaxbDmlPart
				part = (JaxbDmlPart) p.getClass().newInstance();
				part.setRelationshipType(p.getRelationshipType() ); 

			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Copy Jaxb-related fields
		copyJaxbContent(p, part);
		
		// The Chart and reflective branches both reach this point once the JAXB content has been
		// copied.
		log.debug(STRINGS[8] + part.getClass().getName());

	try {
		PartMerger.renamePart(part, new PartName(p.getPartName().getName()) );
	} catch (InvalidFormatException e) {
		e.printStackTrace();
	}
	
return part;
		
	}
	

	protected static  XmlPart copyXmlPart(XmlPart p) throws InvalidFormatException {

		log.debug(STRINGS[12] + p.getClass().getName());

		XmlPart part = null;

		PartName oldPartName = p.getPartName();

		// Try to set the correct part
		try {

			// A DefaultXmlPart keeps the source's content type; other XML parts take the one their
			// class supplies.
			if (p instanceof DefaultXmlPart) {

				part = new DefaultXmlPart(oldPartName);
				part.setContentType( new ContentType( p.getContentType()));
				
			} else {

				// new a XmlPart of the same class
				part = (XmlPart) p.getClass().newInstance();

			}

			// Copied in both branches; a failure while creating the part surfaces as
			// InvalidFormatException.
			part.setRelationshipType(p.getRelationshipType() );
		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}

		// Copy DOM-related fields
		
    	Document newDoc;
    	try {
    		// cloneNode(true) copies the whole tree, so later edits to the copy leave the source
    		// document unchanged.
    		newDoc = (Document) p.getDocument().cloneNode(true);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(STRINGS[1], e);
		}
    	part.setDocument(newDoc);

		try {
			PartMerger.renamePart(part, new PartName(p.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return part;
	}
	
	/**
	 * Copy a part of type CustomXmlDataStoragePart.
	 * 
	 */
	protected static  CustomXmlDataStoragePart copyCustomXmlPart(CustomXmlDataStoragePart p) 
			throws InvalidFormatException {

		log.debug(STRINGS[12] + p.getClass().getName());

		CustomXmlDataStoragePart part = null;

		PartName oldPartName = p.getPartName();

			// Always a plain CustomXmlDataStoragePart, whatever the source's runtime class.
			part = new CustomXmlDataStoragePart(oldPartName);

				// Copy Data
				CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
				// The data is wrapped in a new storage object holding a deep clone of the source
				// document, not the source's own storage.
				Document newDoc;
		    	try {
		    		newDoc = (Document) p.getData().getDocument().cloneNode(true);
		    		data.setDocument(newDoc);
				} catch (Docx4JException e) {
					throw new InvalidFormatException(STRINGS[7], e);
				}
		    	part.setData(data);

		try {
			// As in the other copy methods, a rename failure is printed and the part is still
			// returned.
			PartMerger.renamePart(part, new PartName(p.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		
		return part;
		

	}


}
