package com.seltario.merge.pptx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;

/**
 * Example: merges the .pptx files given after the output file, in order, into the output file.
 */
public class MergePresentations {

	public static void main(String[] args) throws Exception {
		List<SlideRange> ranges = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			ranges.add(new SlideRange((PresentationMLPackage) OpcPackage.load(new File(args[i]))));
		}
		new PresentationBuilder().mergeSlideRanges(ranges).save(new File(args[0]));
	}
}
