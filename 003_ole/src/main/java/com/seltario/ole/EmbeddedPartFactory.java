package com.seltario.ole;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;

/**
 * Makes the part for a file that is embedded as a package (docx, xlsx, pptx) rather than as an OLE storage.
 */
public class EmbeddedPartFactory {

	/** The top folder of the package that the part goes in */
	public enum PartFolder {
		xl
	}

	/** The package part holding the content, or null for a type that is not embedded as a package */
	public static BinaryPart createPart(PartFolder folder, EmbeddingType type, byte[] content) throws InvalidFormatException {
		String name, contentType;
		switch (type) {
		case DOCX:
			name = "Microsoft_Word_Document";
			contentType = "wordprocessingml.document";
			break;
		case XLSX:
			name = "Microsoft_Excel_Worksheet";
			contentType = "spreadsheetml.sheet";
			break;
		case PPTX:
			name = "Microsoft_PowerPoint_Presentation";
			contentType = "presentationml.presentation";
			break;
		default:
			return null;
		}
		EmbeddedPackagePart part = new EmbeddedPackagePart(new PartName("/" + folder + "/embeddings/" + name + "." + type.getCode()));
		part.setContentType(new ContentType("application/vnd.openxmlformats-officedocument." + contentType));
		part.setBinaryData(content);
		return part;
	}
}
