package com.seltario.merge.pptx;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

/**
 * Published when a merge, or the addition of one slide range to it, starts.
 */
public class MergePptxStartEvent extends StartEvent {

	public MergePptxStartEvent(JobIdentifier jobIdentifier) {
		super(jobIdentifier);
	}

	public MergePptxStartEvent(JobIdentifier jobIdentifier, SlideRange slideRange) {
		super(jobIdentifier, slideRange.getPresentationMLPackage());
	}
}
