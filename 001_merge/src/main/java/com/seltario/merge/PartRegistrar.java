package com.seltario.merge;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * Makes a part added to a package known to its content types, so that the package saves it.
 */
public class PartRegistrar {

	static void register(OpcPackage pkg, Part part) {
		pkg.getContentTypeManager().addOverrideContentType(part.getPartName().getURI(), part.getContentType());
	}
}
