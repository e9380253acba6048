package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Renames the parts of a presentation, so that their names are
 * unique, and updates relationship targets and content type
 * overrides accordingly.
 */
public class PartRenamer {

	protected static Logger log = LoggerFactory.getLogger(PartRenamer.class);

	private static final String[] STRINGS;

	static {
		String[] table = new String[40];
		int count = 0;
		count = decodeBlock("", '\u0014', table, count);
		decodeBlock("", 'I', table, count);
		STRINGS = table;
	}

	/**
	 * Splits the data into segments, each preceded by its length
	 * (the first length is given), and decodes each into the table.
	 */
	private static int decodeBlock(String data, char firstLength, String[] table, int count) {
		if (data.isEmpty()) return count;
		int length = data.length();
		int pos = 0;
		char segmentLength = firstLength;
		while (true) {
			table[count++] = decode(data.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= length) {
				return count;
			}
			segmentLength = data.charAt(pos);
			pos++;
		}
	}

	// XOR with a repeating seven-value sequence
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 7) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 30;
					break;
				case 4:
					key = 77;
					break;
				case 5:
					key = 122;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	PresentationMLPackage presentation;
	int partIndex;

	/*
	 * Iterate through the parts of this package,
	 * and their parts, and their parts, recursively.
	 * 
	 * When each part is first encountered, it is renamed,
	 * and relationship targets are replaced accordingly.
	 */
	
	
	// parts already processed
	protected Set<Part> visitedParts = new HashSet<Part>();


	public PartRenamer(PresentationMLPackage presentation, int partIndex) {
		this.presentation = presentation;
		this.partIndex = partIndex;
	}


	public void renameSlideParts() {
	
		RelationshipsPart rp =
			presentation.getMainPresentationPart().getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
		    if (r.getType().equals(STRINGS[37])) {
				log.info(STRINGS[33] + r.getTarget());
				
		    	Part part = rp.getPart(r);		    	
		    	if (part==null) {
		    		log.error(STRINGS[17] + r.getTarget());
		    		continue;
		    	}
		    		    	
		    	// Skip if we've already processed it.
				if (visitedParts.contains(part)) {
					log.warn(STRINGS[1] + r.getTarget() );
					continue; 
				}	
				log.info(STRINGS[18] + r.getTarget() );
				
				try {
					// Rename the part
					PartName oldPartName = part.getPartName();
					PartName newPartName = makeUniqueName(part.getPartName());
					part.rename(newPartName);
			
					// Tweak the relationship
					r.setTarget(toRelativeTarget(presentation.getMainPresentationPart(), 
							part.getPartName().getURI() ));
					
					// Update the parts list
					presentation.getParts().getParts().put(newPartName, part);					
					renameOverride(oldPartName.getURI(), newPartName.getURI() );
					
				} catch (InvalidFormatException e) {
					log.error(e.getMessage(), e);
				}
			

				// process any children
				processSlide( (SlidePart)part );

			} else  {
				log.info(STRINGS[34] + r.getTarget());		    	
				
				// Process it
				processPart(  rp.getPart(r)  );  
			}
		}		
		
	}


	/**
	 * Processes the parts related to a slide, renaming them, and
	 * patches the notes slide's relationship to the slide.
	 * 
	 * @param part
	 */
	private void processSlide( SlidePart part) {
		
		visitedParts.add(part);
		
		log.info(STRINGS[35] + part.getPartName() + "\n");
		
		RelationshipsPart rp =
			part.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship()) {
			
			log.info(STRINGS[28] + r.getTarget());						

		    if ((r.getTargetMode()!=null
			    && r.getTargetMode().equals(STRINGS[29]))
			    || r.getType().equals(STRINGS[13]) ) {
				// left as it is
			} else {
			
				Part relatedPart = rp.getPart(r);
				String oldTarget = r.getTarget();
				
		    	// Skip if we've already processed it.
				if (visitedParts.contains(relatedPart)) {
					log.info(STRINGS[5] + r.getTarget() );
				} else {
					if( relatedPart!=null ) {					
						log.debug(STRINGS[9] + relatedPart.getPartName().getName() ); 
							if(!r.getType().equals(STRINGS[38])){
								try {
									PartName partName = relatedPart.getPartName();  
									PartName newPartName = makeUniqueName(relatedPart.getPartName());		
									relatedPart.rename(newPartName);		
									r.setTarget(toRelativeTarget(part, 
											relatedPart.getPartName().getURI() ));
									
									log.info(oldTarget + STRINGS[0] + r.getTarget() );
									
									
									presentation.getParts().getParts().put(newPartName, relatedPart);					
									renameOverride(partName.getURI(), newPartName.getURI() );
								} catch (InvalidFormatException e) {
									log.error(e.getMessage(), e);
								}
							
							
								processPart( relatedPart );
							}
					} else {
						log.warn(STRINGS[12] + oldTarget);
						
						
						if (log.isDebugEnabled() ) {
							Throwable error = new Throwable() ;
							log.debug(STRINGS[7], error);
						}
					}
				}	
			}	
		
			// Patch relationship to slide
			NotesSlidePart notesPart =  part.getNotesSlidePart();
			if (notesPart!=null) {
				Relationship rNotes =  notesPart.getRelationshipsPart().
					getRelationshipByType(STRINGS[37]);
				if (rNotes==null) {
					log.info(notesPart.getPartName().getName() + STRINGS[24]);
				} else {
					rNotes.setTarget(toRelativeTarget(notesPart, 
							part.getPartName().getURI() ));				
				}
				
			}
		}
		
	}


	/**
	 * Recursively process the part
	 * @param part
	 */
	private void processPart( Part part) {
		
		if (part==null) {
			// missing part; just ignore and continue
			return;
		}
		
		if( visitedParts.contains(part) ) { 
			return; 
		}
		visitedParts.add(part);		
		
		
		log.info(STRINGS[8] + part.getPartName());
		
		RelationshipsPart rp =
			part.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship()) {
			
			log.info(STRINGS[31] + r.getTarget());			

		    if (r.getTargetMode()!=null
			    && r.getTargetMode().equals(STRINGS[16]) ) {
				// external target: nothing to rename
			} else {

				if(r.getType().equals(STRINGS[21])
						|| r.getType().equals(STRINGS[26])
						) {
					// process the related part, without renaming it
						processPart( rp.getPart(r) );
					continue;
				}

				if(r.getType().equals(STRINGS[37])
						|| r.getType().equals(STRINGS[21])
						|| r.getType().equals(STRINGS[2])
						|| r.getType().equals(STRINGS[36])
						|| r.getType().equals(STRINGS[6])
						) {
					// left as it is
					continue;
				}
				
				Part relatedPart = rp.getPart(r);
				String oldTarget = r.getTarget();
				
		    	// Skip if we've already processed it.
				if (visitedParts.contains(relatedPart)) {
					log.info(STRINGS[19] + r.getTarget() );
					continue;
				}
				
				if( relatedPart==null) {
					
					log.info(STRINGS[4] + oldTarget);
					
					
					String target = r.getTarget();
					
					URI uri = null;
					try {
						uri = URIHelper.resolvePartUri(part.getPartName().getURI(), new URI(r.getTarget()) );

					} catch (URISyntaxException e) {
						log.error(STRINGS[25] + r.getTarget() + STRINGS[20], e);
					}
					
					try {
								PartName partName = new PartName(uri, true);  
								partName = makeUniqueName(partName);		
								// Now set r's target
								r.setTarget(toRelativeTarget(part, 
										partName.getURI() ));
								
								log.info(target + STRINGS[23] + r.getTarget() );
								
					} catch (InvalidFormatException e) {
						log.error(STRINGS[3] + uri, e );
					}
					
				} else {
						
						try {
							PartName partName = relatedPart.getPartName();  
							PartName newPartName = makeUniqueName(relatedPart.getPartName());		
							relatedPart.rename(newPartName);		
							r.setTarget(toRelativeTarget(part, 
									relatedPart.getPartName().getURI() ));
							
							log.info(oldTarget + STRINGS[10] + r.getTarget() );
							
							
							presentation.getParts().getParts().put(newPartName, relatedPart);					
							renameOverride(partName.getURI(), newPartName.getURI() );
						} catch (InvalidFormatException e) {
							e.printStackTrace();
						}
						
					processPart( relatedPart );
				}	
			}	
		}
		
	}
	
	/**
	 * Return a URI string to put in the target, which
	 * makes sense in the context of the source's name.
	 */
	private String toRelativeTarget(Part source, URI targetURI) {
		
		
		URI sourceURI = source.getPartName().getURI();
		log.debug(STRINGS[22] + targetURI + STRINGS[27] + sourceURI);
		
		String relUri = URIHelper.relativizeURI(sourceURI, targetURI).toString();
		
		// from the package root, drop the leading slash
		if (sourceURI.getPath().equals("/") ) {
			if ( relUri.startsWith("/") ) {
			
				relUri = relUri.substring(1);
			} 
		}
		log.debug(STRINGS[30] + relUri);
	
		return relUri;
	}


	private PartName makeUniqueName(PartName oldPart) throws InvalidFormatException {

		
		String oldPartName = oldPart.getName();

		String folder = oldPartName.substring(0, oldPartName.lastIndexOf("/") + 1);
		String fileName = oldPartName.substring(oldPartName.lastIndexOf("/") + 1);
		
		PartName partName = new PartName(folder + ""
				+ partIndex + "" + fileName);

		log.info(oldPart.getName() + STRINGS[32] + partName);

		return partName;
	}

	/**
	 * Moves the content type override from the old part name
	 * to the new one.
	 * @param oldUri
	 * @param newUri
	 */
	private void renameOverride(URI oldUri, URI newUri) {
		
		ContentTypeManager ctm = presentation.getContentTypeManager();
		CTOverride removed = ctm.getOverrideContentType().remove(oldUri);

		if (removed==null ) return;
		removed.setPartName(newUri.toASCIIString() );
		ctm.addOverrideContentType(newUri, removed);
	}
	
	// TEST
	public static void main(String[] args) throws Exception {
		
		PresentationMLPackage pmlp =
				(PresentationMLPackage) OpcPackage.load(new File(System.getProperty(STRINGS[11]) + STRINGS[14]));
		(new PartRenamer(pmlp,3)).renameSlideParts();
			SaveToZipFile saver = new SaveToZipFile(pmlp);
			saver.save(new File(System.getProperty(STRINGS[39]) + STRINGS[15]));
	
	}

}
