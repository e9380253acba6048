package com.seltario.merge.pptx;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;

/**
 * Published when a merge, or the addition of one slide range to it, has finished.
 */
public class MergePptxEventFinished extends EventFinished {

	public MergePptxEventFinished(JobIdentifier jobIdentifier) {
		super(jobIdentifier);
	}

	public MergePptxEventFinished(MergePptxStartEvent startEvent) {
		super(startEvent);
	}
}
