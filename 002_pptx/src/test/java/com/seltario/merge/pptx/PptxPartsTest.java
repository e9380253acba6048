package com.seltario.merge.pptx;

import static org.junit.Assert.*;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.junit.Test;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.SldMaster;

public class PptxPartsTest {

	@Test
	public void slideRangeGivesTheSlidesInOrder() throws Exception {
		SlideRange range = new SlideRange(Decks.deck("a1", "a2", "Ann"));
		assertEquals(2, range.getSlideParts().size());
		assertEquals("a1", Decks.text(range.getSlideParts().get(0)));
		assertEquals("a2", Decks.text(range.getSlideParts().get(1)));
		assertNull("no sections", range.getSection(range.getSlideParts().get(0)));
	}

	@Test
	public void commentsKeepTheirAuthorsInTheResult() throws Exception {
		PresentationMLPackage result = PresentationMLPackage.createPackage();
		CommentMerger merger = new CommentMerger(result);
		PresentationMLPackage ann = Decks.deck("a1", "a2", "Ann"), bob = Decks.deck("b1", "b2", "Bob"), ann2 = Decks.deck("c1", "c2", "Ann");
		for (PresentationMLPackage deck : new PresentationMLPackage[] { ann, bob, ann2 }) {
			merger.merge(new SlideRange(deck).getSlideParts().get(0), deck.getMainPresentationPart().getCommentAuthorsPart());
		}
		CommentAuthorsPart authors = result.getMainPresentationPart().getCommentAuthorsPart();
		assertEquals("one author a name", 2, authors.getJaxbElement().getCmAuthor().size());
		CTComment bobs = new SlideRange(bob).getSlideParts().get(0).getCommentsPart().getJaxbElement().getCm().get(0);
		CTComment anns = new SlideRange(ann2).getSlideParts().get(0).getCommentsPart().getJaxbElement().getCm().get(0);
		assertEquals("Bob", authorName(authors, bobs.getAuthorId()));
		assertEquals("Ann", authorName(authors, anns.getAuthorId()));
		assertNotEquals(bobs.getAuthorId(), anns.getAuthorId());

		// a slide without comments, or a source without authors, is left alone
		merger.merge(new SlideRange(bob).getSlideParts().get(1), bob.getMainPresentationPart().getCommentAuthorsPart());
		merger.merge(new SlideRange(bob).getSlideParts().get(0), null);
		assertEquals(2, authors.getJaxbElement().getCmAuthor().size());
	}

	private static String authorName(CommentAuthorsPart authors, long id) {
		return authors.getJaxbElement().getCmAuthor().stream().filter(a -> a.getId() == id).findFirst().get().getName();
	}

	@Test
	public void defaultContentTypesThatTheTargetLacksAreAdded() throws Exception {
		ContentTypeManager source = new ContentTypeManager(), target = new ContentTypeManager();
		source.addDefaultContentType("png", "image/png");
		source.addDefaultContentType("xml", "application/xml");
		target.addDefaultContentType("xml", "text/xml");
		ContentTypeMerger.merge(source, target);
		assertEquals("image/png", target.getDefaultContentType().get("png").getContentType());
		assertEquals("text/xml", target.getDefaultContentType().get("xml").getContentType());
	}

	@Test
	public void renamedPartsKeepTheirTargetsAndOverrides() throws Exception {
		PresentationMLPackage deck = Decks.deck("a1", "a2", "Ann");
		SlidePart slide = new SlideRange(deck).getSlideParts().get(0);
		new PartRenamer(deck, 3).renameSlideParts();
		PartName layout = new PartName("/ppt/slideLayouts/3slideLayout1.xml");
		assertSame(slide.getSlideLayoutPart(), deck.getParts().get(layout));
		assertEquals("../slideLayouts/3slideLayout1.xml", slide.getRelationshipsPart().getRel(layout).getTarget());
		assertNotNull(deck.getContentTypeManager().getOverrideContentType().get(layout.getURI()));
		assertNull(deck.getContentTypeManager().getOverrideContentType().get(new PartName("/ppt/slideLayouts/slideLayout1.xml").getURI()));
		PresentationMLPackage saved = Decks.reload(deck);
		assertEquals("about a1", new SlideRange(saved).getSlideParts().get(0).getCommentsPart().getJaxbElement().getCm().get(0).getText());
	}

	@Test
	public void unusedLayoutsAndMastersLeaveThePackage() throws Exception {
		PresentationMLPackage deck = Decks.reload(PresentationMLPackage.createPackage());
		PartName layout = new PartName("/ppt/slideLayouts/slideLayout1.xml"), master = new PartName("/ppt/slideMasters/slideMaster1.xml");
		SldMaster sldMaster = ((org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart) deck.getParts().get(master)).getJaxbElement();
		new UnusedLayoutRemover().removeUnusedLayouts(deck);
		assertNull(deck.getParts().get(layout));
		assertTrue(sldMaster.getSldLayoutIdLst().getSldLayoutId().isEmpty());
		assertNull(deck.getContentTypeManager().getOverrideContentType().get(layout.getURI()));

		new SlideMasterRemover().removeUnusedSlideMasters(deck);
		Presentation presentation = deck.getMainPresentationPart().getJaxbElement();
		assertTrue(presentation.getSldMasterIdLst().getSldMasterId().isEmpty());
		assertNull(deck.getContentTypeManager().getOverrideContentType().get(master.getURI()));
		assertNull("the master is not saved", Decks.reload(deck).getParts().get(master));
	}
}
