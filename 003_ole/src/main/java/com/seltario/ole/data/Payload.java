package com.seltario.ole.data;

import com.seltario.ole.OLEException;

public class Payload {
	public static boolean parsed=false;
	byte[] data;

	// Copies everything from offset i to the end of the given bytes.
	public Payload(byte[]bytes, int i) throws OLEException {
		data = new byte[bytes.length - i];
		System.arraycopy(bytes, i, data, 0, data.length);
	}	

	public byte[] getData() {
		return data;
	}
}
