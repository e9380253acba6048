package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one document from a list of BlockRange: each range's blocks in order,
 * with the styles, numbering, images, headers, footers and other parts they refer to,
 * each range ending with the section properties that end it in its source.
 */
public class DocumentBuilder {

	protected static Logger log = LoggerFactory.getLogger(DocumentBuilder.class);

	// attributes in the relationships namespace hold relationship ids
	private static final Pattern REL_ID = Pattern.compile("(\\br:\\w+=\")([^\"]+)\"");
	private static final Pattern STYLE_ID = Pattern.compile("(<w:(?:pStyle|rStyle|tblStyle) w:val=\")([^\"]+)\"");

	/**
	 * Collects the hyperlinks in the content of a part.
	 */
	static class HyperlinkCollector extends TraversalUtil.CallbackImpl {

		JaxbXmlPart part;
		List<P.Hyperlink> hyperlinks = new ArrayList<>();

		HyperlinkCollector(JaxbXmlPart part) {
			this.part = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add((P.Hyperlink) o);
			}
			return null;
		}
	}

	private WordprocessingMLPackage result;
	private MainDocumentPart resultMain;
	private Styles styles;
	private NumberingDefinitionsPart numberingPart;
	private NumberingMerger numberingMerger;
	private Set<Style> candidateStyles;
	private ParaIdAssigner paraIds;

	public WordprocessingMLPackage build(List<BlockRange> ranges) throws Exception {
		result = WordprocessingMLPackage.createPackage();
		resultMain = result.getMainDocumentPart();
		styles = resultMain.getStyleDefinitionsPart().getJaxbElement();
		styles.getStyle().clear();
		numberingPart = new NumberingDefinitionsPart();
		numberingPart.setJaxbElement(Context.getWmlObjectFactory().createNumbering());
		resultMain.addTargetPart(numberingPart);
		numberingMerger = new NumberingMerger();
		numberingMerger.setNumbering(numberingPart.getJaxbElement());
		candidateStyles = new HashSet<>();
		paraIds = new ParaIdAssigner();
		for (int i = 0; i < ranges.size(); i++) {
			ranges.get(i).index = i + 1;
			append(ranges.get(i), i == ranges.size() - 1);
		}
		return result;
	}

	private void append(BlockRange range, boolean last) throws Exception {
		MainDocumentPart sourceMain = range.getUnderlyingPkg().getMainDocumentPart();
		Styles sourceStyles = XmlUtils.deepCopy(sourceMain.getStyleDefinitionsPart().getJaxbElement());
		if (range.index == 1) {
			styles.setDocDefaults(sourceStyles.getDocDefaults());
		}
		List<Object> blocks = new ArrayList<>();
		for (Object o : range.getBlocks()) {
			blocks.add(XmlUtils.deepCopy(o));
		}
		SectPr sectPr = endingSectPr(range);
		if (sectPr != null) {
			P p = Context.getWmlObjectFactory().createP();
			p.setPPr(new PPr());
			p.getPPr().setSectPr(XmlUtils.deepCopy(sectPr));
			blocks.add(p);
		}

		StyleMerger.StyleConflictResolver resolver = new StyleMerger.StyleConflictResolver();
		resolver.indexStyles(sourceStyles);
		resolver.setStyles(styles);
		resolver.setCandidateStyles(candidateStyles);
		resolver.nextIndex = range.index;
		for (Style s : sourceStyles.getStyle()) {
			if ("paragraph".equals(s.getType()) && Boolean.TRUE.equals(s.isDefault())) {
				resolver.defaultStyleId = s.getStyleId();
			}
		}
		resolver.walkJAXBElements(blocks);

		Map<BigInteger, BigInteger> numIds = null;
		Numbering sourceNumbering = null;
		if (sourceMain.getNumberingDefinitionsPart() != null) {
			sourceNumbering = XmlUtils.deepCopy(sourceMain.getNumberingDefinitionsPart().getJaxbElement());
			List<Numbering.NumPicBullet> bullets = numberingPart.getJaxbElement().getNumPicBullet();
			int before = bullets.size();
			numIds = numberingMerger.mergeNumbering(sourceNumbering, range.getUnderlyingPkg(), range.getNumberingHandler());
			BulletImageMerger.copyBulletImages(range.getUnderlyingPkg(), new ArrayList<>(bullets.subList(before, bullets.size())),
					result, numberingPart);
			NumberingMerger.NumIdRemapCallback remap = new NumberingMerger.NumIdRemapCallback();
			remap.idMap = numIds;
			new TraversalUtil(blocks, remap);
		}
		numberingMerger.remapStyleNumIds(sourceStyles, numIds);
		paraIds.assignParaIds(blocks);

		// headers and footers, then every other part or link that the blocks refer to
		Map<String, String> relIds = new HashMap<>();
		HeaderFooterCollector headersFooters = new HeaderFooterCollector();
		new TraversalUtil(blocks, headersFooters);
		List<Object> references = new ArrayList<>(headersFooters.headerReferences);
		references.addAll(headersFooters.footerReferences);
		for (Object ref : references) {
			String id = ref instanceof HeaderReference ? ((HeaderReference) ref).getId() : ((FooterReference) ref).getId();
			relIds.put(id, copyPart(sourceMain.getRelationshipsPart().getPart(id)).getId());
		}
		List<String> xmls = new ArrayList<>();
		Set<String> usedStyles = new HashSet<>();
		for (Object o : blocks) {
			String xml = XmlUtils.marshaltoString(o);
			xmls.add(xml);
			Matcher m = REL_ID.matcher(xml);
			while (m.find()) {
				if (!relIds.containsKey(m.group(2))) {
					relIds.put(m.group(2), copyRelationship(sourceMain.getRelationshipsPart(), m.group(2)));
				}
			}
			m = STYLE_ID.matcher(xml);
			while (m.find()) {
				usedStyles.add(m.group(2));
			}
		}
		Map<String, String> styleIds = mergeStyles(sourceStyles, usedStyles, range.index);
		if (sourceNumbering != null) {
			numberingMerger.remapLvlPStyles(sourceNumbering, styleIds);
		}

		List<Object> content = resultMain.getContent();
		for (String xml : xmls) {
			content.add(XmlUtils.unmarshalString(replace(STYLE_ID, replace(REL_ID, xml, relIds), styleIds)));
		}
		if (last && sectPr != null) {
			P p = (P) content.remove(content.size() - 1);
			resultMain.getJaxbElement().getBody().setSectPr(p.getPPr().getSectPr());
		}
	}

	private static String replace(Pattern pattern, String xml, Map<String, String> ids) {
		return pattern.matcher(xml).replaceAll(
				r -> Matcher.quoteReplacement(r.group(1) + ids.getOrDefault(r.group(2), r.group(2)) + "\""));
	}

	// The first section properties at or after the range's last block, else the body's
	private static SectPr endingSectPr(BlockRange range) {
		Body body = range.getUnderlyingPkg().getMainDocumentPart().getJaxbElement().getBody();
		List<Object> content = body.getContent();
		List<Object> blocks = range.getBlocks();
		int last = blocks.isEmpty() ? -1 : content.indexOf(blocks.get(blocks.size() - 1));
		for (Object o : content.subList(last + 1, content.size())) {
			o = XmlUtils.unwrap(o);
			if (o instanceof P && ((P) o).getPPr() != null && ((P) o).getPPr().getSectPr() != null) {
				return ((P) o).getPPr().getSectPr();
			}
		}
		return body.getSectPr();
	}

	private String copyRelationship(RelationshipsPart sourceRels, String id) throws Exception {
		Relationship rel = sourceRels.getRelationshipByID(id);
		if (rel == null) {
			return id;
		}
		if ("External".equals(rel.getTargetMode())) {
			Relationship copy = XmlUtils.deepCopy(rel, Context.jcRelationships);
			copy.setId(resultMain.getRelationshipsPart().getNextId());
			resultMain.getRelationshipsPart().addRelationship(copy);
			return copy.getId();
		}
		Part part = sourceRels.getPart(rel);
		if (part instanceof BinaryPartAbstractImage || part instanceof DefaultXmlPart) {
			return ImagePartMerger.findOrCopyPart(part, result, resultMain).getSourceRelationship().getId();
		}
		return copyPart(part).getId();
	}

	private Relationship copyPart(Part part) throws Exception {
		Part copy = part instanceof JaxbXmlPart ? PartCopier.copyJaxbPart((JaxbXmlPart) part)
				: PartCopier.copyBinaryPart((BinaryPart) part);
		return new PartCopier().mapRelationship(copy, result, resultMain);
	}

	/**
	 * Adds the styles that the blocks use, with those they are based on or linked to, to the result.
	 * A style whose id the result holds with other content is added under a new id.
	 *
	 * @return the new ids, keyed by source id
	 */
	private Map<String, String> mergeStyles(Styles source, Set<String> used, int index) {
		Map<String, Style> sourceById = new HashMap<>();
		for (Style s : source.getStyle()) {
			sourceById.put(s.getStyleId(), s);
		}
		Set<String> wanted = new HashSet<>();
		Deque<String> todo = new ArrayDeque<>(used);
		while (!todo.isEmpty()) {
			Style s = sourceById.get(todo.pop());
			if (s != null && wanted.add(s.getStyleId())) {
				if (s.getBasedOn() != null) {
					todo.push(s.getBasedOn().getVal());
				}
				if (s.getLink() != null) {
					todo.push(s.getLink().getVal());
				}
			}
		}
		Map<String, Style> resultById = new HashMap<>();
		for (Style s : styles.getStyle()) {
			resultById.put(s.getStyleId(), s);
		}
		Map<String, String> ids = new HashMap<>();
		List<Style> added = new ArrayList<>();
		for (Style s : source.getStyle()) {
			if (!wanted.contains(s.getStyleId())) {
				continue;
			}
			Style existing = resultById.get(s.getStyleId());
			if (index > 1) {
				s.setDefault(existing == null ? null : existing.isDefault());
			}
			if (existing != null && XmlUtils.marshaltoString(existing).equals(XmlUtils.marshaltoString(s))) {
				continue;
			}
			if (existing != null) {
				String id = s.getStyleId() + "_" + index;
				while (resultById.containsKey(id) || sourceById.containsKey(id)) {
					id += "_";
				}
				ids.put(s.getStyleId(), id);
				s.setStyleId(id);
				s.setDefault(null);
				if (s.getName() != null) {
					s.getName().setVal(id);
				}
			}
			added.add(s);
		}
		for (Style s : added) {
			if (s.getBasedOn() != null && ids.containsKey(s.getBasedOn().getVal())) {
				s.getBasedOn().setVal(ids.get(s.getBasedOn().getVal()));
			}
			if (s.getLink() != null && ids.containsKey(s.getLink().getVal())) {
				s.getLink().setVal(ids.get(s.getLink().getVal()));
			}
			styles.getStyle().add(s);
		}
		return ids;
	}
}
