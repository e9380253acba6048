package com.seltario.merge.pptx;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;
import org.pptx4j.pml.Shape;

/** Makes the presentations that the tests need. */
class Decks {

	static final String P = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";

	/** Two slides with the given texts; the first has a comment by the given author. */
	static PresentationMLPackage deck(String text1, String text2, String author) throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		MainPresentationPart main = pkg.getMainPresentationPart();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		SlidePart first = slide(pkg, layout, 1, text1);
		slide(pkg, layout, 2, text2);
		CommentAuthorsPart authors = new CommentAuthorsPart();
		authors.setJaxbElement((CTCommentAuthorList) XmlUtils.unwrap(XmlUtils.unmarshalString("<p:cmAuthorLst " + P + "><p:cmAuthor id=\"7\" name=\""
				+ author + "\" initials=\"" + author.charAt(0) + "\" lastIdx=\"1\" clrIdx=\"0\"/></p:cmAuthorLst>", Context.jcPML)));
		main.addTargetPart(authors);
		CommentsPart comments = new CommentsPart();
		comments.setJaxbElement((CTCommentList) XmlUtils.unwrap(XmlUtils.unmarshalString("<p:cmLst " + P + "><p:cm authorId=\"7\" idx=\"1\">"
				+ "<p:pos x=\"1\" y=\"1\"/><p:text>about " + text1 + "</p:text></p:cm></p:cmLst>", Context.jcPML)));
		first.addTargetPart(comments);
		return reload(pkg);
	}

	/** The package saved and loaded again, as a merge's sources are */
	static PresentationMLPackage reload(PresentationMLPackage pkg) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		pkg.save(out);
		return (PresentationMLPackage) org.docx4j.openpackaging.packages.OpcPackage.load(new java.io.ByteArrayInputStream(out.toByteArray()));
	}

	/** The text of a slide made by slide() */
	static String text(SlidePart slide) {
		return XmlUtils.marshaltoString(slide.getJaxbElement(), true, false, Context.jcPML).replaceAll("(?s).*<a:t>([^<]*)</a:t>.*", "$1");
	}

	static SlidePart slide(PresentationMLPackage pkg, SlideLayoutPart layout, int n, String text) throws Exception {
		SlidePart slide = PresentationMLPackage.createSlidePart(pkg.getMainPresentationPart(), layout,
				new PartName("/ppt/slides/slide" + n + ".xml"));
		slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(XmlUtils.unmarshalString(
				"<p:sp " + P + "><p:nvSpPr><p:cNvPr id=\"4\" name=\"Title\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr/>"
						+ "<p:txBody><a:bodyPr/><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp>", Context.jcPML, Shape.class));
		return slide;
	}
}
