package com.seltario.merge;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * Finds the relationship, and the part, that a relationships part holds for a part name.
 */
public class PartLookup {

	static Relationship findRelationship(RelationshipsPart relsPart, PartName name) {
		return relsPart.getRel(name);
	}

	static Part getPart(RelationshipsPart relsPart, PartName name) {
		Relationship r = findRelationship(relsPart, name);
		return r == null ? null : relsPart.getPart(r);
	}
}
