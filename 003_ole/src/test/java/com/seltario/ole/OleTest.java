package com.seltario.ole;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.wml.CTObject;
import org.junit.Test;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;

import com.seltario.ole.data.OleHeader;
import com.seltario.ole.data.Payload;
import com.seltario.ole.icon.EmbeddingPreviewRenderer;
import com.seltario.ole.odf.OdfOleHelperXlsx;
import com.seltario.ole.payload.Header;
import com.seltario.ole.sheet.BuilderFlags;
import com.seltario.ole.sheet.OleObjectBuilder;

public class OleTest {

	static final int[] ANCHOR = { 1, 0, 1, 0, 3, 0, 4, 0 };

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static SpreadsheetMLPackage workbook() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		return pkg;
	}

	static WorksheetPart sheet(OpcPackage pkg) throws Exception {
		return (WorksheetPart) pkg.getParts().get(new PartName("/xl/worksheets/sheet1.xml"));
	}

	static OpcPackage reload(OpcPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return OpcPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void embedsPackagesInAWorksheetAndRefusesOtherHelpersTypes() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		WordprocessingMLPackage.createPackage().save(docx);
		OleHelperXlsx helper = new OleHelperXlsx(pkg);
		helper.embed(sheet(pkg), ANCHOR, docx.toByteArray(), png(), "image/png", EmbeddingType.DOCX, "doc", "a.docx", null);
		helper.embed(sheet(pkg), ANCHOR, docx.toByteArray(), png(), "image/png", EmbeddingType.DOCX, "again", "b.docx", null);

		WorksheetPart saved = sheet(reload(pkg));
		assertEquals(2, saved.getContents().getOleObjects().getOleObject().size());
		CTOleObject second = saved.getContents().getOleObjects().getOleObject().get(1);
		assertEquals("Word.Document.12", second.getProgId());
		assertEquals("the helper asks for the icon", STDvAspect.DVASPECT_ICON, second.getDvAspect());
		assertEquals("the second shape of sheet 1", 1024 + 2, second.getShapeId());
		EmbeddedPackagePart embedded = (EmbeddedPackagePart) saved.getRelationshipsPart().getPart(second.getId());
		assertArrayEquals(docx.toByteArray(), embedded.getBytes());
		VMLPart vml = (VMLPart) saved.getRelationshipsPart().getPart(saved.getContents().getLegacyDrawing().getId());
		String drawing = XmlUtils.marshaltoString(vml.getContents(), true, false, org.docx4j.jaxb.Context.jc);
		assertTrue(drawing.contains("_x0000_s1026"));
		assertEquals(2, vml.getRelationshipsPart().size());

		try {
			helper.embed(sheet(pkg), ANCHOR, new byte[1], png(), "image/png", EmbeddingType.PDF, "pdf", "a.pdf", null);
			fail("a PDF is the ODF helper's");
		} catch (OLEException expected) {
		}
		try {
			new OdfOleHelperXlsx(pkg).linkUsingImage(sheet(pkg), ANCHOR, EmbeddingType.DOCX, "file:///a.docx", png());
			fail("a docx is not the ODF helper's");
		} catch (OLEException expected) {
		}
	}

	@Test
	public void linksAFileByPath() throws Exception {
		for (boolean odf : new boolean[] { false, true }) {
			SpreadsheetMLPackage pkg = workbook();
			if (odf) {
				new OdfOleHelperXlsx(pkg).linkUsingImage(sheet(pkg), ANCHOR, EmbeddingType.PDF, "file:///a.pdf", png());
			} else {
				new OleHelperXlsx(pkg).link(sheet(pkg), ANCHOR, png(), "image/png", EmbeddingType.XLSX, "book", "C:/a.xlsx");
			}
			OpcPackage saved = reload(pkg);
			CTOleObject object = sheet(saved).getContents().getOleObjects().getOleObject().get(0);
			assertEquals("[1]", object.getLink());
			ExternalLinkPart link = (ExternalLinkPart) saved.getParts().get(new PartName("/xl/externalLinks/externalLink1.xml"));
			CTOleLink oleLink = ((CTExternalLink) XmlUtils.unwrap(link.getJaxbElement())).getOleLink();
			assertEquals(odf ? "pdf" : "Excel.Sheet.12", oleLink.getProgId());
			assertEquals(object.getProgId(), oleLink.getProgId());
			assertEquals("External", link.getRelationshipsPart().getRelationshipByID(oleLink.getId()).getTargetMode());
		}
	}

	@Test
	public void headerAndPayloadAreReadBack() throws Exception {
		Header header = new Header(new byte[] { 1, 0, 2, 0, 13, 0 });
		assertArrayEquals(new byte[] { 1, 0, 2, 0, 13, 0 }, header.toStream().toByteArray());
		header.setFlag(true);
		assertArrayEquals(new byte[] { 0x40, 0, 2, 0, 1, 0 }, header.toStream().toByteArray());
		header.setFlag(false);
		assertArrayEquals(new byte[] { 0, 0, 2, 0, 13, 0 }, header.toStream().toByteArray());

		byte[] bytes = new byte[31];
		bytes[0] = 2;
		bytes[8] = 28;
		bytes[30] = 9;
		OleHeader oleHeader = new OleHeader(bytes);
		assertEquals(2, oleHeader.getVersion());
		assertEquals(28, oleHeader.getOffset());
		assertArrayEquals(new byte[] { 0, 0, 9 }, new Payload(bytes, 28).getData());
		try {
			new com.seltario.ole.payload.Extractor(new byte[27]);
			fail("too short for a header");
		} catch (OLEException expected) {
		}
	}

	@Test
	public void objectElementIsDrawnAsIconOrContent() throws Exception {
		for (int mode : new int[] { 0, 1 }) {
			BuilderFlags.mode = mode;
			for (boolean icon : new boolean[] { true, false }) {
				JAXBElement<CTObject> element = OleObjectBuilder.createObjectElement(false, EmbeddingType.XLSX, "rId1", "rId2", icon);
				CTOLEObject ole = (CTOLEObject) XmlUtils.unwrap(element.getValue().getAnyAndAny().get(1));
				assertEquals(icon && mode == 0 ? STOLEDrawAspect.ICON : STOLEDrawAspect.CONTENT, ole.getDrawAspect());
				assertEquals("Excel.Sheet.12", ole.getProgID());
				assertEquals("rId1", ole.getId());
				org.docx4j.vml.CTShape shape = (org.docx4j.vml.CTShape) XmlUtils.unwrap(element.getValue().getAnyAndAny().get(0));
				assertEquals(shape.getVmlId(), ole.getShapeID());
			}
		}
		BuilderFlags.mode = 0;
	}

	@Test
	public void slideIndexOfASlide() throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		PresentationMLPackage.createSlidePart(pkg.getMainPresentationPart(), layout, new PartName("/ppt/slides/slide1.xml"));
		SlidePart second = PresentationMLPackage.createSlidePart(pkg.getMainPresentationPart(), layout, new PartName("/ppt/slides/slide2.xml"));
		PresentationOleHelper helper = new PresentationOleHelper(pkg) {
		};
		assertEquals(1, helper.getSlideIndex(second));

		PresentationMLPackage other = PresentationMLPackage.createPackage();
		SlidePart elsewhere = PresentationMLPackage.createSlidePart(other.getMainPresentationPart(), layout, new PartName("/ppt/slides/slide9.xml"));
		try {
			helper.getSlideIndex(elsewhere);
			fail("not a slide of this presentation");
		} catch (OLEException expected) {
		}
	}

	@Test
	public void previewCarriesItsCaption() throws Exception {
		EmbeddingPreviewRenderer renderer = new EmbeddingPreviewRenderer();
		byte[] preview = renderer.renderStream(new ByteArrayInputStream(png()), "a long caption here");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(preview));
		assertEquals(19 * 6, image.getWidth());
		assertEquals(44, image.getHeight());
		assertEquals("width:85.5pt;height:33.0pt", renderer.getSizeLabel());
		renderer.renderStream(new ByteArrayInputStream(png()), "ab");
		assertEquals("a short caption is 40 wide", 40, renderer.getImageWidth());
	}
}
