package com.seltario.ole.icon;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the resources that embeddings are built from: preview images and OLE storage templates.
 */
public class OleDataEncoder {

	/** The resource of the given name, or null if there is none */
	public static InputStream openResource(String name) {
		return OleDataEncoder.class.getClassLoader().getResourceAsStream(name);
	}

	/** The bytes of the resource of the given name */
	public static byte[] encode(String name) throws IOException {
		try (InputStream in = openResource(name)) {
			if (in == null) {
				throw new IOException("No resource " + name);
			}
			return IOUtils.toByteArray(in);
		}
	}
}
