package com.seltario.merge;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.junit.Test;

import com.seltario.merge.BlockRange.NumberingHandler;

public class DocumentBuilderTest {

	private static WordprocessingMLPackage buildAndReload(BlockRange... ranges) throws Exception {
		File out = File.createTempFile("merged", ".docx");
		new DocumentBuilder().build(new ArrayList<>(Arrays.asList(ranges))).save(out);
		return WordprocessingMLPackage.load(out);
	}

	private static String header(MainDocumentPart main, SectPr sectPr) throws Exception {
		HeaderPart header = (HeaderPart) main.getRelationshipsPart().getPart(sectPr.getEGHdrFtrReferences().get(0).getId());
		return TextUtils.getText(header.getJaxbElement());
	}

	@Test
	public void buildsOneDocumentFromRanges() throws Exception {
		MainDocumentPart main = buildAndReload(new BlockRange(Docs.document("one", false, "11111111")),
				new BlockRange(Docs.document("two", true, "22222222"))).getMainDocumentPart();
		List<Object> body = main.getContent();
		List<String> texts = new ArrayList<>();
		for (Object o : body) {
			texts.add(TextUtils.getText(o));
		}
		assertEquals(Arrays.asList("one title", "one item", "", "", "two title", "two item", ""), texts);

		// each range's images are in the result, under names of their own
		String first = XmlUtils.marshaltoString(body.get(2)), second = XmlUtils.marshaltoString(body.get(6));
		BinaryPartAbstractImage image1 = (BinaryPartAbstractImage) main.getRelationshipsPart().getPart(first.replaceAll("(?s).*r:embed=\"([^\"]+)\".*", "$1"));
		BinaryPartAbstractImage image2 = (BinaryPartAbstractImage) main.getRelationshipsPart().getPart(second.replaceAll("(?s).*r:embed=\"([^\"]+)\".*", "$1"));
		assertNotEquals(image1.getPartName(), image2.getPartName());
		assertArrayEquals(Docs.png("two".hashCode()), image2.getBytes());

		// each range's link keeps its target
		String link = XmlUtils.marshaltoString(body.get(4)).replaceAll("(?s).*r:id=\"([^\"]+)\".*", "$1");
		assertEquals("file:///two.txt", main.getRelationshipsPart().getRelationshipByID(link).getTarget());

		// the first range ends with its own section and header, the last one with the body's
		assertEquals("one header", header(main, ((P) body.get(3)).getPPr().getSectPr()));
		assertEquals("two header", header(main, main.getJaxbElement().getBody().getSectPr()));

		// a style of the same id that differs is added under a new id
		assertEquals("Normal", ((P) body.get(0)).getPPr().getPStyle().getVal());
		String renamed = ((P) body.get(4)).getPPr().getPStyle().getVal();
		assertEquals("Normal_2", renamed);
		assertNotNull(main.getStyleDefinitionsPart().getStyleById(renamed).getRPr().getB());
		assertNull(main.getStyleDefinitionsPart().getStyleById("Normal").getRPr());

		// each list keeps its own numbering definition
		assertEquals("22222222", nsidOf(main, (P) body.get(5)));
		assertEquals("11111111", nsidOf(main, (P) body.get(1)));
	}

	private static String nsidOf(MainDocumentPart main, P p) {
		Numbering numbering = main.getNumberingDefinitionsPart().getJaxbElement();
		BigInteger numId = p.getPPr().getNumPr().getNumId().getVal();
		for (Numbering.Num num : numbering.getNum()) {
			if (num.getNumId().equals(numId)) {
				for (Numbering.AbstractNum a : numbering.getAbstractNum()) {
					if (a.getAbstractNumId().equals(num.getAbstractNumId().getVal())) {
						return a.getNsid().getVal();
					}
				}
			}
		}
		return null;
	}

	@Test
	public void eachNumberingHandlerGivesItsNumbering() throws Exception {
		for (NumberingHandler handler : new NumberingHandler[] { NumberingHandler.USE_EARLIER, NumberingHandler.ADD_NEW_LIST }) {
			WordprocessingMLPackage second = Docs.document("two", false, "11111111");
			MainDocumentPart main = buildAndReload(new BlockRange(Docs.document("one", false, "11111111")),
					new BlockRange(second, second.getMainDocumentPart().getContent(), handler)).getMainDocumentPart();
			String nsid = nsidOf(main, (P) main.getContent().get(5));
			if (handler == NumberingHandler.USE_EARLIER) {
				assertEquals("the earlier list goes on", ((P) main.getContent().get(1)).getPPr().getNumPr().getNumId().getVal(),
						((P) main.getContent().get(5)).getPPr().getNumPr().getNumId().getVal());
			} else {
				assertNotEquals("a new list with a new nsid", "11111111", nsid);
				assertEquals(2, main.getNumberingDefinitionsPart().getJaxbElement().getAbstractNum().size());
			}
		}
	}
}
