package com.seltario.merge.pptx;

import java.util.List;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.Pptx4jException;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;

/**
 * The slides of a presentation to be merged, in their order.
 */
public class SlideRange {

	private final PresentationMLPackage presentationMLPackage;

	public SlideRange(PresentationMLPackage presentationMLPackage) {
		this.presentationMLPackage = presentationMLPackage;
	}

	public PresentationMLPackage getPresentationMLPackage() {
		return presentationMLPackage;
	}

	public List<SlidePart> getSlideParts() throws InvalidFormatException {
		try {
			return presentationMLPackage.getMainPresentationPart().getSlideParts();
		} catch (Pptx4jException e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
	}

	/** The section that holds the slide, or null */
	public CTSection getSection(SlidePart slidePart) {
		return presentationMLPackage.getMainPresentationPart().getSection(slidePart);
	}
}
