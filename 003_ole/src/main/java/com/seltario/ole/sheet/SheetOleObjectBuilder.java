package com.seltario.ole.sheet;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;
import org.xlsx4j.sml.Workbook;

import com.seltario.ole.EmbeddingType;

/**
 * Builds the OLE objects of one worksheet: the oleObject elements, the VML shapes
 * that show their images, and the external links of linked objects.
 */
public class SheetOleObjectBuilder {

	private static final ObjectFactory smlFactory = Context.getsmlObjectFactory();

	static final String VML_NAMESPACES = "xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
			+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"";
	static final String PICTURE_FRAME = "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
			+ " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\"><v:stroke joinstyle=\"miter\"/>"
			+ "<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/><o:lock v:ext=\"edit\" aspectratio=\"t\"/></v:shapetype>";

	private final long sheetId;
	private long shapeId;

	public SheetOleObjectBuilder(long sheetId) {
		this.sheetId = sheetId;
	}

	/**
	 * Adds an external link part to the workbook, linking the target file as an OLE object of the given ProgID.
	 */
	public static void addExternalLink(WorkbookPart workbookPart, String target, String progId) throws Exception {
		ExternalLinkPart linkPart = new ExternalLinkPart();
		CTOleLink oleLink = smlFactory.createCTOleLink();
		oleLink.setProgId(progId);
		CTExternalLink link = smlFactory.createCTExternalLink();
		link.setOleLink(oleLink);
		linkPart.setJaxbElement(smlFactory.createExternalLink(link));
		Relationship linkRel = workbookPart.addTargetPart(linkPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		RelationshipsPart rels = linkPart.getRelationshipsPart(true);
		Relationship fileRel = new org.docx4j.relationships.ObjectFactory().createRelationship();
		fileRel.setId(rels.getNextId());
		fileRel.setType(Namespaces.OLE_OBJECT);
		fileRel.setTarget(target);
		fileRel.setTargetMode("External");
		rels.addRelationship(fileRel);
		oleLink.setId(fileRel.getId());

		Workbook workbook = workbookPart.getContents();
		if (workbook.getExternalReferences() == null) {
			workbook.setExternalReferences(smlFactory.createCTExternalReferences());
		}
		CTExternalReference reference = smlFactory.createCTExternalReference();
		reference.setId(linkRel.getId());
		workbook.getExternalReferences().getExternalReference().add(reference);
	}

	/** The oleObject of a linked object: the external link of the given 1-based index. */
	public CTOleObject createOleObject(String progId, int linkIndex) {
		CTOleObject oleObject = smlFactory.createCTOleObject();
		oleObject.setProgId(progId);
		oleObject.setLink("[" + linkIndex + "]");
		oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
		oleObject.setShapeId(shapeId);
		return oleObject;
	}

	/** The oleObject of an embedded object, whose part the worksheet relates to under relId. */
	public CTOleObject createOleObject(EmbeddingType type, String relId, boolean asIcon) {
		CTOleObject oleObject = smlFactory.createCTOleObject();
		oleObject.setProgId(type.getProgId());
		oleObject.setDvAspect(asIcon ? STDvAspect.DVASPECT_ICON : STDvAspect.DVASPECT_CONTENT);
		oleObject.setId(relId);
		oleObject.setShapeId(shapeId);
		return oleObject;
	}

	/** Fills a new VML part with the shape that shows the image of relId at the anchor. */
	public void createVmlAnchor(VMLPart vmlPart, String relId, int[] anchor, String style) throws JAXBException, Docx4JException {
		vmlPart.setJaxbElement(vml(PICTURE_FRAME + shape(relId, anchor, style, 0)));
	}

	/** Adds the shape that shows the image of relId at the anchor to an existing VML part. */
	public void appendVmlAnchor(VMLPart vmlPart, String relId, int[] anchor, String style) throws JAXBException, Docx4JException {
		vmlPart.getContents().getAny().addAll(vml(shape(relId, anchor, style, shapeCount(vmlPart))).getAny());
	}

	static int shapeCount(VMLPart vmlPart) throws Docx4JException {
		int shapes = 0;
		for (Object o : vmlPart.getContents().getAny()) {
			shapes += XmlUtils.unwrap(o) instanceof CTShape ? 1 : 0;
		}
		return shapes;
	}

	static Xml vml(String content) throws JAXBException {
		return (Xml) XmlUtils.unmarshalString("<xml " + VML_NAMESPACES + ">" + content + "</xml>");
	}

	// anchor: left column, left offset, top row, top offset, right column, right offset, bottom row, bottom offset
	// the shape after the given number of shapes of the sheet
	private String shape(String relId, int[] anchor, String style, int shapes) {
		shapeId = sheetId * 1024 + shapes + 1;
		StringBuilder anchorText = new StringBuilder();
		for (int value : anchor) {
			anchorText.append(anchorText.length() == 0 ? "" : ", ").append(value);
		}
		return "<v:shape id=\"_x0000_s" + shapeId + "\" type=\"#_x0000_t75\" style=\""
				+ (style == null ? "position:absolute;width:48pt;height:36pt" : style) + "\">"
				+ "<v:imagedata o:relid=\"" + relId + "\" o:title=\"\"/><x:ClientData ObjectType=\"Pict\"><x:SizeWithCells/>"
				+ "<x:Anchor>" + anchorText + "</x:Anchor><x:CF>Pict</x:CF></x:ClientData></v:shape>";
	}
}
