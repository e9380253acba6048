package com.seltario.merge;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * Makes a part added to a package known to it, so that the package saves it.
 */
public class PartRegistrar {

	static void register(OpcPackage pkg, Part part) {
		pkg.getParts().put(part);
		pkg.getContentTypeManager().addOverrideContentType(part.getPartName().getURI(), part.getContentType());
	}
}
