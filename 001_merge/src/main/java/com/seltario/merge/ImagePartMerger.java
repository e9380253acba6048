/*
 * Returns a part, related to a given result part, whose content matches a source part, reusing an
 * existing related part when one matches and otherwise cloning the source and relating the clone.
 * The search walks resultPart's relationships, filtered by a type and target mode taken from a
 * decoded string table. The copy step hands off to PartCopier. The table and logger are filled in
 * the static initializer, which Java runs before the method can be called.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePartMerger {

	protected static Logger logger;

	/**
	 * Returns a part related to resultPart whose content equals p; if there is
	 * none, p is copied and the copy is added to resultPart.
	 */
	protected static Part findOrCopyPart(Part p, WordprocessingMLPackage target, Part resultPart)
			throws Docx4JException {
		// A missing relationships part is created first, so the loop below always has a
		// relationship list to scan.
		RelationshipsPart relationshipsPart = resultPart.getRelationshipsPart();
		if (relationshipsPart == null) {
			relationshipsPart = RelationshipsPart.createRelationshipsPartForPart(resultPart);
		}
		for (Relationship rel : relationshipsPart.getJaxbElement().getRelationship()) {

			// The type test uses equals, so it is case-sensitive, while the target mode test
			// lowercases first.
			if (rel.getType().equals(strings[2])) {

				// relationships with this target mode are skipped
				if (rel.getTargetMode() == null || !rel.getTargetMode().
						toLowerCase().equals(strings[3])) {
					// A relationship with no target mode at all passes the filter and is compared.
					Part relPart = relationshipsPart.getPart(rel);

					if (relPart.isContentEqual(p)) {
						// an equal part is already related; reuse it
						logger.info(strings[0] + rel.getTarget());
						return relPart;
					}
				}
			}
		}

		// If we get to here, we have to copy it
		Part clonedPart;
		// Only XML parts and binary image parts can be cloned; any other kind throws before
		// anything is related to resultPart.
		if (p instanceof DefaultXmlPart) {
			clonedPart = PartCopier.copyXmlPart((DefaultXmlPart) p);
		} else if (p instanceof BinaryPartAbstractImage) {
			clonedPart = PartCopier.copyBinaryPart((BinaryPartAbstractImage) p);
		} else {
			throw new Docx4JException(strings[1] + p.getClass().getName());
		}

		PartCopier copier = new PartCopier();
		// The clone is related to resultPart within target here, so callers can read the new
		// relationship from the returned part.
		copier.mapRelationship(clonedPart, target, resultPart);

		return clonedPart;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[4];
		int count = 0;
		String[] encodedTexts = { "", "" };
		char[] firstLengths = { '\u001d', 'I' };
		for (int t = 0; t < encodedTexts.length; t++) {
			String original = encodedTexts[t];
			if (original.isEmpty()) continue;
			int length = original.length();
			char delta = firstLengths[t];
			int i = 0;
			while (true) {
				// Each segment is XORed with a seven-character key picked by k % 7, restarting at
				// every segment.
				char[] chars = original.substring(i, i + delta).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					switch (k % 7) {
						case 0:
							chars[k] ^= '*';
							break;
						case 1:
							chars[k] ^= '{';
							break;
						case 2:
							chars[k] ^= 'E';
							break;
						case 3:
							chars[k] ^= 'T';
							break;
						case 4:
							chars[k] ^= '8';
							break;
						case 5:
							chars[k] ^= 'l';
							break;
						default:
							chars[k] ^= '9';
							break;
					}
				}
				decoded[count++] = new String(chars).intern();
				// each following segment is preceded by its length
				i += delta;
				if (i >= length) {
					break;
				}
				// The character after a segment is read as the next segment's length.
				delta = original.charAt(i);
				i++;
			}
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(ImagePartMerger.class);
	}

}
