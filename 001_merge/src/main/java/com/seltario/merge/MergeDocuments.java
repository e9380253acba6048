package com.seltario.merge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Example: merges the .docx files given after the output file, in order, into the output file.
 */
public class MergeDocuments {

	public static void main(String[] args) throws Exception {
		List<BlockRange> ranges = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			ranges.add(new BlockRange(WordprocessingMLPackage.load(new File(args[i]))));
		}
		new DocumentBuilder().build(ranges).save(new File(args[0]));
	}
}
