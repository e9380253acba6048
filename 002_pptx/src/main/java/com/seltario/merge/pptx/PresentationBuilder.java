package com.seltario.merge.pptx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2012.main.CTExtendedGuideList;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTExtensionList;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationBuilder {
	
	protected static Logger log = LoggerFactory.getLogger(PresentationBuilder.class);
	protected static Logger themeLog = LoggerFactory.getLogger(ThemeTreatment.class);

	// The JobIdentifer used in the events
	private JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;
	
	public void setJobIdentifier(JobIdentifier jobIdentifier) {
		this.jobIdentifier = jobIdentifier;
	}

	private PresentationMLPackage pmlPackage;
	
	// Comment Merger
	private CommentMerger commentMerger;

	// Theme Treatment Options
	private ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;

	public void setThemeTreatment(ThemeTreatment t) {
		this.themeTreatment = t;
	}

	private static boolean mergeParts = true;
	
	
	/**
	 * Merge the slides of a list of presentations.  The built up
	 * result will initially be from the first presentation in the
	 * list (including slide master and layouts), and then slides 
	 * will get added from all presentations, in the order provided.
	 */
	@Deprecated	
	public static PresentationMLPackage merge(List<PresentationMLPackage> pmlPackages) throws Docx4JException, MergePptxException {
		
		List<SlideRange> slideRanges = new ArrayList<SlideRange>();
		for (PresentationMLPackage pmlp : pmlPackages) {
			slideRanges.add(
					new SlideRange(pmlp));
		}
		
		return new PresentationBuilder().mergeSlideRanges(slideRanges);

	}	
	
	/**
	 * Merge the slides of a list of presentations.  The built up
	 * result will initially be from the first presentation in the
	 * list (including slide master and layouts), and then slides 
	 * will get added from all presentations, in the order provided.
	 * Each range is removed from the list once it has been added.
	 */
	@Deprecated	
	public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges) throws Docx4JException {
		
		if (slideRanges.size()>0) {
			Iterator<SlideRange> it = slideRanges.iterator();
			while (it.hasNext()) {
				SlideRange ss = it.next();
				addSlideRange(ss);
				if (mergeParts) {
					it.remove();
				}
			}
		}
		return getResult();

	}			
	
	public PresentationMLPackage getResult() {
		log.info(STRINGS[55]);
		 new UnusedLayoutRemover().removeUnusedLayouts(pmlPackage);
		 new SlideMasterRemover().removeUnusedSlideMasters(pmlPackage);
		 new MergePptxEventFinished(jobIdentifier).publish();
		return pmlPackage;
	}

	
	/**
	 * Removes the slides from the package, together with
	 * their comments, and images which aren't referenced
	 * from a slide layout or master.
	 * 
	 * @param pmlp
	 */
	private void removeSourceSlides(PresentationMLPackage pmlp) {
		
		log.info(STRINGS[31]); 
		
		// Parts referenced from layouts and masters, which must be kept
		Set<Part> keptParts = new HashSet<Part>();
		
		for (Part part : pmlPackage.getParts().getParts().values()) {
			
			if ( !(part instanceof SlideLayoutPart || part instanceof SlideMasterPart) ) {
				continue;
			}
			
			RelationshipsPart rp = part.getRelationshipsPart(); 
 			
			for (Relationship r : rp.getRelationships().getRelationship() ) {
				
				if (r.getType().equals(STRINGS[43])) {
					keptParts.add(rp.getPart(r));
				}
			}
		}			

		MainPresentationPart pp = pmlp.getMainPresentationPart();
		
		RelationshipsPart rp = pp.getRelationshipsPart();
		
		// Remove the slides
		Presentation.SldIdLst sldIdLst = pp.getJaxbElement().getSldIdLst();
		
		for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {
			Relationship rel = rp.getRelationshipByID(sldId.getRid());
			rp.removeRelationship(rel);
		}		
		
		sldIdLst.getSldId().clear();
		
		List<Part> partsToDelete = new ArrayList<Part>();
        for(Part part : pmlp.getParts().getParts().values() ) {
        	
        	if (part instanceof SlidePart) {
			
				// .. a comments part
				if (((SlidePart)part).getCommentsPart()!=null) {
					partsToDelete.add(((SlidePart)part).getCommentsPart());
				}
				
				// .. the slide itself
				partsToDelete.add(part);
			}
			
			// .. an image, unless excluded by its name or kept for a layout or master
	    	if (part instanceof BinaryPartAbstractImage
	    			&& !part.getPartName().toString().startsWith(STRINGS[32])
	    			&& !keptParts.contains(part)) {
	    		partsToDelete.add(part);
        	}
    	}
        
        // Iterate over arraylist outside loop above, to 
        // avoid java.util.ConcurrentModificationException 
        for (Part p: partsToDelete) {
        	pmlp.getParts().getParts().remove(p.getPartName());
        }
		
	}
	
	
	/**
	 * Removes the notes slide parts from the package.
	 * 
	 * @param pmlp
	 */
	private void removeNotesSlides(PresentationMLPackage pmlp) {
		
		log.info(STRINGS[16]); 

		List<Part> partsToDelete = new ArrayList<Part>();
        for(Part part : pmlp.getParts().getParts().values() ) {
        	
        	if (part instanceof NotesSlidePart) {
	        	partsToDelete.add(part);
        	}        	
        }
        
        // Iterate over arraylist outside loop above, to 
        // avoid java.util.ConcurrentModificationException 
        for (Part p: partsToDelete) {
        	pmlp.getParts().getParts().remove(p.getPartName());
        }
	}
	
	private void removeCommentAuthors(PresentationMLPackage pmlp) {

		MainPresentationPart pp = pmlp.getMainPresentationPart();
		CommentAuthorsPart cap = pp.getCommentAuthorsPart();
		if (cap==null) return;
		
		log.info(STRINGS[17]);
		pp.getRelationshipsPart().removePart(cap.getPartName());
		
	}	
	
	// Index the slide layouts of the package by their key
	private Map<String, SlideLayoutPart> layoutsByName;		
	private void indexLayouts() {
		layoutsByName = new HashMap<String, SlideLayoutPart>();

		for(Part part : pmlPackage.getParts().getParts().values() ) {
			
			if ( part instanceof SlideLayoutPart) {
                
                String layoutKey = layoutKey( (SlideLayoutPart)part);
                
                themeLog.info(STRINGS[21] + layoutKey);
				layoutsByName.put(layoutKey, (SlideLayoutPart)part);
				  
			}
		}

	}
	private Map<String, SlideMasterPart> mastersByName;	
	private void indexMasters() {
		mastersByName = new HashMap<String, SlideMasterPart>();

		for(Part part : pmlPackage.getParts().getParts().values() ) {
			
			if (! (part instanceof SlideMasterPart) ) continue;
            SlideMasterPart masterPart = (SlideMasterPart)part;
			
            String masterKey = masterKey(masterPart);
                
			if (masterKey==null) continue;
			
			mastersByName.put(masterKey, masterPart);
			
			themeLog.info( STRINGS[11] + masterKey + STRINGS[48] + masterPart.getPartName().getName() );
		}

	}
	
	
	private int rangeCount=0;
	
	public void addSlideRange(SlideRange sr) throws Docx4JException {
		
		PresentationMLPackage pmlp = sr.getPresentationMLPackage();
		
		if (rangeCount==0) {
			initialise(pmlp);
		}
		
		if (rangeCount>=1) {
			// the slides and their parts get names of their own before they are added
			new PartRenamer(pmlp, rangeCount).renameSlideParts();
	        
			if (themeTreatment==ThemeTreatment.RENAME) {
		        
		        int i = 1;
		        for(Part part : pmlp.getParts().getParts().values() ) {
		        	
					if (part instanceof ThemePart) {
						ThemePart themePart = (ThemePart)part;
						String themeName = themePart.getJaxbElement().getName();
						String newName;
						if (themeName == null) {
							newName = STRINGS[28] + (rangeCount+1) + STRINGS[25] + i;
						} else {
							newName = themeName + STRINGS[19] + (rangeCount+1) + "" ;
						}
						log.debug(STRINGS[53] + themeName + STRINGS[29] + newName);
						themePart.getJaxbElement().setName(newName);
						i++;
					}
		        }
			}						
		} 

		MergePptxStartEvent startEvent = new MergePptxStartEvent(jobIdentifier, sr);
		startEvent.publish();
		
		addSlides(sr);
		
		
		rangeCount++;
		
		
        // Merge the [Content_Types].xml entries
		ContentTypeMerger.merge(
        		sr.getPresentationMLPackage().getContentTypeManager(), 
        		pmlPackage.getContentTypeManager() );
		
		new MergePptxEventFinished(startEvent).publish();
	}	
	
	private void initialise(PresentationMLPackage pmlp) throws Docx4JException {
		
		new MergePptxStartEvent(jobIdentifier).publish();
						
		themeLog.info(STRINGS[18] + themeTreatment.toString());

		log.info(STRINGS[3]);

		// =========================================
		// Set up source.. the first range becomes
		// the "base"
		
        // Clone base
        ByteArrayOutputStream os = new ByteArrayOutputStream();  
        pmlp.save(os);  
        pmlPackage = (PresentationMLPackage)OpcPackage.load(new ByteArrayInputStream(os.toByteArray()));

        commentMerger = new CommentMerger(pmlPackage);
		
		// 1. Remove all slides (and associated parts) from pmlPackage
        removeSourceSlides(pmlPackage);		
        
		// 2. Remove notes slides
        removeNotesSlides(pmlPackage);
		
		//3. Remove the comment authors
        removeCommentAuthors(pmlPackage);			
		
		//4. Layouts
		indexLayouts();		

		//5. Masters
		indexMasters();		
		
		//6. Sections
		useSections = Docx4jProperties.getProperty(STRINGS[51], false);
		MainPresentationPart pp = pmlPackage.getMainPresentationPart();
		if (useSections) {
			
			sections = pp.getSectionList(true).getSection();
			sections.clear();
			pp.getExtendedGuideList(true).getGuide().clear();
			
		} else {			
			pp.removeExt(CTSectionList.class);
			pp.removeExt(CTExtendedGuideList.class);
			
			// clean up as well
			CTExtensionList extLst = pp.getJaxbElement().getExtLst();
			if (extLst==null) return;
			List<?> exts = extLst.getExt();
			if (!exts.isEmpty()) return;
			// extLst is now empty
			pp.getJaxbElement().setExtLst(null);
		}

	}
	
	boolean useSections = false;
	List<CTSection> sections = null;
	CTSection currentSection = null;		
	Calendar now = Calendar.getInstance();
	Calendar cutoff = Calendar.getInstance();
	private Set<String> sectionNames = new HashSet<String>();	
	private Set<String> sectionIds = new HashSet<String>();	

	// Shape added to each slide once the cutoff date has passed
	static Shape footer;

	private static final String[] STRINGS;
	
	// Decodes the string table; each encoded block holds segments whose
	// length precedes them, except for the first segment's length
	static {
		String[] decoded = new String[56];
		int count = 0;
		String[] blocks = { "", "" };
		int[] firstLengths = { 'O', '\u0015' };
		for (int block = 0; block < blocks.length; block++) {
			String encoded = blocks[block];
			if (encoded.isEmpty()) continue;
			int length = encoded.length();
			int segmentLength = firstLengths[block];
			int index = 0;
			while (true) {
				decoded[count++] = decode(encoded.substring(index, index + segmentLength));
				index += segmentLength;
				if (index >= length) {
					break;
				}
				segmentLength = encoded.charAt(index);
				index++;
			}
		}
		STRINGS = decoded;
		
		try {
			footer = (Shape)XmlUtils.unmarshalString(STRINGS[27], Context.jcPML);
		} catch (JAXBException | RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 20;
				break;
			case 1:
				mask = 52;
				break;
			case 2:
				mask = 110;
				break;
			case 3:
				mask = 59;
				break;
			case 4:
				mask = 3;
				break;
			case 5:
				mask = 122;
				break;
			default:
				mask = 41;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	

	
	private void addSlides(SlideRange sr ) throws InvalidFormatException {
		
		log.info(STRINGS[38]);
		
		for (SlidePart sp : sr.getSlideParts() ) {

			addFooterShape(sp);
			
			themeLog.info(sp.getPartName().getName() );				
							
			// Add to pmlPackage
			Presentation.SldIdLst.SldId sldIdLstEntry = pmlPackage.getMainPresentationPart().addSlideIdListEntry(sp, RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS);

			
			if (useSections) {
				
				CTSection section = sr.getSection(sp);
				CTSectionSlideIdListEntry sectionEntry = new CTSectionSlideIdListEntry();
				sectionEntry.setId(sldIdLstEntry.getId() );
								
				if (section == null) {
					
					// just add to current section,
					// creating one if there is none yet
					if (currentSection == null) {
						
						currentSection = new CTSection();
						currentSection.setName(STRINGS[10]);
						sectionNames.add(STRINGS[39]);
						String id = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(id);
						sectionIds.add(id);
						sections.add(currentSection);
					}
					
					currentSection.getSldIdLst().getSldId().add(sectionEntry );
					
				} else if (currentSection != null
						&& currentSection.getId().equals(section.getId())) {
					
					currentSection.getSldIdLst().getSldId().add(sectionEntry );
					
				} else {
					
					currentSection = new CTSection();
				
					String sectionName;
					if (sectionNames.contains(section.getName())) {
						
						// Find a name which isn't taken yet
						String suggestedSectionName = uniqueSectionName(section.getName() + "" + rangeCount);
						currentSection.setName(suggestedSectionName);
						sectionName = suggestedSectionName;								
						
					} else {
						sectionName = section.getName();
						currentSection.setName(section.getName());
					}
					sectionNames.add(sectionName);
					
					String sectionId;
					if (sectionIds.contains(section.getId())) {
						sectionId = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(sectionId);
					} else {
						sectionId = section.getId();
						currentSection.setId(section.getId());
					}
					sectionIds.add(sectionId);

					
					currentSection.getSldIdLst().getSldId().add(sectionEntry );
					sections.add(currentSection);
				}
			}
			
			
			// Ensure the layout gets merged in as well
			assignLayout(sp);
			
			// Any notes...
			NotesSlidePart np = sp.getNotesSlidePart();
			if (np!=null) {
				
				// Drop its existing relationship of this type, if any,
				// before linking it to this slide

				Relationship npRel = np.getRelationshipsPart().getRelationshipByType(STRINGS[6]);
				if (npRel == null) {
					log.info(np.getPartName().getName() + STRINGS[14] );
				} else {
					np.getRelationshipsPart().removeRelationship(npRel);
				}
				
				np.addTargetPart(sp);
				
				pmlPackage.getContentTypeManager()
						.addOverrideContentType(np.getPartName().getURI(),
								np.getContentType());
			}

	        try {
				commentMerger.merge(sp, sr.getPresentationMLPackage().getMainPresentationPart().getCommentAuthorsPart());
			} catch (Docx4JException e) {
				log.error(e.getMessage(), e);
				throw new InvalidFormatException(e.getMessage(), e );
			}
	        
			
			// Copy in parts which are depended on
	        if( mergeParts) {
				new PartMerger(pmlPackage).copySlide(sp);
			}

		}
	}
	
	public String uniqueSectionName(String suggestedSectionName) {
		
		if (!sectionNames.contains(suggestedSectionName)) return suggestedSectionName;
		
		int numericSuffix=1;
		String proposed = suggestedSectionName + "" + (numericSuffix);
		while (sectionNames.contains(proposed)) {
			numericSuffix++;
			proposed = suggestedSectionName + "" + (numericSuffix);
		}
		
		return proposed;
		
	}

	/**
	 * Assign slide a new slide layout, if a 'matching' one 
	 * already exists in the package, and align the idx of its
	 * placeholders with those of that layout.
	 * 
	 * If one doesn't exist, add it to the package, together
	 * with its master if there is no suitable master yet.
	 * 
	 * @param sp
	 * @throws InvalidFormatException
	 */
	private void assignLayout(SlidePart sp) throws InvalidFormatException {
		
		Relationship layoutRel = sp.getRelationshipsPart().getRelationshipByType(STRINGS[33]);
		if (layoutRel==null) {
			log.error(STRINGS[23] + sp.getPartName().getName());
			themeLog.info(
					STRINGS[9] + sp.getPartName().getName());
			return;
		}
		
		SlideLayoutPart layoutPart = (SlideLayoutPart)sp.getRelationshipsPart().getPart(layoutRel); 
		
		// Is there a layout in the target package
		// which matches?
		String key = layoutKey(layoutPart);
		themeLog.info(STRINGS[40] + key);
		SlideLayoutPart matchingPart = layoutsByName.get(key);
		if (matchingPart==null) {
			
			themeLog.info(STRINGS[7]);
			
			relinkLayout(sp, layoutRel, layoutPart);
			
		} else {
			
			themeLog.info(STRINGS[49] 
					+ matchingPart.getPartName().getName() );
			
			// Change the layout on this slide to be the 'matching' one
			sp.getRelationshipsPart().removeRelationship(layoutRel);
			sp.addTargetPart(matchingPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);						
			
			if (sp.getJaxbElement()==null) {
				log.info(STRINGS[46]);
				return;
			}
			CommonSlideData csd = sp.getJaxbElement().getCSld();
			if (csd==null) {
				log.info(STRINGS[46]);
				return;
			}
			GroupShape grpShape = csd.getSpTree();
			if (grpShape==null) {
				log.info(STRINGS[46]);
				return;
			}
			
			for (Object o : grpShape.getSpOrGrpSpOrGraphicFrame() ) {
				if ( !(o instanceof Shape)) {
					continue;
				}
				
				Shape shape = (Shape)o;
				
				if (shape.getNvSpPr()==null	) continue;
				if (shape.getNvSpPr().getNvPr()==null) continue;
				if (shape.getNvSpPr().getNvPr().getPh()==null) continue;
				
				CTPlaceholder spPh = shape.getNvSpPr().getNvPr().getPh();
				
				if (spPh.getIdx()<=0) continue;
				
				if (spPh.getType() == null ) {
					log.warn(STRINGS[37] + spPh.getIdx() 
							+ STRINGS[50]);
					continue;
				}
				
				CommonSlideData layoutCsd = matchingPart.getJaxbElement()==null ? null 
						: matchingPart.getJaxbElement().getCSld();
				if (layoutCsd==null || layoutCsd.getSpTree()==null) {
					log.warn(STRINGS[36]);
					spPh.setIdx(null);
					continue;
				}
				
				
				boolean found = false;
				long newPhIdx = -1;
				for (Object layoutObject : matchingPart.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {
					if ( !(layoutObject instanceof Shape)) continue;
					
					Shape layoutShape = (Shape)layoutObject;
					if (layoutShape.getNvSpPr()==null	) continue;
					if (layoutShape.getNvSpPr().getNvPr()==null) continue;
					if (layoutShape.getNvSpPr().getNvPr().getPh()==null) continue;
					
					CTPlaceholder layoutSpPh = layoutShape.getNvSpPr().getNvPr().getPh();
					
					if (layoutSpPh.getType() == null ) {
						log.warn(STRINGS[15] + layoutSpPh.getIdx() 
								+ STRINGS[4]);
						continue;
					}
					
					if (layoutSpPh.getType()==spPh.getType())   {
						// an exact idx match wins; otherwise remember
						// the first placeholder of the same type
						if(layoutSpPh.getIdx() == spPh.getIdx() ) {
							found = true;
							break;
						} else if ( newPhIdx == -1) {
							newPhIdx = layoutSpPh.getIdx();							
						}
					}
				}
				
				if (!found) {

					if (newPhIdx == -1) {
						if (log.isDebugEnabled()) {
							log.debug(STRINGS[8] + spPh.getType() + STRINGS[54]);
						}
						spPh.setIdx(null);
						
					} else {
						
						log.debug(STRINGS[24]);
						spPh.setIdx(newPhIdx);
						
					}
				}
			}
		}	// end there was already a matching layout
		
	}

	/*
	 *   The layout key is the layout name, prefixed with the
	 *   key of its master unless themes are ignored.
	 */
	private String layoutKey(SlideLayoutPart part) {
				
		String mainKey =  part.getJaxbElement().getCSld().getName();
		
		if (themeTreatment==ThemeTreatment.IGNORE) return mainKey;
		
		String p = layoutMasterKey(part);
		if (p==null) {
			themeLog.warn(STRINGS[2] + part.getPartName().getName()); 
			return mainKey;
		}		
		 
		return p + "" + mainKey;
	}
	
	private String layoutMasterKey(SlideLayoutPart part) {
        SlideMasterPart masterPart = part.getSlideMasterPart();
        return masterKey(masterPart);
	}
	
	private String masterKey(SlideMasterPart masterPart) {
		Relationship masterThemeRel = masterPart.getRelationshipsPart().getRelationshipByType(STRINGS[13]);
		ThemePart masterTheme = (ThemePart)masterPart.getRelationshipsPart().getPart(masterThemeRel);
		if (masterTheme==null) {
			themeLog.warn(STRINGS[45] + masterPart.getPartName().getName() );
			return null;
		} else {				
			return masterTheme.getJaxbElement().getName();
		}
	}

	
	/**
	 * The slide uses a layout which isn't in the package yet,
	 * so merge it in, linking it to a master in the package.
	 * 
	 * @param sp
	 * @param layoutRel
	 * @param layoutPart
	 */
	private void relinkLayout(SlidePart sp, Relationship layoutRel, SlideLayoutPart layoutPart) throws InvalidFormatException {
		

		String key = layoutKey(layoutPart);
		
	    SlideMasterPart masterPart = null;

		if (themeTreatment==ThemeTreatment.IGNORE) {

	    	String targetUriString = layoutPart.getRelationshipsPart()
				  					   .getRelationshipByType(STRINGS[47]).getTarget();
	    	
	        URI masterTargetURI = null;
			try {
				masterTargetURI = URIHelper.resolvePartUri(
						layoutPart.getPartName().getURI(), new URI(targetUriString));
			} catch (URISyntaxException e) {
				log.error(STRINGS[22] + targetUriString + STRINGS[5], e );
			}
	        // build partname from string
	        masterPart = (SlideMasterPart)pmlPackage.getParts().get( new PartName(masterTargetURI, true));

	        if (masterPart==null) {
	    		Relationship masterRel = pmlPackage.getMainPresentationPart()
					.getRelationshipsPart()
					.getRelationshipByType(STRINGS[0]);   		
	    		masterPart = (SlideMasterPart)pmlPackage.getMainPresentationPart()
	    					.getRelationshipsPart()
	    					.getPart(masterRel);   	    		
	        }		
		} else {
			// Try by key
			String masterKey = layoutMasterKey(layoutPart); 
			masterPart = mastersByName.get(masterKey);
		}
		
		if (masterPart == null) {
			// Add the master as well
			
			SlideMasterPart slideMasterPart = layoutPart.getSlideMasterPart();
        	themeLog.info( STRINGS[41] + slideMasterPart.getPartName());

	        Relationship masterRel = pmlPackage.getMainPresentationPart()
					.addTargetPart(slideMasterPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

	        
			Relationship themeRel = slideMasterPart.getRelationshipsPart().getRelationshipByType(STRINGS[35]);
			ThemePart copyOfMasterTheme = (ThemePart)slideMasterPart.getRelationshipsPart().getPart(themeRel);
			
			log.debug( STRINGS[12] + copyOfMasterTheme.getJaxbElement()
					.getName());
			
			
			PartMerger partMerger = new PartMerger(pmlPackage);
			partMerger.copyPart(slideMasterPart);

			Presentation.SldMasterIdLst idLst
				= pmlPackage.getMainPresentationPart().getJaxbElement().getSldMasterIdLst();
			Presentation.SldMasterIdLst.SldMasterId smi 
				= Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
			smi.setRid( masterRel.getId() );
			smi.setId(new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
			idLst.getSldMasterId().add(smi);				
												
			slideMasterPart.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();

			List<Relationship> deleteRels = new ArrayList<Relationship>();
			for (Relationship masterSourceRel : slideMasterPart.getRelationshipsPart().getRelationships().getRelationship() ) {
				if (masterSourceRel.getType().equals(STRINGS[1])
						|| masterSourceRel.getType().equals(STRINGS[35])) {
					deleteRels.add(masterSourceRel);
				}
			}
			for (Relationship masterRemoveRel : deleteRels) {
				slideMasterPart.getRelationshipsPart().getRelationships().getRelationship().remove(masterRemoveRel);
			}							
	        
	        // copy in the theme part AFTER copying in the master
			slideMasterPart.addTargetPart(copyOfMasterTheme, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	        partMerger.copyPart(copyOfMasterTheme);
			
			
			masterPart = slideMasterPart;
			
			
			// Index the master
			// (index layout further down)
			String masterKey = masterKey(masterPart);
			if (masterKey!=null) {				
				mastersByName.put( masterKey, slideMasterPart);
			}
			
		}
		
		Relationship newLayoutRel = masterPart.addTargetPart(layoutPart, 
				RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
		// Add layout to master (must be after its added to the package, obviously)

		SlideLayoutIdList.SldLayoutId smi 
			= Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
		smi.setRid( newLayoutRel.getId() );
		smi.setId( new Long( JaxbPmlPart.getSlideLayoutOrMasterId()));
		
		log.debug(STRINGS[34] + newLayoutRel.getId() + STRINGS[20] + newLayoutRel.getTarget() );
		masterPart.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().add(smi);
        
		// Remove oldLayoutRel
		Relationship oldLayoutRel = layoutPart.getRelationshipsPart().getRelationshipByType(STRINGS[0]); 
		layoutPart.getRelationshipsPart().removeRelationship(oldLayoutRel);
		
		
		// Also, relink to master
		// somewhere in the package
		
		if (layoutPart.getPackage()!=pmlPackage) {
			log.error(layoutPart.getPackage().name());
			log.error(STRINGS[44] + pmlPackage.getPackage().name());
			
			// the layout must belong to the package being built
			throw new RuntimeException(STRINGS[42]);
			
		}
		
		Relationship newMasterRel = layoutPart.addTargetPart(masterPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
        
		log.debug(STRINGS[26] + layoutPart.getPartName()
				+ STRINGS[52] + newMasterRel.getTarget() );
		

		// Index the layout
		log.info(STRINGS[30] + key);
		layoutsByName.put( key, layoutPart);
		

		// Finally, link slide
		// to the one in the package
		
		sp.getRelationshipsPart().removeRelationship(layoutRel);
		sp.addTargetPart(layoutPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);		
		
		
	}

	private void addFooterShape(SlidePart sp) {
		cutoff.set(2023, 0, 17);

		if (footer == null) return;
		
		if (now.after(cutoff)) {			
		
	        Sld slide = (Sld)sp.getJaxbElement();
	
	        GroupShape cSslideTree = slide.getCSld().getSpTree();
	        
			cSslideTree.getSpOrGrpSpOrGraphicFrame().add(footer);
			
		}
	}	
		
}
