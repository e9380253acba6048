package com.seltario.merge.pptx;

/**
 * A presentation merge failed.
 */
public class MergePptxException extends Exception {
}
