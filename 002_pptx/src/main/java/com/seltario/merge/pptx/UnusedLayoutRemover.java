/*
 * Deletes slide layouts that no slide in a PresentationMLPackage references. removeUnusedLayouts
 * passes over the package's parts three times. It collects every layout by part name, then drops
 * each layout a slide points at. For every slide master, it strips the relationship, layout id
 * entry and content type override of each layout still listed. Last, it removes the remaining
 * layouts from the parts map. The MESSAGES used in logging are built once at class load by unpack
 * and decode.
 */
package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes slide layouts which no slide uses from the package.
 */
public class UnusedLayoutRemover {

	protected static Logger log = LoggerFactory.getLogger(UnusedLayoutRemover.class);	

	// Messages are stored encoded and decoded when the class is loaded
	private static final String[] MESSAGES;

	static {
		String[] messages = new String[8];
		// The second call writes after the entries the first call produced, starting at the
		// returned count.
		int count = unpack("", (char) 11, messages, 0);
		unpack("", (char) 16, messages, count);
		MESSAGES = messages;
	}

	/**
	 * Splits a packed string into length-prefixed chunks and decodes each one.
	 * The first chunk's length is given, each later chunk is preceded by its length.
	 */
	private static int unpack(String packed, int firstLength, String[] messages, int count) {
		if (packed.isEmpty()) return count;
		int pos = 0;
		int chunkLength = firstLength;
		while (true) {
			messages[count++] = decode(packed.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos >= packed.length()) {
				return count;
			}
			// The char after each chunk gives the next chunk's length and is skipped before that
			// chunk is read.
			chunkLength = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * XORs each char with a mask chosen by index modulo 7; cases 5 and 6 both use 35, so index 12
	 * (12 % 7 = 5) and index 13 both get 35.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 58;
					break;
				case 1:
					mask = 29;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 105;
					break;
				case 4:
					mask = 123;
					break;
				case 5:
					mask = 35;
					break;
				default:
					mask = 35;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * A layout counts as used only if a SlidePart in the package at call time points at it, so
	 * slides merged later do not protect their layouts.
	 */
	public void removeUnusedLayouts(PresentationMLPackage pmlp) {
		
		
		log.info(MESSAGES[4]);
		
		// Gather our layouts
		Map<PartName, SlideLayoutPart> unusedLayouts = new HashMap<PartName, SlideLayoutPart>();
		for (Part part : pmlp.getParts().getParts().values() ) {
			if (part instanceof SlideLayoutPart) {
				unusedLayouts.put(part.getPartName(), (SlideLayoutPart)part);
			}
		}
		
		// Drop every layout which a slide uses
		for (Part part : pmlp.getParts().getParts().values() ) {
			if (part instanceof SlidePart) {
				SlidePart  slide = (SlidePart)part;
				SlideLayoutPart layout = slide.getSlideLayoutPart();
				log.debug(part.getPartName() + MESSAGES[2] + layout.getPartName());
				// Removing a name not in the map does nothing, so a layout shared by many slides
				// is dropped once without error.
				unusedLayouts.remove(layout.getPartName());
			}
		}
		log.debug(MESSAGES[3] + unusedLayouts.size() );
		
		ContentTypeManager ctm = pmlp.getContentTypeManager(); 
		
		for (Part part : pmlp.getParts().getParts().values() ) {
			if (part instanceof SlideMasterPart) {
				SlideMasterPart master = (SlideMasterPart)part;
				// Fetched once per master and edited in place as each unused layout is unlinked.
				SlideLayoutIdList layoutIdList = master.getJaxbElement().getSldLayoutIdLst();				
				
				for (PartName name : unusedLayouts.keySet()) {
					
					log.debug(MESSAGES[1] +name.getName());
					
					// A master with no relationship to this layout name skips it; the layout is
					// still deleted from the parts at the end.
					Relationship rel = master.getRelationshipsPart().getRel(name);
					if (rel==null) {
						log.debug(name + MESSAGES[6]);
						continue;
					}
					// removeLayoutId runs after the relationship is removed but still works, since
					// it reads the id from the rel object it is given.
					log.debug(name + MESSAGES[7]);
					
					// so remove relationship
					master.getRelationshipsPart().removeRelationship(rel);
					
					// and from the sldLayoutIdLst
					removeLayoutId(layoutIdList, rel);							
					
					// Remove from content type manager 
					ctm.getOverrideContentType().remove(name.getURI());
					
				}
				
			}
		}			

		// OK, remove whatever layouts are still unused
		for (PartName name : unusedLayouts.keySet() ) {
			// Every name left in the map is removed, including layouts that no master linked.
			pmlp.getParts().getParts().remove(name);
		}
	}
	
	private void removeLayoutId(SlideLayoutIdList  layoutIdList, Relationship rel) {
		
		String rid = rel.getId();
		
		SlideLayoutIdList.SldLayoutId match = null;
		for (SlideLayoutIdList.SldLayoutId layoutId : layoutIdList.getSldLayoutId()) {
			// Only the first entry whose rid equals the relationship id is removed.
			if (layoutId.getRid().equals(rid)) {
				match = layoutId;
				break;
			}
		}
		// A missing entry is only logged; by then the master's relationship is already gone.
		if (match==null) {
			log.info(rid + MESSAGES[5]);
			return;
		}
		layoutIdList.getSldLayoutId().remove(match);
		log.info(rid + MESSAGES[0]);
		return;
		
	}
}
