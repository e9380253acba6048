package com.seltario.merge.altchunk;

import static org.junit.Assert.*;

import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.junit.Test;

public class AltChunkTest {

	@Test
	public void findsAltChunksWithTheSectionThatHoldsEach() throws Exception {
		Body body = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:body xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:altChunk r:id=\"a1\"/><w:p><w:pPr><w:sectPr><w:pgMar w:left=\"100\"/></w:sectPr></w:pPr></w:p>"
				+ "<w:altChunk r:id=\"a2\"/><w:sectPr><w:pgMar w:left=\"200\"/></w:sectPr></w:body>"));

		AltChunkFinder finder = new AltChunkFinder();
		new TraversalUtil(body.getContent(), finder);
		assertEquals(2, finder.getChunks().size());
		assertEquals("a1", finder.getChunks().get(0).getChunk().getId());
		assertEquals("a2", finder.getChunks().get(1).getChunk().getId());

		// walked from the end: each chunk takes the section properties that follow it
		SectionAltChunkWalker walker = new SectionAltChunkWalker(body.getSectPr());
		new TraversalUtil(body.getContent(), walker);
		List<SectionAltChunkWalker.SectionAltChunk> sections = walker.getSections();
		assertEquals("a2", sections.get(0).getChunk().getId());
		assertEquals(200, sections.get(0).getSectPr().getPgMar().getLeft().intValue());
		assertEquals("a1", sections.get(1).getChunk().getId());
		assertEquals(100, sections.get(1).getSectPr().getPgMar().getLeft().intValue());
	}

	@Test
	public void aSectionWithoutMarginsGetsDefaultOnes() {
		SectionAltChunkWalker walker = new SectionAltChunkWalker(null);
		org.docx4j.wml.CTAltChunk chunk = new org.docx4j.wml.CTAltChunk();
		walker.apply(chunk);
		assertEquals(1440, walker.getSections().get(0).getSectPr().getPgMar().getLeft().intValue());
		assertEquals(720, walker.getSections().get(0).getSectPr().getPgMar().getHeader().intValue());
	}
}
