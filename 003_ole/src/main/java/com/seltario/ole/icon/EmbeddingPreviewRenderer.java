/*
 * Builds small PNG thumbnail previews for embedded documents. Each preview is an icon loaded from
 * a bundled resource chosen by embedding type, optionally with a centered text label under it.
 * renderEmbedding opens the icon through openPreviewStream, which also sets mimeType. It then
 * either returns the icon bytes unchanged or passes the decoded image to renderTextImage, which
 * sets imageWidth from the label length. Width and MIME type are instance fields written by each
 * render, so the getters report the most recent call and are only meaningful after one. A static
 * initializer fills the string table that supplies resource names, MIME types and the error
 * message prefix.
 */
package com.seltario.ole.icon;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class EmbeddingPreviewRenderer {

	/**
	 * Fixed height shared by every thumbnail, including the bare icon, and paired with the width
	 * in getSizeLabel.
	 */
	private final int imageHeight = 44;

	/**
	 * Set by renderTextImage from the label length, or to 44 when the raw icon is returned; zero
	 * before the first render.
	 */
	private int imageWidth;

	/**
	 * Written by openPreviewStream each time a resource is chosen; null until a render has run.
	 */
	private String mimeType;

	/**
	 * Holds 33 slots, filled once by the static initializer and indexed directly by the methods
	 * below.
	 */
	private static final String[] decodedStrings;

	/**
   * <p>
   * Returns the height of rendered thumbnail.
   * </p>
   */

	public int getImageHeight()
	{
		return imageHeight;
	}

	/**
   * <p>
   * Returns the width of the rendered thumbnail.
   * </p>
   */

	public int getImageWidth()
	{
		return imageWidth;
	}

	/**
   * <p>
   * Returns the MIME type of the rendered thumbnail.
   * </p>
   */

	public String getMimeType()
	{
		return mimeType;
	}

	/**
   * <p>
   * Returns size label of the rendered thumbnail.
   * </p>
   */

	public String getSizeLabel()
	{
		// Reads the current width, so the label changes after each render.
		return LengthFormatter.format(imageWidth, imageHeight, 96.0);
	}

	/**
   * Renders preview image with text
   */

	public byte[] renderStream(InputStream in, String text)
			throws IOException {
		// The caller keeps ownership of the stream: it is not closed here, and mimeType is not
		// updated on this path.
		Image texture = ImageIO.read(in);

		return renderTextImage(texture, text);
	}

	/**
	 * Shared by all instances and incremented only for text-labelled renders while
	 * OLEException.trackRenders is set.
	 */
	public static int renderCount;

	/**
   * Renders preview for given embedding
   */

	public byte[] renderEmbedding(EmbeddingType type, String text)
			throws IOException {

		InputStream in = null;
		byte[] preview;
		try
		{
			in = openPreviewStream(type);

			// A null stream from the resource lookup becomes an IOException whose message is table
			// slot 9 followed by the enum constant's name; type must be non-null throughout.
			if (in == null)
			{
				throw new IOException(decodedStrings[9] + type.name());
			}

			// A null or empty label returns the stored icon bytes as they are, fixes the width at
			// 44, and skips renderCount because of the early return.
			if (text == null || text.equals(""))
			{
				// Just use the cover image
				imageWidth = 44;
				return IOUtils.toByteArray(in);
			}
			else
			{
				Image img = ImageIO.read(in);			
				preview = renderTextImage(img, text);
			}
		}
		finally
		{
			// The finally block closes the resource on every path, including the early return and
			// any exception from decoding or rendering.
			if (in != null) {
				in.close();
			}
		}
		if (OLEException.trackRenders) {
			renderCount = renderCount + 1;
		}
		return preview;
	}

	/**
   * Renders given preview image and adds some text label.
   */

	private byte[] renderTextImage(Image previewImage, String text)
			throws IOException {

		ByteArrayOutputStream bos = null;
		try
		{

			// Allows about 6 px per label character, with a 40 px floor: 10 characters give 60,
			// while 5 characters give 30, which is raised to 40.
			imageWidth = Math.round(Math.max(40, text.length() * 6));
			TextImage textImage = new TextImageImpl(imageWidth, imageHeight,
					new Margin(0, -5));

			// top align the icon, centered
			int iconWidth = 32;
			// Centers the 32 px icon horizontally; for width 60, left = 30 - 16 = 14. Integer
			// division truncates odd widths.
			int left = Math.round(imageWidth / 2 - iconWidth / 2);
			textImage.write(previewImage, left, 0);
			textImage.setTextAligment(Alignment.CENTER);
			// The label is placed at vertical position 36, below the icon drawn from the top edge,
			// inside the 44 px height.
			textImage.write(text, 36);

			// Write to byte stream ready for use
			ImageWriter imageWriter = ImageWriterFactory
					.getImageWriter(ImageType.PNG);
			bos = new ByteArrayOutputStream();
			imageWriter.writeImageToOutputStream(textImage, bos);

			return bos.toByteArray();
		}
		finally
		{
			if (bos != null) {
				bos.close();
			}
		}

	}

	/**
   * Opens the preview resource for given embedding type
   */

	
	private InputStream openPreviewStream(EmbeddingType type) throws IOException
	{		
		String resourceName = null;

		// Default MIME type for every icon; only the PDF branch replaces it.
		mimeType = decodedStrings[31];

		if (type.equals(EmbeddingType.ODT))
		{
			resourceName =decodedStrings[20];
		}
		else if (type.equals(EmbeddingType.ODP))
		{
			resourceName = decodedStrings[0];
		}
		else if (type.equals(EmbeddingType.ODS))
		{
			resourceName = decodedStrings[15];
		}
		
		// The three ODF types share the prefix in slot 17, joined to their own name, and return
		// here before the other checks.
		if (resourceName!=null) {
			return OleDataEncoder.openResource(decodedStrings[17] + resourceName);
		}
		
		
		if (type.equals(EmbeddingType.MMAP))
		{
			return OleDataEncoder.openResource(decodedStrings[4]);
		}
		else if (type.equals(EmbeddingType.MSG))
		{
			return OleDataEncoder.openResource(decodedStrings[18]);
		}
		else if (type.equals(EmbeddingType.PDF))
		{
			mimeType = decodedStrings[28];
			return OleDataEncoder.openResource(decodedStrings[2]);
		}
		else if (type.equals(EmbeddingType.VSD)
				|| type.equals(EmbeddingType.VSDX)
				|| type.equals(EmbeddingType.VSDM))
		{
			return OleDataEncoder.openResource(decodedStrings[27]);
		}
		else
		{
			String vendorExtn = null;
			
		if (type.equals(EmbeddingType.DOC))
		{
			// The int 32 concatenates as the characters "32" between the two table strings; every
			// branch after this one uses slot 12 as the trailing part.
			vendorExtn =decodedStrings[11] + 32 + decodedStrings[3];
		}
		else if (type.equals(EmbeddingType.PPT))
		{
			vendorExtn = decodedStrings[30] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.XLS))
		{
			vendorExtn = decodedStrings[8] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.DOCX))
		{
			vendorExtn = decodedStrings[10] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.MPP))
		{
			vendorExtn = decodedStrings[23] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.ONE) || type.equals(EmbeddingType.ONE_PKG))
		{
			vendorExtn = decodedStrings[13] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.PPTX))
		{
			vendorExtn = decodedStrings[24] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.XLSX))
		{
			vendorExtn = decodedStrings[29] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.PDF))
		{
			vendorExtn = decodedStrings[32] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.TXT))
		{
			vendorExtn = decodedStrings[6] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.CSV))
		{
			vendorExtn = decodedStrings[1] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.XML))
		{
			vendorExtn = decodedStrings[26] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.HTML))
		{
			vendorExtn = decodedStrings[14] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.MHT))
		{
			vendorExtn = decodedStrings[16] + 32 + decodedStrings[12];
		}

		else if (type.equals(EmbeddingType.ZIP))
		{
			vendorExtn = decodedStrings[19] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.MOV))
		{
			vendorExtn = decodedStrings[22] + 32 + decodedStrings[12];		
		}
		else if (type.equals(EmbeddingType.WAV))
		{
			vendorExtn = decodedStrings[7] + 32 + decodedStrings[12];
		}
		else if (type.equals(EmbeddingType.WMV))
		{
			vendorExtn = decodedStrings[21] + 32 + decodedStrings[12];
		}

		// A type matched by no branch falls back to slot 5, and a matched one is prefixed with
		// slot 25.
		if (vendorExtn==null) {
			resourceName = decodedStrings[5];
		} else {
			resourceName=decodedStrings[25] + vendorExtn;	
		}
		
		}

		return OleDataEncoder.openResource(resourceName);
	}
  
	// Decodes the obfuscated string table
	static {
		String[] strings = new String[33];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The first chunk length is the char value 0x1e, which is 30. Later lengths are read from
		// the character that follows each chunk.
		char chunkLength = '\u001e';
		int index = -1;
		boolean lastBlock = false;

		while (true)
		{
			if (data.isEmpty()) break;
			index++;
			char[] value = data.substring(index, index + chunkLength).toCharArray();

			int q = 0;
			do
			{
				int key;
				// Each character is XORed with a key that cycles through seven values by its
				// position within the chunk, restarting at every chunk.
				switch (q % 7)
				{
					case 0:
						key = 85;
						break;
					case 1:
						key = 122;
						break;
					case 2:
						key = 60;
						break;
					case 3:
						key = 61;
						break;
					case 4:
						key = 31;
						break;
					case 5:
						key = 36;
						break;
					default:
						key = 46;
						break;
				}
				value[q] = (char) (value[q] ^ key);
				q++;
			}
			while (q < value.length);

			strings[count++] = new String(value).intern();

			// Steps past the chunk. If data remains, the next character gives the next length, and
			// the index++ at the top of the loop skips over it.
			if ((index += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(index);
				continue;
			}

			if (lastBlock)
			{
				break;
			}

			// After the first block is used up, switches once to a second block that starts with
			// chunk length 9, and stops when that block ends.
			data = "";
			dataLength = "".length();
			chunkLength = '\t';
			index = -1;
			lastBlock = true;
		}

		// Assigned only after the loop finishes, so the static final field is set exactly once.
		decodedStrings = strings;
	}

}
