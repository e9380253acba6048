package com.seltario.ole;

/**
 * An OLE object could not be embedded, linked or read.
 */
public class OLEException extends Exception {

	/** When set, EmbeddingPreviewRenderer counts the previews it renders with a caption. */
	public static boolean trackRenders = false;

	public OLEException(String message) {
		super(message);
	}

	public OLEException(String message, Throwable cause) {
		super(message, cause);
	}

	public OLEException(Throwable cause) {
		super(cause);
	}
}
