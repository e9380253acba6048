package com.seltario.ole.payload;

import java.io.ByteArrayOutputStream;

import com.seltario.ole.OLEException;

/**
 * Something that is written to an entry of an OLE compound file.
 */
public interface StreamSource {

	ByteArrayOutputStream toStream() throws OLEException;
}
