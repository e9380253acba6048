package com.seltario.merge.pptx;

import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;

/**
 * Merges the [Content_Types].xml entries of one package into another's.
 */
public class ContentTypeMerger {

	/** Adds the source's default (per extension) content types that the target lacks. */
	public static void merge(ContentTypeManager source, ContentTypeManager target) {
		for (Map.Entry<String, CTDefault> entry : source.getDefaultContentType().entrySet()) {
			if (!target.getDefaultContentType().containsKey(entry.getKey())) {
				target.addDefaultContentType(entry.getKey(), entry.getValue().getContentType());
			}
		}
	}
}
