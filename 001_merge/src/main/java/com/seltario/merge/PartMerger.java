/*
 * Copies Word package parts between packages while keeping part names unique. collectRelatedParts
 * walks relationships depth first from a source part and returns a flat list in which each rels
 * part precedes the targets it owns, with the enclosing rels part listed again after each nested
 * walk. copyParts replays that list into a result package, attaching each rels copy to its
 * result-side source part and using it as owner for the parts after it. The static helpers rename
 * a colliding part and attach one part under a source part.
 */
package com.seltario.merge;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.Base;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartMerger {

	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);

	public static void renamePart(Part part, PartName newName)  {
		part.setPartName(newName);
	}
	
	/**
	 * If the package targetPackage already has a part with addedPart's PartName,
	 * assign addedPart a new, unique PartName.
	 *  
	 * @param owningRelsPart  
	 * @param addedPart  
	 * @param targetPackage  
	 * @return mapping of original partName to new (renamed) partName; empty if no rename was needed.
	 * @throws InvalidFormatException 
	 */
	protected static Map<PartName, PartName> remapParts(
			RelationshipsPart owningRelsPart, 
			Part addedPart, 
			WordprocessingMLPackage targetPackage) throws InvalidFormatException {
		
		// Holds at most one entry, the original name mapped to the name given to addedPart.
		Map<PartName, PartName> result = new HashMap<PartName, PartName>();
		
		PartName partName = addedPart.getPartName();
		String totalName = partName.getName();
		
		log.debug("" + totalName);
		
		// No collision, nothing to rename
		if (targetPackage.getParts().get(partName) == null) {
			return result;
		}
		
		log.debug("" + partName.toString());

		PartName newname;
		// A dot past the first character splits off the extension, which is kept after the
		// counter; otherwise the whole name is the prefix.
		if (totalName.indexOf(".") > 0) {
			newname = uniquePartName(
					totalName.substring(0, totalName.indexOf(".") - 1),
					"." + addedPart.getPartName().getExtension(),
					targetPackage.getParts().getParts());
		} else {
			// Example: /customXml/item already exists, so /customXml/item is tried and rejected,
			// then /customXml/item2 is returned if free.
			newname = uniquePartName(
					totalName, "", targetPackage.getParts().getParts());
		}
		
		result.put(partName, newname);
		renamePart(addedPart, newname);
		log.debug(totalName + "" + newname);

		return result;		
	}

	
	// Adds addedPart to the package as a target of sourcePart
	protected static Relationship addPart(WordprocessingMLPackage targetPackage, 
			Part sourcePart,
			Part addedPart) throws InvalidFormatException {

		log.debug("" + addedPart.getPartName().getName());

		RelationshipsPart rPart = sourcePart.getRelationshipsPart();
    	Relationship r = sourcePart.addTargetPart(addedPart);
    	addedPart.setOwningRelationshipPart(rPart);
		addedPart.setPackage(targetPackage);
		// Goes straight into the part map, replacing any part under this name, so a collision must
		// be resolved first, as remapParts does.
		targetPackage.getParts().getParts().put(addedPart.getPartName(), addedPart);
		PartRegistrar.register(targetPackage, addedPart);
		log.debug("" + addedPart.getPartName().getName());
		
		return r;
	}
	
	// First PartName of the form prefix + suffix, then prefix + 2 + suffix, prefix + 3 + suffix, ...
	// that relsPart doesn't already hold
	static PartName uniquePartName(String prefix, String suffix, RelationshipsPart relsPart) throws InvalidFormatException {
		int i = 1;
		while (true) {
			PartName name;
			// i is 1 only on the first pass, so with /word/header and .xml the tries run
			// /word/header.xml, /word/header2.xml, /word/header3.xml.
			if (i > 1) {
				name = new PartName(prefix + i + suffix);
			} else {
				name = new PartName(prefix + suffix);
			}
			i++;
			// Freeness is checked through PartLookup against relsPart alone, unlike the overload
			// below that checks a whole part map.
			if (PartLookup.getPart(relsPart, name) == null) {
				return name;
			}
		}
	}

	/**
	 * Rels parts being walked, innermost first; each walk pushes on entry and pops before it
	 * returns.
	 */
	private LinkedList<RelationshipsPart> relationshipsStack = new LinkedList<RelationshipsPart>();
	
	/**
	 * Set from each rels part met in copyParts and used as owner for the non-rels parts after it;
	 * kept between calls.
	 */
	private RelationshipsPart owningRelationshipsPart;  		
	/**
	 * Copies of rels parts keyed by source name, so a rels part listed more than once is copied a
	 * single time and the same copy reattached.
	 */
	private HashMap<PartName, RelationshipsPart> relationshipsByPartName = new HashMap<PartName, RelationshipsPart>();
	
	/**
	 * Filled once in the static block; entries are read by index for log and exception messages
	 * and for target-mode comparisons.
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[15];
		int count = 0;
		// each encoded block is a run of segments: the first one is 12 chars long,
		// every later one is preceded by a char holding its length
		for (String encoded : new String[] { "", "" }) {
			if (encoded.isEmpty()) continue;
			int segmentLength = '\f';
			int start = 0;
			while (true) {
				decoded[count++] = decode(encoded.substring(start, start + segmentLength));
				start += segmentLength;
				if (start >= encoded.length()) {
					break;
				}
				segmentLength = encoded.charAt(start);
				start++;
			}
		}
		STRINGS = decoded;
	}

	/**
	 * Each char is XORed with a mask chosen by its position modulo 7, and the result is interned
	 * so equal strings share one instance.
	 */
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 78;
				break;
			case 1:
				mask = 91;
				break;
			case 2:
				mask = 111;
				break;
			case 3:
				mask = 65;
				break;
			case 4:
				mask = 92;
				break;
			case 5:
				mask = 43;
				break;
			default:
				mask = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	/**
	 * Returns an empty list if sourcePart has no rels part; otherwise that rels part comes first,
	 * then each followed target with its subtree.
	 */
	public List<Part> collectRelatedParts(Part sourcePart) throws Docx4JException {
		
		List<Part> parts = new ArrayList<Part>();		
		
		RelationshipsPart relationshipsPart = sourcePart.getRelationshipsPart();
		
    	if (relationshipsPart==null) {
    		return parts;
    	}
    	
    	parts.add(relationshipsPart);
		
		relationshipsStack.push(relationshipsPart);  // for tracking which rels part we are looking in
		
		log.debug(STRINGS[7]);

		Relationships relationships = relationshipsPart.getJaxbElement();
	    for (Relationship r : relationships.getRelationship() ) {	    
	    	
	        // A relationship with no target mode is always followed; one with a mode is followed
	        // only when it differs from STRINGS[10], and gets no part otherwise.
	        if (r.getTargetMode()==null || !r.getTargetMode().equals(STRINGS[10])) {
	        	
	            Part part = relationshipsPart.getPart(r); 
	            parts.add(part);                
	            // Recursing here keeps each target's subtree right after the target, so copyParts
	            // attaches rels copies to parts it already copied.
	            collectParts(parts, part.getRelationshipsPart());            
	        }
	    }
		relationshipsStack.pop();
		
		return parts;
		
	}

    /**
     * Unlike collectRelatedParts, lists every direct target before recursing into any, then ends
     * by listing the enclosing rels part again.
     */
    private void collectParts(List<Part> parts, RelationshipsPart relationshipsPart) throws Docx4JException {

    	if (relationshipsPart==null) {
    		return;
    	}
    	
		parts.add(relationshipsPart);
		
    	relationshipsStack.push(relationshipsPart);  // because we need for tracking which rels part we are looking in
		
        Relationships relationships = relationshipsPart.getJaxbElement();
    	
        // First pass lists direct targets only, so in copyParts they are all owned by this rels
        // part before a nested rels part takes over as owner.
        for (Relationship r : relationships.getRelationship() ) {
        	if (r.getTargetMode()==null || !r.getTargetMode().equals(STRINGS[2])) {
        		
	            Part part = relationshipsPart.getPart(r);
	            parts.add(part); 
        		log.debug(STRINGS[11] + relationshipsPart.getPart(r).getPartName().getName() );
        		
        	} else {
        		log.debug(r.getTarget()+STRINGS[0]);
        	}
        }
        
        Relationships rels = relationshipsPart.getJaxbElement();
        Relationship rel = null;
        for (Iterator it = rels.getRelationship().iterator(); it.hasNext();) {
            rel = (Relationship) it.next();
            if (rel.getTargetMode() != null 
            		&& rel.getTargetMode().equals(STRINGS[2])) {
 
            	log.debug(rel.getTarget()+STRINGS[13]);
            } else {
	            // ok, it is Internal
            	log.debug(STRINGS[14]+rel.getTarget() );
            	
	            RelationshipsPart rp =  relationshipsPart.getPart(rel).getRelationshipsPart();
	            if ( rp !=null ) {
	            	// a part referenced in this part's .rels has 
	            	// its own .rels
	            	collectParts(parts, rp);
	            }
            }
        }            
        relationshipsStack.pop();
		// After the pop the head is the enclosing rels part; listing it again makes copyParts
		// switch the owner back to it for whatever follows.
		parts.add(relationshipsStack.peek()); // because we need for tracking which rels part we are looking in
		
    }
    
	/**
	 * partMap may be null; when given, it maps source names to renamed ones and gains an entry for
	 * every rename made here.
	 */
	public void copyParts(WordprocessingMLPackage resultPackage, List<Part> virtualParts, Map<PartName, PartName> partMap) throws Docx4JException, JAXBException {
		
		// and add all the parts to resultPackage
		// making sure they have the correct relationships
		if (virtualParts.isEmpty()) {
			return;
		}
		
		for (Part sourcePart : virtualParts ) {
			
			log.debug(STRINGS[4] + sourcePart.getPartName());
			
			// copy Part
			Part targetPart;

			RelationshipsPart relationshipsCopy;
			
			// A rels part is not stored as a part: its copy is hung on the result-side counterpart
			// of its source part, which must already be in resultPackage.
			if (sourcePart.getContentType().equals(STRINGS[1])  ) {
				
				relationshipsCopy = relationshipsByPartName.get(sourcePart.getPartName());
				
				if (relationshipsCopy==null) {
					relationshipsCopy = (RelationshipsPart)PartCopier.copyJaxbPart((RelationshipsPart)sourcePart);
					relationshipsByPartName.put(sourcePart.getPartName(), relationshipsCopy);
				}
				this.owningRelationshipsPart = relationshipsCopy;
				Base sourceP = ((RelationshipsPart)(sourcePart)).getSourceP();
									
				PartName targetPartName = sourceP.getPartName();
				// Example: if /word/header.xml was renamed to /word/header2.xml while being
				// copied, this lookup goes to header2 so its rels copy lands on the renamed part.
				if (partMap!=null && partMap.get(targetPartName)!=null ) {
					targetPartName = partMap.get(targetPartName);					
				}
				targetPart = resultPackage.getParts().get(targetPartName);
				
				targetPart.setRelationships(relationshipsCopy);
				relationshipsCopy.setSourceP(targetPart);
				continue;
				
			} else {
				
				// The first matching type picks the copier; a part of any other type is logged and
				// not copied.
				if (sourcePart instanceof JaxbXmlPart) {
					
					targetPart = PartCopier.copyJaxbPart((JaxbXmlPart)sourcePart);
					
				} else if (sourcePart instanceof JaxbDmlPart) {
					
					targetPart = PartCopier.copyDmlPart((JaxbDmlPart)sourcePart);
					
				} else if (sourcePart instanceof BinaryPart) {
					
					targetPart = PartCopier.copyBinaryPart((BinaryPart)sourcePart);										
										
				} else if (sourcePart instanceof CustomXmlDataStoragePart) {

					targetPart = PartCopier.copyCustomXmlPart((CustomXmlDataStoragePart)sourcePart);

				} else if (sourcePart instanceof CustomXmlDataStoragePropertiesPart) {
					
					targetPart = PartCopier.copyJaxbPart((JaxbXmlPart)sourcePart);
					
				} else if (sourcePart instanceof DefaultXmlPart
						|| sourcePart instanceof ActiveXControlXmlPart
						|| sourcePart instanceof VbaDataPart) {
					
					targetPart = PartCopier.copyXmlPart((XmlPart)sourcePart);
					
				} else {
					
					log.error(STRINGS[12] + sourcePart.getPartName().getName());
					continue;
				}
			}
			
			targetPart.setOwningRelationshipPart(this.owningRelationshipsPart);			
			// Looked up under the part's source name, before any rename below; if none is found
			// the rels XML is logged and the copy stops.
			Relationship targetRelationship = PartLookup.findRelationship(this.owningRelationshipsPart, sourcePart.getPartName() );
			if (targetRelationship==null) {		
				log.error(STRINGS[9] + sourcePart.getPartName() );							
				log.error(XmlUtils.marshaltoString(this.owningRelationshipsPart.getJaxbElement(), true, Context.jcRelationships) );			
				throw new Docx4JException(STRINGS[5] + sourcePart.getPartName() );							
			}				
			targetPart.setSourceRelationship(targetRelationship);	
			PartName targetPartName = targetPart.getPartName();
			
			Part existingPart = resultPackage.getParts().get(targetPartName);
			
			
			// Now make sure there aren't any duplicates
			
			if (existingPart!=null) {
				
				// A part with this name exists in the result package
				log.debug(STRINGS[3] + targetPartName
						+ STRINGS[8] );
				
				String baseName = targetPartName.getName();
				String targetPartNewName="";
				String extension = "";
				if (baseName.indexOf(".")>0) {
					int pos = baseName.indexOf(".");
					targetPartNewName = baseName.substring(0,pos-1);
					extension = "." + targetPart.getPartName().getExtension(); 
				} else {
					targetPartNewName = baseName;
				}
				
				PartName targetPartName2 = uniquePartName(
						targetPartNewName, extension,
						resultPackage.getParts().getParts());
				
				// Recording the rename lets a later rels part in the list find this part through
				// the lookup at the top of the loop.
				if (partMap!=null) partMap.put(targetPartName, targetPartName2);

				renamePart(targetPart, targetPartName2);
				targetPartName = targetPartName2;												
				
				// now fix the relationship target
				URI targetPartNameWithoutPreSlash = targetPartName.getURI();
				
				// The new target is made relative to the owning rels part's source URI, so the
				// already-copied relationship points at the new name.
				String targetRel = URIHelper.relativizeURI(targetPart.getOwningRelationshipPart().getSourceURI(),targetPartNameWithoutPreSlash).toString();

				// For package-level rels, whose source path is /, a leading slash is dropped so
				// the target stays relative.
				if (targetPart.getOwningRelationshipPart().getSourceURI().getPath().equals("/")) {					
					if (targetRel.startsWith("/")) {
						targetRel = targetRel.substring(1);
					}
				}
				targetRelationship.setTarget(targetRel);
						
			} 
			resultPackage.getParts().put(targetPart);
			 
			
			targetPart.setPackage(resultPackage);
			PartRegistrar.register(resultPackage, targetPart);                			
			
			log.debug(STRINGS[6] +targetPart.getPartName().getName() );
			
		}
 		
	}

    /**
     * Same numbering as the rels-part overload, checked against a plain part map; firstTime only
     * stops the bare name being rebuilt once numbers start.
     */
    static PartName uniquePartName(String namebase, String extension, HashMap<PartName, Part> relationships) throws
            InvalidFormatException {

        int i = 1;
        PartName partName = null;
        boolean firstTime = true;

        while (true) {
            if (i > 1) {
                partName = new PartName(namebase + i + extension);
                firstTime = false;

            }
            if (firstTime) {
                partName = new PartName(namebase + extension);
            }
            i += 1;
            if (relationships.get(partName) == null) {
                break;
            }
        }
        return partName;
    }
}
