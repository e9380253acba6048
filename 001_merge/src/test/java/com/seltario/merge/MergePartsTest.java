package com.seltario.merge;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Body;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.junit.Test;

import com.seltario.merge.BlockRange.NumberingHandler;

public class MergePartsTest {

	@Test
	public void repeatedParagraphIdsGetFreshOnes() throws Exception {
		List<Object> paras = Arrays.asList(
				Docs.xml("<w:p " + Docs.W + " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" w14:paraId=\"1A\"/>"),
				Docs.xml("<w:p " + Docs.W + " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" w14:paraId=\"1A\"/>"),
				Docs.xml("<w:p " + Docs.W + " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" w14:paraId=\"2B\"/>"),
				Docs.xml("<w:p></w:p>"));
		ParaIdAssigner assigner = new ParaIdAssigner();
		assigner.assignParaIds(paras);
		String fresh = ((P) paras.get(1)).getParaId();
		assertEquals("1A", ((P) paras.get(0)).getParaId());
		assertNotEquals("1A", fresh);
		assertEquals("2B", ((P) paras.get(2)).getParaId());
		assertNull(((P) paras.get(3)).getParaId());
		assertEquals(fresh, assigner.getMappedId("1A"));
		assertEquals("2B", assigner.getMappedId("2B"));
	}

