/*
 * Removes slide masters that no slide layout uses from a PowerPoint package. It first gathers
 * every slide master part by part name, then strikes out each master that some layout points to,
 * so only unused masters remain in the map. For each of those, it drops the main presentation's
 * relationship to the master, the matching sldMasterId entry and the master's content type
 * override. Log texts come from a table built once when the class loads.
 */
package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Presentation.SldMasterIdLst;
import org.pptx4j.pml.Presentation.SldMasterIdLst.SldMasterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideMasterRemover {
	
   	public SlideMasterRemover() {};

	protected static Logger log = LoggerFactory.getLogger(SlideMasterRemover.class);
	
	/**
	 * Filled and emptied by removeUnusedSlideMasters; after a call it holds only the unused
	 * masters it found.
	 */
	private Map<PartName, SlideMasterPart> slideMastersByName = new HashMap<PartName, SlideMasterPart>();
	
	public void removeUnusedSlideMasters(PresentationMLPackage pmlp) {

		log.info(messages[0]);
		
		// First build up a list of the master slides
	   	for (Part p : pmlp.getParts().getParts().values() ) {
	   		if ( p instanceof SlideMasterPart ) {
	   			slideMastersByName.put(p.getPartName(), (SlideMasterPart)p); 
	   		}
	   	}
	   	
		// Now remove the master if it is being used
	   	for (Part p : pmlp.getParts().getParts().values() ) {
	   		if ( p instanceof SlideLayoutPart ) {
	   			SlideMasterPart smp = ((SlideLayoutPart)p).getSlideMasterPart();
	   			// A layout with no master keeps no master in use, so it is skipped.
	   			if (smp==null) {
	   				// Layout without a master
	   				log.warn(messages[1]);
	   				continue;
	   			}
	   			PartName sName = smp.getPartName();
	   			// Several layouts can share one master; remove returns null after the first of
	   			// them, so the log line appears once per master.
	   			smp = slideMastersByName.remove(sName);
	   			if (smp!=null) {
	   				log.info(messages[2] + sName);
	   			}
	   		} 
	   	}
	   	
	   	// The Unused sldMaster's
		ContentTypeManager ctm = pmlp.getContentTypeManager();
		
	   	MainPresentationPart pp = pmlp.getMainPresentationPart();

		Presentation pres = pp.getJaxbElement();
		
		SldMasterIdLst sldMasterIdLst = pres.getSldMasterIdLst();
		
		for (PartName name : slideMastersByName.keySet() ) {
    		// The relationship is found by the master's part name; if the main presentation part
    		// has none, nothing is changed for that master.
    		Relationship rel = pp.getRelationshipsPart().getRel( name );
    		if (rel==null) {
    			log.warn(name + messages[5]);
    		} else {
    			log.info(name + messages[3]);
    			pp.getRelationshipsPart().removeRelationship( rel );
    			// The sldMasterIdLst refers to masters by relationship id, so the id of the
    			// removed relationship selects the entry to drop.
    			removeSldMasterId(sldMasterIdLst, rel.getId());
    			
    			ctm.getOverrideContentType().remove( name.getURI());
    		}
		}
	}
	
	/**
	 * Scans the list in order and drops only the first entry whose r:id matches; with no match,
	 * the list is left as it was.
	 */
	private void removeSldMasterId(SldMasterIdLst sldMasterIdLst, String relId) {
		
		SldMasterId found = null;
		for (SldMasterId sldMasterId : sldMasterIdLst.getSldMasterId() ) {
			if (sldMasterId.getRid().equals(relId)) {
				found = sldMasterId;
				break;
			}
		}
		
		if (found==null) {
			log.info(relId + messages[4]);
		} else {
			sldMasterIdLst.getSldMasterId().remove(found);
			log.info(relId + messages[6]);
		}
	}


	private final static String[] messages;
	static {
		// Decodes the message table from two encoded blocks of length-prefixed chunks
		String[] msgs = new String[7];
		int idx = 0;
		String wrk = "";
		int len = wrk.length();
		int mask = 25;
		int start = -1;
		boolean secondBlock = false;
		while (true) {
			if (wrk.isEmpty()) break;
			start++;
			// Each chunk is XORed position by position with a key of seven values that repeats;
			// the character after a chunk gives the next chunk's length.
			char[] tmpChars = wrk.substring(start, start + mask).toCharArray();
			for (int j = 0; j < tmpChars.length; j++) {
				int x;
				switch (j % 7) {
				case 0:
					x = 10;
					break;
				case 1:
					x = 11;
					break;
				case 2:
					x = 119;
					break;
				case 3:
					x = 22;
					break;
				case 4:
					x = 6;
					break;
				case 5:
					x = 24;
					break;
				default:
					x = 23;
					break;
				}
				tmpChars[j] = (char) (tmpChars[j] ^ x);
			}
			msgs[idx++] = new String(tmpChars).intern();
			start = start + mask;
			if (start < len) {
				mask = wrk.charAt(start);
			} else if (!secondBlock) {
				// When the first block runs out, reading moves to the second block with a first
				// chunk length of 16.
				secondBlock = true;
				wrk = "";
				len = wrk.length();
				mask = 16;
				start = -1;
			} else {
				break;
			}
		}
		messages = msgs;
	}
}
