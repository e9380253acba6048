/*
 * Pairs each CTAltChunk in a docx4j tree with the section properties in force for it.
 * walkJAXBElements visits children from last to first and calls apply on each node before
 * descending into it. apply replaces the shared sectPr whenever a paragraph carries its own
 * SectPr, and records each chunk with the current value. Because the walk runs in reverse, a chunk
 * gets the properties of the nearest later paragraph with a SectPr, or the constructor's when none
 * follows, and sections ends up in reverse document order.
 */
package com.seltario.merge.altchunk;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionAltChunkWalker extends TraversalUtil.CallbackImpl {
	protected static Logger log;
	private List<SectionAltChunk> sections = new ArrayList<SectionAltChunk>();
	
	/**
	 * These properties cover chunks after the last paragraph-level SectPr in the document, since
	 * the reverse walk meets those chunks first.
	 */
	public SectionAltChunkWalker(SectPr sectPr) {
		this.sectPr = buildSectPr(sectPr);
	}
	
	private SectPr sectPr;
	
	public List<SectionAltChunk> getSections() {
		return sections;
	}
		
	/**
	 * A fresh SectPr is built each time with only the page margins deep-copied, so the source tree
	 * is not changed through the result; the type value comes from the message table.
	 */
	private SectPr buildSectPr(SectPr sectPr) {
		
		// Only the section type and the page margins are carried over
		SectPr newSectPr = new SectPr();
		
		SectPr.Type type = new SectPr.Type();type.setVal(MESSAGES[8]);
		newSectPr.setType(type);
		
		if (sectPr==null ||sectPr.getPgMar()==null) {
			// Create
			newSectPr.setPgMar(Context.getWmlObjectFactory().createSectPrPgMar());
		} else {
			// Copy, keeping the existing margins
			newSectPr.setPgMar(XmlUtils.deepCopy( sectPr.getPgMar() )  );
			// Returning here keeps the copied margins, so the defaults below apply only to a newly
			// created PgMar, including when sectPr is null.
			return newSectPr;
		}			
		
		// Default margins for a newly created PgMar
		SectPr.PgMar pgmar = newSectPr.getPgMar();
		// Values are in twentieths of a point, so 1440 gives one-inch margins and 720 puts header
		// and footer half an inch from the edge.
		pgmar.setLeft(BigInteger.valueOf(1440));
		pgmar.setRight(BigInteger.valueOf(1440));
		pgmar.setTop(BigInteger.valueOf(1440));
		pgmar.setBottom(BigInteger.valueOf(1440));
		pgmar.setGutter(BigInteger.valueOf(0));
		pgmar.setHeader(BigInteger.valueOf(720));
		pgmar.setFooter(BigInteger.valueOf(720));						
		
		return newSectPr;		
	}
	
	@Override
	public List<Object> apply(Object o) {

		// We have to look at P to obtain the sectPr
		
		if (o instanceof P) {
			// is there a section change?
			P p = (P)o;
			if (p.getPPr()!=null && p.getPPr().getSectPr()!=null) {
				this.sectPr = this.buildSectPr(p.getPPr().getSectPr());
			}			
		} else if (o instanceof CTAltChunk) {
			// The chunk holds the SectPr object current at this moment; a later section change
			// builds a new object instead of altering this one.
			sections.add(new SectionAltChunk((CTAltChunk)o, this.sectPr));
		}
		return null;
	}

	// Walks the children last to first, unwrapping JAXBElement values
	public void walkJAXBElements(Object parent) { 

		List children = getChildren(parent);
		if (children == null) {
			return;
		}

		for (int i = (children.size() - 1); i >= 0; i--) {

			Object o = children.get(i);

			// Unwrapping means that both apply and the recursion see the wrapped value, not the
			// JAXBElement itself.
			if (o instanceof JAXBElement) {
				o = ((JAXBElement)o).getValue();					
				if (o instanceof Child) {						
					Child c = (Child)o;
					if (parent instanceof List) {
						// A list parent is only reported
						if (log.isDebugEnabled()) {
							if (c.getParent()==null) {
								log.debug(MESSAGES[9] + o.getClass().getName()); 
							} else {
								log.debug(MESSAGES[4] + o.getClass().getName() 
										+ MESSAGES[7] + c.getParent().getClass().getName());
							}
						}
					} else if (c.getParent() != parent) {
						// A missing parent is set; a different one is only reported
						if (c.getParent()==null) {
						    if (log.isWarnEnabled()) {
					        log.warn(MESSAGES[3] + o.getClass().getName());
						    }
				    		c.setParent(parent);							    
						} else if(log.isWarnEnabled())
						{
							log.warn( MESSAGES[0] + o.getClass().getName() 
									+ MESSAGES[2] + c.getParent().getClass().getName()
									+ MESSAGES[1] + parent.getClass().getName());																	
						}
						if (log.isInfoEnabled()) {
							log.info(MESSAGES[6] + parent.getClass().getName());        	
						}
					} 
				}
			} else if (log.isDebugEnabled()) {
				if (o instanceof Child) {
					Child c = (Child)o;
					if (c.getParent()==null) {
						log.debug(MESSAGES[3] + o.getClass().getName());
					} else if (c.getParent() != parent) {
						log.debug(MESSAGES[0] + o.getClass().getName() 
								+ MESSAGES[2] + c.getParent().getClass().getName()
								+ MESSAGES[10] + parent.getClass().getName());
					}
				} else {
					log.info(o.getClass().getName() + MESSAGES[5]);
				}
			}
			
			// apply runs on a node before its children are walked, so a paragraph's SectPr is
			// taken before anything inside that paragraph is visited.
			apply(o);   // ===  MAIN PART IN THIS METHOD     
			                                      
			if (shouldTraverse(o)) {
				walkJAXBElements(o);
			}
		}
	}
	

	static class SectionAltChunk {		
		public SectionAltChunk(CTAltChunk chunk,
				SectPr sectPr) {
			this.chunk = chunk;
			this.sectPr = sectPr;
		}
		private CTAltChunk chunk;
		public CTAltChunk getChunk() {
			return chunk;
		}
		private SectPr sectPr;
		public SectPr getSectPr() {
			return sectPr;
		}
	}
	
	private static final String[] MESSAGES;


    // Decodes the message table, then creates the logger
    static {
        // Decoding fills this local array, and MESSAGES and log are assigned together only on each
        // exit from the decode loop.
        String[] messages = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Each part is preceded by a char holding its length; after a part is decoded, pos moves
        // past it and the next length is read from data there.
        char partLength = '\n';
        int pos = -1;
        decode: while (true) {
            if (data.isEmpty()) { MESSAGES = messages; log = LoggerFactory.getLogger(SectionAltChunkWalker.class); break decode; }
            pos++;
            String part = data.substring(pos, pos + partLength);
            int mode = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int length = chars.length;
                int index = 0;
                // A part of at most one char is decoded once before the bound is checked
                boolean checkBound = length > 1;
                while (!checkBound || index < length) {
                    int key;
                    // Each char is XORed with a key chosen by its index modulo 7 from a fixed
                    // cycle of seven values.
                    switch (index % 7) {
                        case 0:
                            key = 105;
                            break;
                        case 1:
                            key = 46;
                            break;
                        case 2:
                            key = 33;
                            break;
                        case 3:
                            key = 24;
                            break;
                        case 4:
                            key = 103;
                            break;
                        case 5:
                            key = 37;
                            break;
                        default:
                            key = 113;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    checkBound = true;
                }
                String message = new String(chars).intern();
                // mode is -1 for the first block, so the default branch handles its parts; when
                // that block runs out, the second block is loaded and mode becomes 0, and decoding
                // ends once the second block is used up.
                switch (mode) {
                    case 0:
                        messages[count++] = message;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            break;
                        }
                        MESSAGES = messages;
                        log = LoggerFactory.getLogger(SectionAltChunkWalker.class);
                        break decode;
                    default:
                        messages[count++] = message;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            continue decode;
                        }
                        // Switch to the second block
                        data = "";
                        dataLength = "".length();
                        partLength = '\u0013';
                        pos = -1;
                        break;
                }
                pos++;
                part = data.substring(pos, pos + partLength);
                mode = 0;
            }
        }
    }
}
