package com.seltario.merge;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * A run of block level content (the whole body by default) of a source document,
 * to be added to the document that DocumentBuilder builds.
 */
public class BlockRange {

	/**
	 * What to do with a numbering definition whose nsid the result already has.
	 */
	public enum NumberingHandler {
		/** Use the earlier definition if it is the same, else add this one as a new list. */
		USE_EARLIER_IFF_SAME,
		/** Always add this definition as a new list. */
		ADD_NEW_LIST,
		/** Always use the earlier definition. */
		USE_EARLIER
	}

	private final WordprocessingMLPackage pkg;
	private final List<Object> blocks;
	private final NumberingHandler numberingHandler;

	/** Position of this range in the build, from 1 */
	int index;

	public BlockRange(WordprocessingMLPackage pkg) {
		this(pkg, pkg.getMainDocumentPart().getContent(), NumberingHandler.USE_EARLIER_IFF_SAME);
	}

	public BlockRange(WordprocessingMLPackage pkg, List<Object> blocks, NumberingHandler numberingHandler) {
		this.pkg = pkg;
		this.blocks = blocks;
		this.numberingHandler = numberingHandler;
	}

	public List<Object> getBlocks() {
		return blocks;
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}
}