	@Test
	public void collectsHeaderAndFooterReferences() throws Exception {
		Body body = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:body " + Docs.W
				+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><w:p><w:pPr><w:sectPr>"
				+ "<w:headerReference w:type=\"default\" r:id=\"h1\"/><w:footerReference w:type=\"first\" r:id=\"f1\"/>"
				+ "</w:sectPr></w:pPr></w:p><w:p><w:r><w:t>text</w:t></w:r></w:p></w:body>"));
		HeaderFooterCollector collector = new HeaderFooterCollector();
		new TraversalUtil(body, collector);
		assertEquals("h1", collector.headerReferences.get(0).getId());
		assertEquals("f1", collector.footerReferences.get(0).getId());
		assertEquals(1, collector.headerReferences.size());
		assertEquals(1, collector.footerReferences.size());
	}

	@Test
	public void mergedNumberingRepointsParagraphsStylesAndLevels() throws Exception {
		NumberingMerger merger = new NumberingMerger();
		Numbering target = Docs.numbering("AAAAAAAA", "decimal");
		target.getAbstractNum().clear();
		target.getNum().clear();
		merger.setNumbering(target);
		merger.mergeNumbering(Docs.numbering("AAAAAAAA", "decimal"), null, null);

		Numbering source = Docs.numbering("BBBBBBBB", "bullet");
		source.getAbstractNum().get(0).getLvl().get(0).setPStyle(new org.docx4j.wml.Lvl.PStyle());
		source.getAbstractNum().get(0).getLvl().get(0).getPStyle().setVal("ListStyle");
		Map<BigInteger, BigInteger> numIds = merger.mergeNumbering(source, null, NumberingHandler.USE_EARLIER_IFF_SAME);
		assertEquals(Collections.singletonMap(BigInteger.ONE, BigInteger.valueOf(2)), numIds);
		assertEquals(2, target.getAbstractNum().size());

		NumberingMerger.NumIdRemapCallback remap = new NumberingMerger.NumIdRemapCallback();
		remap.idMap = numIds;
		P listed = Docs.para("item", 1);
		P noNumId = (P) Docs.xml("<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/></w:numPr></w:pPr></w:p>");
		new TraversalUtil(Arrays.asList(listed, noNumId), remap);
		assertEquals(2, listed.getPPr().getNumPr().getNumId().getVal().intValue());
		assertNull(noNumId.getPPr().getNumPr().getNumId());

		Styles styles = (Styles) XmlUtils.unmarshalString("<w:styles " + Docs.W + "><w:style w:styleId=\"ListStyle\"><w:pPr>"
				+ "<w:numPr><w:numId w:val=\"1\"/></w:numPr></w:pPr></w:style><w:style w:styleId=\"Plain\"/></w:styles>");
		merger.remapStyleNumIds(styles, numIds);
		assertEquals(2, styles.getStyle().get(0).getPPr().getNumPr().getNumId().getVal().intValue());

		merger.remapLvlPStyles(source, Collections.singletonMap("ListStyle", "ListStyle_2"));
		assertEquals("ListStyle_2", target.getAbstractNum().get(1).getLvl().get(0).getPStyle().getVal());
	}

	@Test
	public void imageIsCopiedUnderAFreeName() throws Exception {
		WordprocessingMLPackage source = Docs.document("one", false, "1");
		WordprocessingMLPackage target = Docs.document("two", false, "2");
		BinaryPartAbstractImage image = (BinaryPartAbstractImage) source.getParts().getParts().values().stream()
				.filter(p -> p instanceof BinaryPartAbstractImage).findFirst().get();
		assertNotNull("the target holds an image of the same name", target.getParts().get(image.getPartName()));

		Part copy = ImagePartMerger.findOrCopyPart(image, target, target.getMainDocumentPart());
		assertNotEquals(image.getPartName(), copy.getPartName());
		java.io.File out = java.io.File.createTempFile("copied", ".docx");
		target.save(out);
		WordprocessingMLPackage reloaded = WordprocessingMLPackage.load(out);
		Part saved = reloaded.getMainDocumentPart().getRelationshipsPart().getPart(copy.getSourceRelationship().getId());
		assertEquals(copy.getPartName(), saved.getPartName());
		assertArrayEquals(image.getBytes(), ((BinaryPartAbstractImage) saved).getBytes());
	}

	@Test
	public void lazyParagraphIsParsedOnce() {
		P p = LazyParagraph.getParagraph();
		assertNotNull(p);
		assertSame(p, LazyParagraph.getParagraph());
	}

	@Test
	public void tableParagraphInTheDefaultStyleGetsAResolvedStyle() throws Exception {
		Styles source = (Styles) XmlUtils.unmarshalString("<w:styles " + Docs.W + "><w:style w:type=\"paragraph\" w:default=\"1\""
				+ " w:styleId=\"Normal\"><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:rPr><w:sz w:val=\"28\"/></w:rPr></w:style>"
				+ "<w:style w:type=\"table\" w:styleId=\"Grid\"><w:rPr><w:sz w:val=\"18\"/></w:rPr></w:style></w:styles>");
		Styles result = (Styles) XmlUtils.unmarshalString("<w:styles " + Docs.W + "/>");
		Object table = Docs.xml("<w:tbl " + Docs.W + "><w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>");
		org.docx4j.wml.Tbl styled = (org.docx4j.wml.Tbl) XmlUtils.unwrap(Docs.xml("<w:tbl " + Docs.W + "><w:tblPr><w:tblStyle w:val=\"Grid\"/></w:tblPr>"
				+ "<w:tr><w:tc><w:p><w:r><w:t>grid</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		P outside = Docs.para("outside", null);
		StyleMerger.StyleConflictResolver resolver = new StyleMerger.StyleConflictResolver();
		resolver.indexStyles(source);
		resolver.setStyles(result);
		resolver.setCandidateStyles(new HashSet<Style>());
		resolver.defaultStyleId = "Normal";
		resolver.walkJAXBElements(Arrays.asList(table, outside, styled));

		assertEquals("Normal", outside.getPPr().getPStyle().getVal());
		P cell = (P) XmlUtils.unwrap(((org.docx4j.wml.Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) ((org.docx4j.wml.Tbl) XmlUtils.unwrap(table))
				.getContent().get(0)).getContent().get(0))).getContent().get(0));
		String resolved = cell.getPPr().getPStyle().getVal();
		assertNotEquals("Normal", resolved);
		assertEquals(resolved, result.getStyle().get(0).getStyleId());
		assertEquals("center", result.getStyle().get(0).getPPr().getJc().getVal().value());
		assertEquals("the justification is made direct", "center", cell.getPPr().getJc().getVal().value());
		assertEquals("the style's size is made direct", 28, ((R) cell.getContent().get(0)).getRPr().getSz().getVal().intValue());
		P gridCell = (P) XmlUtils.unwrap(((org.docx4j.wml.Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) styled.getContent().get(0)).getContent().get(0))).getContent().get(0));
		assertNull("the table style's size stays in force", ((R) gridCell.getContent().get(0)).getRPr().getSz());
	}
}
