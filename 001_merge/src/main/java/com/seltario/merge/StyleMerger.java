/*
 * Walks a docx4j WordprocessingML content tree and, for paragraphs and runs inside tables,
 * replaces their style references with flattened variants that merge each style's basedOn chain
 * into one style. A caller indexes the source styles with indexStyles, supplies the target Styles
 * and a candidate set, sets defaultStyleId, then calls walkJAXBElements. apply handles each node,
 * while a stack of enclosing tables gives it context. resolveStyleId reuses a candidate that
 * areStylesEquivalent accepts, or else appends a new style to the target list. A renamed default
 * paragraph style's justification or font size is copied as direct formatting when the innermost
 * table style does not set it.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger {

	protected static Logger log = LoggerFactory.getLogger(StyleMerger.class);
	
	public static class StyleConflictResolver extends TraversalUtil.CallbackImpl {

		private static final String[] STRINGS;

		// Decodes the packed string table (length-prefixed segments, XOR with a 7 char key)
		static {
			// Output table of 39 slots; count advances once per decoded segment, so the packed
			// data must hold no more segments than that.
			String[] decoded = new String[39];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			// Length of the first segment; every later length is read from the char that follows
			// the previous segment.
			int segmentLength = '\u001b';
			int index = -1;
			boolean lastPart = false;
			while (true) {
				if (packed.isEmpty()) break;
				// The pre-increment steps past the length char, so the substring starts right
				// after it; on the first pass it moves -1 to 0.
				index++;
				char[] chars = packed.substring(index, index + segmentLength).toCharArray();
				int k = 0;
				do {
					int key;
					// The key repeats every seven chars and is chosen by the position k within the
					// current segment, so it restarts at 0 for each segment.
					switch (k % 7) {
						case 0:
							key = 88;
							break;
						case 1:
							key = 5;
							break;
						case 2:
							key = 84;
							break;
						case 3:
							key = 66;
							break;
						case 4:
							key = 123;
							break;
						case 5:
							key = 113;
							break;
						default:
							key = 16;
							break;
					}
					chars[k] = (char) (chars[k] ^ key);
					k++;
				} while (k < chars.length);
				decoded[count++] = new String(chars).intern();
				index += segmentLength;
				// When chars remain, the char at index is the next segment length, and the loop
				// continues from it.
				if (index < packedLength) {
					segmentLength = packed.charAt(index);
					continue;
				}
				// The first block is exhausted here; lastPart makes the loop stop after the second
				// block instead of starting a third.
				if (lastPart) {
					break;
				}
				// continue with the second packed block
				lastPart = true;
				packed = "";
				packedLength = packed.length();
				segmentLength = '\n';
				index = -1;
			}
			STRINGS = decoded;
		}

		/**
		 * When true, paragraphs in tables whose style is not the default keep their style id.
		 */
		boolean inhibit = false;
		
		/**
		 * Must be set by the caller before walking; paragraphs with no pStyle value are given this
		 * id, and only this id triggers renaming plus jc and sz promotion.
		 */
		String defaultStyleId = null;
		
		// So we can see the table context
		private LinkedList<Tbl> tableStack = new LinkedList<Tbl>();
		
		/**
		 * Source styles by id, used to follow basedOn chains and to look up table styles.
		 */
		private Map<String, Style> stylesById=null;
		private Styles styles;
		
		/**
		 * Styles already resolved in this walk, keyed by the id that paragraphs now reference;
		 * getCurrentStyle reads from it.
		 */
		private HashMap<String, Style> styleCache = null;
				
		private String idPrefix = STRINGS[6];
		/**
		 * Appended to every generated id, so changing it between walks yields distinct variant
		 * names.
		 */
		public int nextIndex;
		
		public void indexStyles(Styles styles) {
			
			// Both maps are created here, so indexStyles must run before any walk, or later
			// lookups fail on null.
			stylesById = new HashMap<String, Style>();

			// For looking up styles we've created already
			styleCache = new HashMap<String, Style>();
			
	        for (Iterator<Style> iterStyle = styles.getStyle().iterator(); iterStyle.hasNext();) {
	            Style style = iterStyle.next();
	            
	            stylesById.put(style.getStyleId(), style);
	        }			

		}
		
        // So we can add new styles
		public void setStyles(Styles styles) {
			this.styles= styles;
		}
		
		public void setPrefix(String prefix) {
			this.idPrefix = prefix;
		}

		private Style resolvedStyle = null;
		public Style getResolvedStyle() {
			return resolvedStyle;
		}
		
		private Set<Style> candidateStyles = null;
		public Set<Style> getCandidateStyles() {
			return candidateStyles;
		}
		
		public void setCandidateStyles(Set<Style> styles) {
			this.candidateStyles = styles;
		}
		
		/**
		 * Maps a generated variant id to the id of the equivalent candidate that was reused
		 * instead, so repeat lookups skip the chain merge.
		 */
		private HashMap<String, String> resolvedIds = new HashMap<String, String>();

		/**
		 * Creates a new style if necessary 
		 */
		private String resolveStyleId(String styleId, String type) {
			
			if (log.isDebugEnabled() ) {
				if (styleId==null) {
					log.warn(STRINGS[25]);
				} else if (styleId.equals(defaultStyleId)) {
					log.debug(STRINGS[16] + styleId);
				} else {
					log.debug(styleId);					
				}				
			}


			// Does a mapping already exist?
			String newStyleId = styleId + STRINGS[23] + idPrefix + nextIndex;
			if (log.isDebugEnabled() ) {
				log.debug(STRINGS[15], newStyleId);	
			}
			
			
			// A hit means this variant was created earlier in the walk and already sits in the
			// target styles.
			Style styleVariant = styleCache.get(newStyleId);
			if (styleVariant!=null) {
				log.debug(STRINGS[5]);	
				return newStyleId;
			}
			String resolvedStyleId = resolvedIds.get(newStyleId);
			if (resolvedStyleId!=null) {
				if (log.isDebugEnabled() ) {
					log.debug(STRINGS[12] + resolvedStyleId);	
				}
				return resolvedStyleId;
			}
			
			
			// Construct the "required" style values
			List<Style> styleChain = new ArrayList<Style>();
			String currentStyleId = styleId;
			Style currentStyle;
			boolean complete = false;
			// Collects the style and its ancestors, nearest first; the walk stops at a style
			// without basedOn, at a null basedOn value, or at an id missing from stylesById.
			while (!complete) {

				currentStyle = stylesById.get(currentStyleId);
				if (currentStyle==null) {
					log.warn(STRINGS[31] + currentStyleId);
					complete = true;
				} else {
					
					styleChain.add(currentStyle);
					if (currentStyle.getBasedOn()==null) {
						complete = true; // including base style in the chain
					} else {
						// get its basedon
						currentStyleId = currentStyle.getBasedOn().getVal();
						complete = currentStyleId==null;
					}
				}				
			}
						
			// Do the math
			Style newStyle = Context.getWmlObjectFactory().createStyle();				
			newStyle.setType(type);
			// Applies from the root ancestor down to the requested style, so nearer styles
			// override inherited values.
			for (int i = styleChain.size()-1; i >= 0; i--) {	
				
				Style s = styleChain.get(i);
				
				if (log.isDebugEnabled() ) {
					log.debug(STRINGS[37] + XmlUtils.marshaltoString(s, true, true));									
				}
				StyleUtil.apply(s, newStyle);						
			}
			
			// Has a matching style already been made?
			for( Iterator<Style> iterStyle= candidateStyles.iterator(); iterStyle.hasNext(); ) {
				Style s = iterStyle.next();
				if  (s != null 
						&& areStylesEquivalent(s,newStyle)) {
					if (styleId.equals(defaultStyleId)) {
						resolvedStyle = s;
					}
					if (log.isDebugEnabled()) {
						log.debug(STRINGS[32], s.getStyleId());							
					}
					
					resolvedIds.put(newStyleId, s.getStyleId());
					styleCache.put(s.getStyleId(), s);
					return s.getStyleId();
				}
			}
			// Adding the new style to the candidates lets later styles with the same merged
			// properties reuse it.
			candidateStyles.add(newStyle);
			
			if (log.isInfoEnabled() && candidateStyles.size()>10) {
				log.info(candidateStyles.size() + STRINGS[38]);
			}
				
			// Add straight away!
			
			Style.Name name = Context.getWmlObjectFactory().createStyleName();
			name.setVal(newStyleId);
			newStyle.setName(name);
			newStyle.setStyleId(newStyleId);
			// Added to the target list at once, so the id written into the paragraph or run
			// already names an existing style.
			styles.getStyle().add(newStyle);
			
			styleCache.put(newStyleId, newStyle);
			
			if (log.isDebugEnabled() ) {
				log.debug(STRINGS[35], newStyleId);		
			}
			if (styleId.equals(defaultStyleId)) {
				resolvedStyle = newStyle;
			} else if (log.isDebugEnabled()) {
				log.debug(STRINGS[8], styleId, defaultStyleId);
			}
			log.debug(STRINGS[27] + XmlUtils.marshaltoString(newStyle, true, true));
			
			return newStyleId;
			
		}
		
		
		private String currentStyleId = null;
		
		private Style cachedStyle = null;
		private Style getCurrentStyle() {
			
			// Cached until walkJAXBElements clears it after each paragraph, so every run in one
			// paragraph shares the lookup.
			if (cachedStyle!=null) {
				return cachedStyle;
			}
			
			
			// currentStyleId is the id resolveStyleId returned, which it always put into
			// styleCache when it did not come from resolvedIds.
			cachedStyle = styleCache.get(currentStyleId);
			
			if (cachedStyle==null) {
				log.warn(STRINGS[18]);
				
				if (currentStyleId!=null) {
					log.debug(STRINGS[28] + currentStyleId);
				} else {
					log.debug(STRINGS[19] + currentStyleId);
				}
			}
			return cachedStyle;
		}
		
		
		private boolean renamed = false;
		public List<Object> apply(Object o) {
			
			// Paragraphs end with a non-null pPr and pStyle, and a missing style value becomes
			// defaultStyleId; style changes happen only inside a table.
			if (o instanceof P) {
				
				P p = (P)o;
				PPr pPr = p.getPPr();
				if (pPr==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr() );
				} 
				pPr = p.getPPr();

				if ( pPr.getPStyle()==null) {
					pPr.setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());				
				}			

				currentStyleId = p.getPPr().getPStyle().getVal();
				if (currentStyleId==null) {
					currentStyleId = defaultStyleId;
					p.getPPr().getPStyle().setVal(currentStyleId);
				}

				// Is it in a table?				
				if ( tableStack.size()>0 ) {
					
					if (currentStyleId.equals(defaultStyleId)) {

						log.debug(STRINGS[36]);
						
						// The default style is replaced by a renamed variant
						renamed = true;
						// The flag lets the later run visits in this paragraph know that its size
						// may need promoting.
						currentStyleId = resolveStyleId(currentStyleId, STRINGS[11]); 
						p.getPPr().getPStyle().setVal(currentStyleId);
						
						// A direct jc on the paragraph already wins over any style, so the style's
						// jc is copied only when none is present.
						boolean makeDirect = false;
						Jc jc = null;
						if (p.getPPr().getJc()!=null ) {
							log.debug(STRINGS[10]);
						} else {
							
							Style customCurrentStyle = getCurrentStyle();
							if (customCurrentStyle.getPPr()!=null
									&& customCurrentStyle.getPPr().getJc()!=null
									&& customCurrentStyle.getPPr().getJc().getVal() != null) {
								
								makeDirect = true;
								jc = customCurrentStyle.getPPr().getJc();
							} 		
						}
						
						
						if (makeDirect == true ) {
							
							// Table style
							TblPr tblPr = tableStack.peek().getTblPr();
							boolean tableStyleNotJustified= false;
							if (tblPr==null) {
								tableStyleNotJustified=true;
							} else if (tblPr.getTblStyle()==null
									|| tblPr.getTblStyle().getVal() == null) {
								// No table style
								tableStyleNotJustified=true;
							} else {
								String tableStyleId = tblPr.getTblStyle().getVal();
								Style tableStyle = stylesById.get(tableStyleId);
								if (tableStyle==null ) {
									log.debug(STRINGS[4], tableStyleId);
									tableStyleNotJustified=true;
								} else if (tableStyle.getPPr()==null ) {
									// no pPr to specify jc
									tableStyleNotJustified=true;								
								} else if (tableStyle.getPPr().getJc()==null) {
									// no jc
									tableStyleNotJustified=true;								
								}							
							}
							
							// Example: with no tblPr, or a table style lacking pPr or jc, the
							// renamed style's jc is set directly on the paragraph.
							if (tableStyleNotJustified) {
								log.debug(STRINGS[21]);
								p.getPPr().setJc(jc);
							}
						}
					} else if (!inhibit) {
						// Non-default paragraph styles in a table get a variant as well, but no jc
						// or size promotion.
						p.getPPr().getPStyle().setVal(resolveStyleId(currentStyleId, STRINGS[24]));	
					}
				}
				return null;
				
			} else if( o instanceof R) {
				
				R run = (R)o;
				
				if (run.getRPr()==null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr() );
				} 
				
				// Runs get an rPr in every case; rStyle is resolved only inside a table.
				RStyle rStyle = run.getRPr().getRStyle();
				if (rStyle!=null) {
					if (tableStack.size()>0) {
						rStyle.setVal(resolveStyleId(rStyle.getVal(), STRINGS[33]));	
					}					
				}
			} else {
				return null;
			}
			
			// Only runs reach this point, because paragraphs return earlier, so the R casts below
			// hold; runs outside tables also end here, through the next check.
			if ( tableStack.size()>0 && renamed==false) {
				// the paragraph style wasn't renamed, so nothing to do in the table cell
				log.debug(STRINGS[1], currentStyleId, defaultStyleId);				
				return null;
			}
			
			
			
			if ( tableStack.size()>0 ) {
				
				Style customCurrentStyle = getCurrentStyle();
								
				HpsMeasure currentSz = null;
				boolean setSize = false;
				// Size is promoted only when the run has no direct sz value and the paragraph's
				// resolved style has one.
				if (((R)o).getRPr().getSz()==null 
							|| ((R)o).getRPr().getSz().getVal()==null) {
					if (customCurrentStyle.getRPr()!=null
							&& customCurrentStyle.getRPr().getSz()!=null 
							&& customCurrentStyle.getRPr().getSz().getVal()!=null) {
						// the size comes from the style, so it may need to be set explicitly
						currentSz = customCurrentStyle.getRPr().getSz();
						setSize = true;
						log.debug(STRINGS[22]) ;	
					}
				}

				if (setSize) {			

					// Does the table style specify a size?
					boolean inherit = false;
					// Same test as for jc: a table style that sets sz keeps control, and otherwise
					// the style size is made direct.
					TblPr tblPr = tableStack.peek().getTblPr();
					if (tblPr==null) {
						inherit = true;
					} else if (tblPr.getTblStyle()==null
							|| tblPr.getTblStyle().getVal() == null) {
						// No table style
						inherit = true;
					} else {
						
						String tableStyleId = tblPr.getTblStyle().getVal();
						Style tableStyle = stylesById.get(tableStyleId);
						if (tableStyle==null ) {
							log.debug(STRINGS[0], tableStyleId);
							inherit=true;
						} else if (tableStyle.getRPr()==null ) {
							// no rPr to specify sz
							inherit=true;								
						} else if (tableStyle.getRPr().getSz()==null) {
							// no sz
							inherit=true;								
						}				
						
					}
					
					if (inherit) {
						((R)o).getRPr().setSz(currentSz);
					}
					
				}
			}
			
			return null;
		}
		
		@Override		
		public boolean shouldTraverse(Object o) {
			// Every branch returns true, so walkJAXBElements always descends into each child.
			if (!(o instanceof P)) {
				return true;
			} if (inhibit==false) {
				return true;
			} else {
				return true;
			}				
		}
		
		public void walkJAXBElements(Object parent) {
			
	        List children = getChildren(parent);
	        if (children != null) {
	            for (Object o : children) {
	                // Children may be JAXBElement wrappers; unwrapping lets the instanceof checks
	                // see P, R and Tbl.
	                o = XmlUtils.unwrap(o);

        			// apply runs before the children are visited, so a paragraph's currentStyleId
        			// and renamed flag are set when its runs are handled.
        			apply(o);  	// does whatever needs to be done

        			// Pushed before descending, so the table's own paragraphs see it as the
        			// enclosing table, and popped once its subtree is done.
        			if (o instanceof Tbl) {
        				tableStack.push((Tbl)o);
        			}
					if (shouldTraverse(o) ) {
						walkJAXBElements(o);					
					}
        			
        			// Reset after the paragraph's subtree, so the next paragraph looks up its own
        			// style again.
        			if (o instanceof P) {
        				cachedStyle = null;
        				renamed = false;
        			}
        			
        			if (o instanceof Tbl) {
        				tableStack.pop();
        			}
	            }
	        }
		}
		
		
		public static boolean areStylesEquivalent(Style existingStyleToMatch, Style newStyle) {
			
			log.debug(existingStyleToMatch.getStyleId() + STRINGS[30]);
			
			// Check based on.. if styles are based on different
			// things, don't bother doing the detailed check.
			if (existingStyleToMatch.getBasedOn()==null && newStyle.getBasedOn()!=null) {
				if (!newStyle.getBasedOn().getVal().equals(STRINGS[3])) {
					log.debug(STRINGS[9] + newStyle.getBasedOn());
					return false;
				}
			} else if (existingStyleToMatch.getBasedOn()!=null
					&& newStyle.getBasedOn()==null) {
				log.debug(STRINGS[14]);
				return false;
			} else if (existingStyleToMatch.getBasedOn()!=null
					&& newStyle.getBasedOn()!=null
					&& !existingStyleToMatch.getBasedOn().getVal().equals(newStyle.getBasedOn().getVal()) ) {
				log.debug(STRINGS[29]);
				return false;
			}
			
			// type must be present on both
			if ( existingStyleToMatch.getType()==null ) {
				log.warn(STRINGS[20]);				
				return false;
			} if ( newStyle.getType()==null ) {
				log.warn(STRINGS[20]);				
				return false;				
			} else if (!existingStyleToMatch.getType()
					.equals(newStyle.getType()) ) {
				log.debug(STRINGS[13]);
				return false;
			} else if (existingStyleToMatch.getType()
					.equals(STRINGS[24]) ) {
				
				if (StyleUtil.areEqual(existingStyleToMatch.getPPr(), newStyle.getPPr() ) ) {
					log.debug(STRINGS[2]);
				} else {
					log.debug(STRINGS[26]);
					return false;
				}
			}
			
			
			// Compare rPr content
			
			boolean result = StyleUtil.areEqual(existingStyleToMatch.getRPr(), newStyle.getRPr());
			if (result) {
					
				log.debug(STRINGS[34]);
				log.debug(STRINGS[7]);
				return true;
				
			} else {
				log.debug(STRINGS[17]);
				return false;
			} 		
			
		}		
		
	}

}
