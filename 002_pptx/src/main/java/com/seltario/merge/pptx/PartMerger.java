/*
 * Moves a slide and every part reachable from it through relationships into one target
 * PresentationMLPackage. copySlide starts at the slide's relationships part. For each
 * relationship, copyRelationship resolves the part and points it at the target package. It adds
 * the part to the target's parts only when no part of that name is there yet, then hands it to
 * copyPart, which walks that part's own relationships the same way. The per-instance visitedParts
 * set means each part is walked once, so cycles end. A newly added notes master is also linked
 * from the main presentation part.
 */
package com.seltario.merge.pptx;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to merge a part into the target package.
 */
public class PartMerger {
	
	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);

	// Messages are stored encoded and decoded when the class is loaded
	private static final String[] MESSAGES;

	static {
		String[] messages = new String[10];
		// unpack fills slots from index count and returns the next free index, so the second call
		// appends after the entries the first call wrote.
		int count = unpack("", (char) 14, messages, 0);
		unpack("", (char) 20, messages, count);
		MESSAGES = messages;
	}

	// Use this to track which parts have been visited
	protected Set<Part> visitedParts = new HashSet<Part>();
	/**
	 * Target package that every reached part and relationships part is repointed at.
	 */
	private PresentationMLPackage pmlPackage;
	
	public PartMerger(PresentationMLPackage pmlp) {
		this.pmlPackage=pmlp; 
	}

	/**
	 * Splits a packed string into length-prefixed chunks and decodes each one.
	 * The first chunk's length is given, each later chunk is preceded by its length.
	 */
	private static int unpack(String packed, int firstLength, String[] messages, int count) {
		// An empty packed string adds nothing and returns count unchanged.
		if (packed.isEmpty()) return count;
		int pos = 0;
		int chunkLength = firstLength;
		while (true) {
			messages[count++] = decode(packed.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos >= packed.length()) {
				return count;
			}
			// The char right after a chunk is read as the next chunk's length and then skipped;
			// for example, with firstLength 3 and packed "abc" + (char) 2 + "de", the chunks are
			// "abc" then "de", and pos reaches 6, the length, and returns.
			chunkLength = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Each char is XORed with a mask picked by its index modulo 7, so the masks repeat every seven
	 * chars; index 8 gives 8 % 7 = 1 and mask 43.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 80;
					break;
				case 3:
					mask = 108;
					break;
				case 4:
					mask = 126;
					break;
				case 5:
					mask = 23;
					break;
				default:
					mask = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The slide part itself is not put into the target's parts here; only its related parts are
	 * copied, and its relationships part is repointed after the loop.
	 */
	protected void copySlide(SlidePart part) {
		
		log.info(MESSAGES[1] + part.getPartName() );
		
		RelationshipsPart rp = part.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(MESSAGES[4] + r.getTarget() );
			copyRelationship(rp, r);
		}
		
		rp.setPackage(pmlPackage);
	
	}
	
	private void copyRelationship(RelationshipsPart rp, Relationship r) {
		
		// A relationship whose target mode equals MESSAGES[3] is skipped before any part lookup,
		// so nothing behind it is copied.
		if (MESSAGES[3].equals(r.getTargetMode())) {
			return;
		}
		Part related = rp.getPart(r);
		Part existing;
				
		// A relationship that resolves to no part is only logged, with its XML and the whole
		// relationships part, and then skipped.
		if (related == null) {
			log.warn(MESSAGES[2] + rp.getPartName()
					+ MESSAGES[6] + XmlUtils.marshaltoString(r, Context.jcRelationships)  );
			log.warn(MESSAGES[7] + rp.getXML());
			
			return;
		} else {	
			related.setPackage(pmlPackage);
			related.setOwningRelationshipPart(null);
			// Look for a part of the same name already in the target package
			existing = pmlPackage.getParts().get( related.getPartName() );
		}
		
		// On a name clash the part already in the target stays in the map and the moved part is
		// not put there, yet it is still walked by copyPart below.
		if (existing==null) {
			log.info(MESSAGES[0] + r.getTarget());

			pmlPackage.getParts().put(related);
			if (related instanceof NotesMasterPart) {
				// Register the notes master with the main presentation part
				try {
					// addTargetPart creates the relationship whose id the list entry records; an
					// InvalidFormatException is logged and the merge goes on.
					Relationship notesMasterRel = pmlPackage.getMainPresentationPart().addTargetPart(related );
					CTNotesMasterIdList notesMasterIdList = pmlPackage.getMainPresentationPart().getJaxbElement().getNotesMasterIdLst();
					if (notesMasterIdList==null) {
						notesMasterIdList = new CTNotesMasterIdList();
						pmlPackage.getMainPresentationPart().getJaxbElement().setNotesMasterIdLst( notesMasterIdList);
					}
					CTNotesMasterIdListEntry masterId = new CTNotesMasterIdListEntry();
					masterId.setId(notesMasterRel.getId());
					notesMasterIdList.setNotesMasterId(masterId);
				} catch (InvalidFormatException e) {
					log.error(e.getMessage(),e);
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug(MESSAGES[5] + r.getTarget());
		}
		
		// Runs whether or not the part was newly added, so the relationships of a part with a
		// clashing name are still followed.
		copyPart(related);
		
	}
	
	/**
	 * Null parts and parts already in visitedParts return at once; marking before the walk makes a
	 * cycle back to this part stop.
	 */
	protected void copyPart(Part p)  {
		
		if (p==null) return;
		if (visitedParts.contains(p)) {
			return;
		}
		visitedParts.add(p);
		
		log.info(MESSAGES[8] + p.getPartName());
		
		RelationshipsPart rp = p.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(MESSAGES[9] + r.getTarget() );
			copyRelationship(rp, r);
			
		}
		
		// Repointed only after every relationship has been processed, as in copySlide.
		rp.setPackage(pmlPackage);

	}
	
}
