package com.seltario.ole.sheet;

import javax.xml.bind.JAXBException;

import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;

/**
 * Writes the VML shapes that show the images of a slide's OLE objects.
 */
public class SlideShapeWriter {

	private static final long EMU_PER_DXA = 635;
	private static final double EMU_PER_POINT = 12700;

	/** Fills a new VML part with the shape that shows the image of relId at xfrm. */
	public void createVmlShape(VMLPart vmlPart, String relId, CTTransform2D xfrm) throws JAXBException, Docx4JException {
		vmlPart.setJaxbElement(SheetOleObjectBuilder.vml(SheetOleObjectBuilder.PICTURE_FRAME + shape(relId, xfrm, 0)));
	}

	/** Adds the shape that shows the image of relId at xfrm to an existing VML part. */
	public void appendVmlShape(VMLPart vmlPart, String relId, CTTransform2D xfrm) throws JAXBException, Docx4JException {
		vmlPart.getContents().getAny().addAll(SheetOleObjectBuilder.vml(shape(relId, xfrm, SheetOleObjectBuilder.shapeCount(vmlPart))).getAny());
	}

	/** A transform at the slide's origin of the given size in twentieths of a point */
	public static CTTransform2D createTransform(BinaryPartAbstractImage imagePart, int wDxa, int hDxa) {
		CTTransform2D xfrm = new CTTransform2D();
		xfrm.setOff(new CTPoint2D());
		xfrm.setExt(new CTPositiveSize2D());
		xfrm.getExt().setCx(wDxa * EMU_PER_DXA);
		xfrm.getExt().setCy(hDxa * EMU_PER_DXA);
		return xfrm;
	}

	// the shape after the given number of shapes of the slide
	private String shape(String relId, CTTransform2D xfrm, int shapes) {
		return "<v:shape id=\"_x0000_s" + (1025 + shapes) + "\" type=\"#_x0000_t75\" style=\"position:absolute;left:"
				+ xfrm.getOff().getX() / EMU_PER_POINT + "pt;top:" + xfrm.getOff().getY() / EMU_PER_POINT + "pt;width:"
				+ xfrm.getExt().getCx() / EMU_PER_POINT + "pt;height:" + xfrm.getExt().getCy() / EMU_PER_POINT + "pt\">"
				+ "<v:imagedata o:relid=\"" + relId + "\" o:title=\"\"/></v:shape>";
	}
}
