package com.seltario.merge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/** Makes the Word documents that the tests need. */
class Docs {

	static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	static Object xml(String xml) throws Exception {
		return XmlUtils.unmarshalString(xml.replace("<w:p>", "<w:p " + W + ">"));
	}

	/** A paragraph of text, in a list when numId is not null. */
	static P para(String text, Integer numId) throws Exception {
		String numPr = numId == null ? "" : "<w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"" + numId + "\"/></w:numPr></w:pPr>";
		return (P) xml("<w:p>" + numPr + "<w:r><w:t>" + text + "</w:t></w:r></w:p>");
	}

	static Numbering numbering(String nsid, String format) throws Exception {
		return (Numbering) XmlUtils.unmarshalString("<w:numbering " + W + "><w:abstractNum w:abstractNumId=\"0\"><w:nsid w:val=\""
				+ nsid + "\"/><w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"" + format
				+ "\"/><w:lvlText w:val=\"%1.\"/></w:lvl></w:abstractNum><w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>");
	}

	static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A document named by its text: a bold or plain Normal style, a numbered list, an image,
	 * a header, a bookmark and a link to a file.
	 */
	static WordprocessingMLPackage document(String name, boolean bold, String nsid) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = pkg.getMainDocumentPart();
		if (bold) {
			main.getStyleDefinitionsPart().getStyleById("Normal").setRPr(Context.getWmlObjectFactory().createRPr());
			main.getStyleDefinitionsPart().getStyleById("Normal").getRPr().setB(new org.docx4j.wml.BooleanDefaultTrue());
		}
		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		ndp.setJaxbElement(numbering(nsid, "decimal"));
		main.addTargetPart(ndp);
		org.docx4j.relationships.Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setId("rId100");
		link.setType(org.docx4j.openpackaging.parts.relationships.Namespaces.HYPERLINK);
		link.setTarget("file:///" + name + ".txt");
		link.setTargetMode("External");
		main.getRelationshipsPart().addRelationship(link);
		main.getContent().add(xml("<w:p " + W + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:bookmarkStart w:id=\"0\" w:name=\"mark_" + name + "\"/><w:hyperlink r:id=\"rId100\"><w:r><w:t>" + name
				+ " title</w:t></w:r></w:hyperlink><w:bookmarkEnd w:id=\"0\"/></w:p>"));
		main.getContent().add(para(name + " item", 1));
		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, png(name.hashCode()));
		Inline inline = image.createImageInline(null, name, 1, 2, false);
		Drawing drawing = new Drawing();
		drawing.getAnchorOrInline().add(inline);
		R run = new R();
		run.getContent().add(drawing);
		P imagePara = new P();
		imagePara.getContent().add(run);
		main.getContent().add(imagePara);
		HeaderPart header = new HeaderPart();
		header.setJaxbElement((org.docx4j.wml.Hdr) XmlUtils.unmarshalString("<w:hdr " + W + "><w:p><w:r><w:t>" + name
				+ " header</w:t></w:r></w:p></w:hdr>"));
		String headerId = main.addTargetPart(header).getId();
		pkg.getDocumentModel().getSections().get(0).getSectPr().getEGHdrFtrReferences().add((org.docx4j.wml.HeaderReference) xml(
				"<w:headerReference " + W + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" w:type=\"default\" r:id=\""
						+ headerId + "\"/>"));
		return pkg;
	}
}
