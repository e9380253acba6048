package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartMerger {

	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);

	public static void renamePart(Part part, PartName totalName)  {
		part.setPartName(totalName);
	}
	
	/**
	 * If the package SourceDoc already has a part with addedPart's PartName,
	 * assign addedPart a new, unique PartName.
	 *  
	 * @param owningRelsPart  
	 * @param addedPart  
	 * @param SourceDoc  
	 * @return mapping of original partName to new (renamed) partName; empty if no rename was needed.
	 * @throws InvalidFormatException 
	 */
	protected static Map<PartName, PartName> remapParts(
			RelationshipsPart owningRelsPart, 
			Part addedPart, 
			WordprocessingMLPackage SourceDoc) throws InvalidFormatException {
		
		Map<PartName, PartName> result = new HashMap<PartName, PartName>();
		
		PartName partName = addedPart.getPartName();
		String totalName = partName.getName();
		
		log.debug("" + totalName);
		
		// No collision, nothing to rename
		if (SourceDoc.getParts().get(partName) == null) {
			return result;
		}
		
		log.debug("" + partName.toString());

		PartName newname;
		if (totalName.indexOf(".") > 0) {
			newname = PartMerger2.uniquePartName(
					totalName.substring(0, totalName.indexOf(".") - 1),
					"." + addedPart.getPartName().getExtension(),
					SourceDoc.getParts().getParts());
		} else {
			newname = PartMerger2.uniquePartName(
					totalName, "", SourceDoc.getParts().getParts());
		}
		
		result.put(partName, newname);
		renamePart(addedPart, newname);
		log.debug(totalName + "" + newname);

		return result;		
	}

	
	// Adds addedPart to the package as a target of SourceSubPart
	protected static Relationship addPart(WordprocessingMLPackage SourceDoc, 
			Part SourceSubPart,
			Part addedPart) throws InvalidFormatException {

		log.debug("" + addedPart.getPartName().getName());

		RelationshipsPart rPart = SourceSubPart.getRelationshipsPart();
    	Relationship r = SourceSubPart.addTargetPart(addedPart);
    	addedPart.setOwningRelationshipPart(rPart);
		addedPart.setPackage(SourceDoc);
		SourceDoc.getParts().getParts().put(addedPart.getPartName(), addedPart);
		PartRegistrar.register(SourceDoc, addedPart);
		log.debug("" + addedPart.getPartName().getName());
		
		return r;
	}
	
	// First PartName of the form prefix + suffix, then prefix + 2 + suffix, prefix + 3 + suffix, ...
	// that relsPart doesn't already hold
	static PartName uniquePartName(String prefix, String suffix, RelationshipsPart relsPart) throws InvalidFormatException {
		int i = 1;
		while (true) {
			PartName name;
			if (i > 1) {
				name = new PartName(prefix + i + suffix);
			} else {
				name = new PartName(prefix + suffix);
			}
			i++;
			if (PartLookup.getPart(relsPart, name) == null) {
				return name;
			}
		}
	}

}
