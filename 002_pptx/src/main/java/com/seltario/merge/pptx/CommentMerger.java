package com.seltario.merge.pptx;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;

/**
 * Keeps the authors of a merged slide's comments in the result's comment authors part.
 */
public class CommentMerger {

	private final PresentationMLPackage pmlPackage;

	public CommentMerger(PresentationMLPackage pmlPackage) {
		this.pmlPackage = pmlPackage;
	}

	/**
	 * Points each comment of the slide at an author of the result, added from sourceAuthors
	 * unless the result has one of the same name and initials.
	 */
	public void merge(SlidePart slide, CommentAuthorsPart sourceAuthors) throws Docx4JException {
		CommentsPart comments = slide.getCommentsPart();
		if (comments == null || sourceAuthors == null) {
			return;
		}
		MainPresentationPart main = pmlPackage.getMainPresentationPart();
		CommentAuthorsPart authors = main.getCommentAuthorsPart();
		if (authors == null) {
			authors = new CommentAuthorsPart();
			authors.setJaxbElement(new CTCommentAuthorList());
			main.addTargetPart(authors);
		}
		for (CTComment comment : comments.getJaxbElement().getCm()) {
			CTCommentAuthor source = find(sourceAuthors.getJaxbElement(), comment.getAuthorId(), null);
			if (source == null) {
				continue;
			}
			CTCommentAuthor author = find(authors.getJaxbElement(), -1, source);
			if (author == null) {
				author = new CTCommentAuthor();
				author.setName(source.getName());
				author.setInitials(source.getInitials());
				author.setClrIdx(source.getClrIdx());
				for (CTCommentAuthor a : authors.getJaxbElement().getCmAuthor()) {
					author.setId(Math.max(author.getId(), a.getId() + 1));
				}
				authors.getJaxbElement().getCmAuthor().add(author);
			}
			author.setLastIdx(Math.max(author.getLastIdx(), comment.getIdx()));
			comment.setAuthorId(author.getId());
		}
	}

	// The author of the given id, or else the one with the same name and initials as like
	private static CTCommentAuthor find(CTCommentAuthorList list, long id, CTCommentAuthor like) {
		for (CTCommentAuthor a : list.getCmAuthor()) {
			if (like == null ? a.getId() == id
					: a.getName().equals(like.getName()) && a.getInitials().equals(like.getInitials())) {
				return a;
			}
		}
		return null;
	}
}
