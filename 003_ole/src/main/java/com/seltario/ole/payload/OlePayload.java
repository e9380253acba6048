package com.seltario.ole.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;

import com.seltario.ole.OLEException;

/**
 * The native data of an embedded file, in the layout of an OLE package's native stream:
 * total size, flags, label, file name, flags, command, then the data with its size.
 */
public class OlePayload implements StreamSource {

	private final String label;
	private final String fileName;
	private final String command;
	private final byte[] data;

	public OlePayload(String label, String fileName, String command, byte[] data) {
		this.label = label;
		this.fileName = fileName;
		this.command = command;
		this.data = data;
	}

	public OlePayload(String label, String fileName, String command) {
		this(label, fileName, command, new byte[0]);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeShort(body, 2);
		writeString(body, label);
		writeString(body, fileName);
		writeShort(body, 0);
		writeShort(body, 3);
		byte[] commandBytes = bytes(command);
		writeInt(body, commandBytes.length + 1);
		writeString(body, command);
		writeInt(body, data.length);
		body.write(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, body.size());
		out.write(body.toByteArray(), 0, body.size());
		return out;
	}

	/** Reads the payload from the payload entry of the file system. */
	public static OlePayload fromFileSystem(POIFSFileSystem fs) throws OLEException, IOException {
		DocumentEntry entry = (DocumentEntry) fs.getRoot().getEntry(Extractor.entryName);
		byte[] bytes = new byte[entry.getSize()];
		try (DocumentInputStream in = fs.getRoot().createDocumentInputStream(entry)) {
			in.readFully(bytes);
		}
		int[] pos = { 4 + 2 };
		String label = readString(bytes, pos);
		String fileName = readString(bytes, pos);
		pos[0] += 2 + 2 + 4;
		String command = readString(bytes, pos);
		int size = LittleEndian.getInt(bytes, pos[0]);
		byte[] data = new byte[size];
		System.arraycopy(bytes, pos[0] + 4, data, 0, size);
		return new OlePayload(label, fileName, command, data);
	}

	private static byte[] bytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void writeString(ByteArrayOutputStream out, String s) {
		byte[] b = bytes(s);
		out.write(b, 0, b.length);
		out.write(0);
	}

	private static String readString(byte[] bytes, int[] pos) {
		int end = pos[0];
		while (bytes[end] != 0) {
			end++;
		}
		String s = new String(bytes, pos[0], end - pos[0], StandardCharsets.ISO_8859_1);
		pos[0] = end + 1;
		return s;
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		byte[] b = new byte[2];
		LittleEndian.putShort(b, 0, (short) v);
		out.write(b, 0, 2);
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		byte[] b = new byte[4];
		LittleEndian.putInt(b, 0, v);
		out.write(b, 0, 4);
	}
}
