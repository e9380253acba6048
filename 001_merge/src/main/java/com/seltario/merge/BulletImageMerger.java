package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Pict;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to copy bullet image data objects in CTShape elements.
 */
public class BulletImageMerger {

	protected static Logger logger;

	/**
	 * Finds CTShape elements in list of numbering pict bullets. For each,
	 * image data is looked up as a CTImageData object, and the referenced
	 * image part is found or copied for the result part. The bullets are then
	 * modified with the new relationship Ids.
	 * 
	 * @param source
	 *            The package being copied from.
	 * @param bullets
	 *            The list of numbering pict bullets that may contain bullet
	 *            images.
	 * @param target
	 *            The package being copied to.
	 * @param resultPart
	 *            The part the copied images are related to.
	 * @throws Docx4JException
	 *             Docx4J exception.
	 */
	protected static void copyBulletImages(WordprocessingMLPackage source,
			List<Numbering.NumPicBullet> bullets, WordprocessingMLPackage target, Part resultPart)
					throws Docx4JException {
		// for each numbering pict bullet
		Iterator<Numbering.NumPicBullet> bulletIt = bullets.iterator();
		while (bulletIt.hasNext()) {

			Numbering.NumPicBullet bullet = bulletIt.next();
			if (bullet.getPict() != null) {

				Pict pict = bullet.getPict();

				// for each element in pict
				Iterator<Object> pictIt = pict.getAnyAndAny().iterator();
				while (pictIt.hasNext()) {

					Object pictElem = XmlUtils.unwrap(pictIt.next());
					if (pictElem instanceof CTShape) {

						// find the CTImageData (if any)
						CTImageData imageData = findImageData((CTShape) pictElem);
						if (imageData != null) {

							String relId;
							if (imageData.getId() != null) {
								relId = imageData.getId();

								// get the relationship id and copy
								Part bulletPart = source.getMainDocumentPart()
										.getNumberingDefinitionsPart()
										.getRelationshipsPart().getPart(relId);

								Part newPart = ImagePartMerger.findOrCopyPart(
										(BinaryPartAbstractImage) bulletPart,
										target, resultPart);
								imageData.setId(newPart.getSourceRelationship()
										.getId());

								// only the first image of a pict is handled
								break;
							}
						} else {
							logger.debug(strings[3]);
						}
					}
				}
			}
		}
	}

	private static CTImageData findImageData(CTShape pictElem) {
		// the content of the CTShape is read reflectively
		List<Object> imageData = null;
		try {
			Method m = pictElem.getClass().getMethod(strings[5]);
			try {
				imageData = (List<Object>) m.invoke(pictElem);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (NoSuchMethodException e) {
			logger.warn(strings[1]);
			// fall back to the alternative getter name
			try {
				Method m = pictElem.getClass().getMethod(
						strings[8]);
				imageData = (List<Object>) m.invoke(pictElem);
			} catch (Exception e1) {
				logger.error(strings[0], e1);
			}
		}
		if (imageData == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[4]
						+ XmlUtils.marshaltoString(pictElem, true, true));
			}
			return null;
		}
		// find the imagedata element
		for (Object obj : imageData) {

			Object element = XmlUtils.unwrap(obj);

			if (element instanceof CTImageData) {
				logger.debug(strings[2]);
				return (CTImageData) element;
			} else {
				logger.debug(strings[7] + element.getClass().getName());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[6]
					+ XmlUtils.marshaltoString(pictElem, true, true));
		}
		return null;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[9];
		int count = 0;
		String[] encodedTexts = { "", "" };
		char[] firstLengths = { '%', '\f' };
		for (int t = 0; t < encodedTexts.length; t++) {
			String original = encodedTexts[t];
			if (original.isEmpty()) continue;
			int length = original.length();
			char delta = firstLengths[t];
			int i = 0;
			while (true) {
				char[] chars = original.substring(i, i + delta).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					switch (k % 7) {
						case 0:
							chars[k] ^= 'i';
							break;
						case 1:
							chars[k] ^= '\u0018';
							break;
						case 2:
							chars[k] ^= 't';
							break;
						case 3:
							chars[k] ^= '[';
							break;
						case 4:
							chars[k] ^= '0';
							break;
						case 5:
							chars[k] ^= 'u';
							break;
						default:
							chars[k] ^= '~';
							break;
					}
				}
				decoded[count++] = new String(chars).intern();
				// each following segment is preceded by its length
				i += delta;
				if (i >= length) {
					break;
				}
				delta = original.charAt(i);
				i++;
			}
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(BulletImageMerger.class);
	}
}
