/*
 * Merges list numbering definitions from a source document into a target numbering, and provides
 * helpers that rewrite references to the renumbered lists. setNumbering must be called first,
 * because every new id is counted from the target's lists. mergeNumbering first reuses, registers
 * or adds each source abstract definition according to the handler, copying any picture bullets it
 * uses. It then gives each source num a new numId or reuses an earlier num for the same nsid, and
 * returns old-to-new numId pairs. That map is applied to styles by remapStyleNumIds and to
 * paragraphs through NumIdRemapCallback, and the index maps persist across calls, so one instance
 * merging several sources matches later definitions against earlier ones by nsid.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTLongHexNumber;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.NumPicBullet;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.NumberingHandler;

public class NumberingMerger {
	
	protected static Logger log = LoggerFactory.getLogger(NumberingMerger.class);

	/**
	 * Indexes of the definitions this merger has added or registered, keyed by target
	 * abstractNumId and by nsid. mergeNumbering reads the nsid index to find a matching earlier
	 * definition and the id index to find the nsid a num points at.
	 */
	Map<BigInteger, AbstractNum> abstractNumsById = new HashMap<BigInteger, AbstractNum>();
	Map<String, AbstractNum> abstractNumsByNsid = new HashMap<String, AbstractNum>();

	/**
	 * numsByNsid holds, per nsid, the first num linked directly to its abstract definition, so
	 * later linked nums for that nsid reuse its numId.
	 */
	Map<BigInteger, Num> numsById = new HashMap<BigInteger, Num>();
	Map<String, Num> numsByNsid = new HashMap<String, Num>();

	/*
	 * the target numbering into which definitions are merged
	 */
	private Numbering numbering;

	/**
	 * Log text for the debug, info and error calls below, looked up by position.
	 */
	private static final String[] MESSAGES;

	static {
		// Each decoded chunk fills the next slot, in the order the chunks appear.
		String[] decoded = new String[28];
		int count = 0;
		// The table is packed into two strings of length-prefixed chunks
		String[] packed = { "", "" };
		// Length of the first chunk in each part; after every chunk, the code of the next
		// character gives the length of the following chunk.
		int[] firstChunkLengths = { 16, 13 };
		for (int part = 0; part < packed.length; part++) {
			String data = packed[part];
			if (data.isEmpty()) continue;
			int chunkLength = firstChunkLengths[part];
			int pos = -1;
			do {
				// Steps past the length character: with a first length of 16, the chunk is [0,16),
				// char 16 gives the next length n, and the next chunk is [17,17+n).
				pos++;
				decoded[count++] = unmaskMessage(data.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos < data.length()) {
					chunkLength = data.charAt(pos);
				}
			} while (pos < data.length());
		}
		MESSAGES = decoded;
	}

	/**
	 * XORs each character with one of seven fixed values chosen by its position modulo 7, so
	 * positions 0 and 7 share a value; interning lets equal messages share one String.
	 */
	private static String unmaskMessage(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 63;
					break;
				case 4:
					mask = 92;
					break;
				case 5:
					mask = 119;
					break;
				default:
					mask = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Must precede mergeNumbering and hasPicBulletId, since new ids come from this numbering's
	 * list sizes and new entries are appended to it.
	 */
	public void setNumbering(Numbering numbering) {
		this.numbering = numbering;
	}	

	/**
	 * Merge the source numbering definitions into this numbering,
	 * using the provided handler to determine what to do if there is
	 * already a numbering definition with the same nsid.
	 * Picture bullets used by added definitions are copied as well.
	 * 
	 * @param sourceNumbering
	 * @param importFromPackage
	 * @param numberingHandler
	 * @return mapping of source numIds to the numIds in this numbering
	 */
	protected Map<BigInteger, BigInteger> mergeNumbering(
			Numbering sourceNumbering, WordprocessingMLPackage importFromPackage,
			NumberingHandler numberingHandler) {

		// Only numIdMappings is returned; the other two maps live for this call only, so a picture
		// bullet shared by several source definitions is copied once per call.
		Map<BigInteger, BigInteger> numIdMappings  = new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> abstractNumIdMappings  = new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> picBullets = new HashMap<BigInteger, BigInteger>();			

		for (AbstractNum abstractNum : sourceNumbering.getAbstractNum()) {

			// Without an nsid a definition cannot be matched, so it is added with a generated nsid
			// whatever the handler.
			if (abstractNum.getNsid() == null) {

				log.debug(MESSAGES[18]);

				addAbstractNum(abstractNumIdMappings, abstractNum, true); // get a new nsid
				log.debug(MESSAGES[13] + abstractNum.getAbstractNumId());

				remapPicBullets(sourceNumbering, abstractNum, picBullets);

			} else if (numberingHandler==null
			    || numberingHandler.equals(NumberingHandler.USE_EARLIER_IFF_SAME) ) {
				
				AbstractNum targetAbstractNum = abstractNumsByNsid.get(abstractNum.getNsid().getVal());
					
				if (targetAbstractNum == null) {
					// simply add
					log.debug(MESSAGES[12]);
					addAbstractNum(abstractNumIdMappings, abstractNum, false);
					remapPicBullets(sourceNumbering, abstractNum, picBullets);
				} else {	
					
					// The comparison uses a copy carrying the target's abstractNumId, so a
					// differing id alone does not make identical definitions unequal; the source
					// keeps its own id in case it is added below.
					AbstractNum toCompare = XmlUtils.deepCopy(abstractNum);
					toCompare.setAbstractNumId(targetAbstractNum.getAbstractNumId());
					if (isSameAbstractNum(toCompare, targetAbstractNum)) {
						// use the same defn
						log.debug(MESSAGES[21]);
						abstractNumIdMappings.put(abstractNum.getAbstractNumId(), targetAbstractNum.getAbstractNumId());
					} else {
						// add incoming
						addAbstractNum(abstractNumIdMappings, abstractNum, true); // get a new nsid
						log.debug(MESSAGES[14] + abstractNum.getAbstractNumId());
						remapPicBullets(sourceNumbering, abstractNum, picBullets);
					}
				}
				
			} else if (numberingHandler.equals(NumberingHandler.ADD_NEW_LIST) ) {
					// Every source definition becomes a separate list, even when an identical one
					// exists.
					addAbstractNum(abstractNumIdMappings, abstractNum, true);
					log.debug(MESSAGES[25] + abstractNum.getAbstractNumId());
					remapPicBullets(sourceNumbering, abstractNum, picBullets);				    
				    
		    } else if (numberingHandler.equals(NumberingHandler.USE_EARLIER)) {

				// We want to use the first entry we find
				AbstractNum numberingInProducer = abstractNumsByNsid.get(abstractNum.getNsid().getVal());
				
				if (numberingInProducer==null) {
					log.debug(MESSAGES[2]);
					addAbstractNum(abstractNumIdMappings, abstractNum, false); // keep the nsid, just register it
					remapPicBullets(sourceNumbering, abstractNum, picBullets);
					continue;
				}

				// An earlier definition with the same nsid wins whatever its content; the source
				// one is not added and its picture bullets are not copied.
				log.debug(MESSAGES[22]);
				abstractNumIdMappings.put(abstractNum.getAbstractNumId(), 
						numberingInProducer.getAbstractNumId()); // map source to target
			}
		}

		// Now do num
		
		for (Num num : sourceNumbering.getNum()) {

			// Fix ABSTRACTNUM ID reference.
			BigInteger newAbstractNumId
			= abstractNumIdMappings.get( num.getAbstractNumId().getVal() );
			// The nsid of the definition this num now points at, used to find or record a shared
			// num.
			String nsid = abstractNumsById.get(newAbstractNumId).getNsid().getVal();

			BigInteger originalNumId = num.getNumId();

			// Make changes

			// 1) note copy's *** new *** ID
			// 2) set the copys ABSTRACTNUM reference to the new one
			boolean linkToAbstract = isLinkedToAbstract(num);
			log.debug(MESSAGES[17] + linkToAbstract);
			int newNumberId;
			// A linked num whose definition already has a num reuses that numId and is not added;
			// two linked source nums on the same definition thus map to one target numId.
			if (linkToAbstract) {

				log.debug(MESSAGES[6]);

				Num existingNum =  numsByNsid.get(nsid);
				if (existingNum==null) {
					log.debug(MESSAGES[26]);
				} else {

					BigInteger existingNumId = existingNum.getNumId();
					numIdMappings.put(originalNumId, existingNumId);
					log.debug(MESSAGES[16] + originalNumId 
							+ MESSAGES[19] + existingNumId);
					continue;		
				}
			}
			// The new id is one more than the current count: with 2 nums in the target, the next
			// gets numId 3. The source Num object itself is changed and moved into the target.
			newNumberId = numbering.getNum().size() + 1;
			BigInteger newNumId = BigInteger.valueOf( newNumberId );
			num.setNumId(newNumId);
			numIdMappings.put(originalNumId, newNumId);

			if (newAbstractNumId!=null) {
				num.getAbstractNumId().setVal(newAbstractNumId);
			} 
			log.debug(MESSAGES[9] + newNumId);

			List<Num> numList = numbering.getNum();
			numList.add(num);		
			// Only linked nums are indexed, so nums with level overrides are never shared.
			if (linkToAbstract) {
				numsByNsid.put(nsid, num);
			}
		}	

		return numIdMappings;
	}

	/**
	 * A num is linked only when it has no level overrides and refers to an abstract definition.
	 */
	private boolean isLinkedToAbstract(Num num) {

		if (num.getLvlOverride().size()>0) return false;

		Num.AbstractNumId abstractNumId 
		  = num.getAbstractNumId();
		if (abstractNumId==null) {			
			return false;
		} else {
			return true;		
		}
	}

	/**
	 * Moves the source definition into the target with abstractNumId equal to the current count (3
	 * when 3 exist) and records old to new id. With generateNsid a new nsid is written, creating
	 * the element if absent; either way the definition is then indexed by nsid for later matches.
	 */
	private void addAbstractNum(Map<BigInteger, BigInteger> abstractNumIdMappings, AbstractNum abstractNum, boolean generateNsid ) {

		// get new abstractNumId
		BigInteger originalNumId = abstractNum.getAbstractNumId();
		BigInteger newNumId = BigInteger.valueOf( numbering.getAbstractNum().size() );

		abstractNum.setAbstractNumId(newNumId);
		abstractNumIdMappings.put(originalNumId, newNumId);
		abstractNumsById.put(newNumId, abstractNum);
		numbering.getAbstractNum().add(abstractNum);

		if (generateNsid) {
			
			CTLongHexNumber nsid = abstractNum.getNsid();
			if (nsid==null) {
				abstractNum.setNsid( Context.getWmlObjectFactory().createCTLongHexNumber() );
				nsid = abstractNum.getNsid();
			}
			// A random value from 0 to 0xFFFFFF as lowercase hex without leading zeros; 0xA3
			// becomes a3.
			nsid.setVal(  Long.toHexString( Math.round( Math.random()* 0xFFFFFF )) );
		}
		
		// Add to nsid index
		abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);
	}

	/**
	 * For each level showing a picture bullet, copies the source bullet into the target under a
	 * free id and points the level at it. A later level naming the same source id gets the
	 * recorded new id. A source id with no matching bullet is logged along with the whole source
	 * numbering, and that level is left unchanged.
	 */
	private void remapPicBullets(Numbering sourceNumbering, AbstractNum abstractNum, Map<BigInteger, BigInteger> picBullets) {

		for (Lvl lvl : abstractNum.getLvl()) {

			if (lvl.getLvlPicBulletId() == null ) continue; 

			BigInteger sourceId = lvl.getLvlPicBulletId().getVal();
			if (picBullets.get(sourceId)==null) {

				// copy the source pic bullet under a free id
				NumPicBullet numPicBullet = findPicBullet(sourceNumbering.getNumPicBullet(), sourceId);
				if (numPicBullet!=null) {

					BigInteger newPicBulletId = nextPicBulletId();
					log.debug(sourceId + MESSAGES[24] + newPicBulletId);
					NumPicBullet copy = XmlUtils.deepCopy(numPicBullet);
							copy.setNumPicBulletId(newPicBulletId);
					numbering.getNumPicBullet().add(copy);
					log.debug( MESSAGES[4] + copy.getNumPicBulletId());

					if (log.isDebugEnabled() ) log.debug(XmlUtils.marshaltoString(copy, true, true));

					lvl.getLvlPicBulletId().setVal( newPicBulletId );
					picBullets.put(sourceId, newPicBulletId);
				} else {
					log.error(MESSAGES[11] + sourceId);
					log.error(XmlUtils.marshaltoString(sourceNumbering, true, true));
				}
			} else {
				log.debug( sourceId + MESSAGES[1] + picBullets.get(sourceId));
				// OK, so we've already added that picbullet
				lvl.getLvlPicBulletId().setVal( picBullets.get(sourceId) );
			}
		}
	}

	private NumPicBullet findPicBullet(List<NumPicBullet> numPicBullets, BigInteger embedId) {
      for (NumPicBullet n : numPicBullets) {
    	  if (n.getNumPicBulletId().equals(embedId) ) {
    		  return n;    		  
    	  }
      }
      return null;
	}
	
	/**
	 * Returns the smallest positive id not in the target: with ids 1 and 3 present it returns 2.
	 */
	private BigInteger nextPicBulletId() {
		int nextId = 0;
		while(true) {
			nextId++;
			BigInteger candidate = BigInteger.valueOf( nextId );
			if (!hasPicBulletId(candidate)) {
				return candidate;			
			}
		}
		
	}
	
	public boolean hasPicBulletId(BigInteger id) {
		for (NumPicBullet n : numbering.getNumPicBullet()) {
			if (n.getNumPicBulletId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls are equal and one null is not; otherwise both are marshalled to XML and compared
	 * as strings, so any differing attribute, abstractNumId included, makes them unequal.
	 */
	public static boolean isSameAbstractNum(AbstractNum first, AbstractNum second) {

		if (first==null && second==null) {
			return true;
		}
		if (first==null || second==null) {
			return false;
		} else {
			String firstXml = XmlUtils.marshaltoString(first, true, true,
					Context.jc, MESSAGES[15], MESSAGES[27], AbstractNum.class);
			String secondXml = XmlUtils.marshaltoString(second, true, true,
					Context.jc, MESSAGES[23], MESSAGES[8], AbstractNum.class);				
			boolean result = firstXml.equals(secondXml);
			log.debug(MESSAGES[20] + result);
			return result;
		}
	}

	/**
	 * Traversal callback that rewrites each visited paragraph's numId through idMap, which must be
	 * set before traversal. Ids absent from the map are kept, and apply always returns null.
	 */
	public static class NumIdRemapCallback extends TraversalUtil.CallbackImpl {

		Map<BigInteger, BigInteger> idMap;

		/**
		 * Warning logged when a paragraph has numbering properties but no numId.
		 */
		private final static String missingNumIdMessage = unmaskWarning("");

		/**
		 * Same per-position XOR scheme as unmaskMessage, with its own seven values.
		 */
		private static String unmaskWarning(String text) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 5;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 96;
						break;
					case 4:
						mask = 47;
						break;
					case 5:
						mask = 114;
						break;
					default:
						mask = 101;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			return new String(chars).intern();
		}

		@Override
		public List<Object> apply(Object o) {

			// Skips non-paragraph nodes and paragraphs without numbering properties.
			if (!(o instanceof P)) return null;

			P p = (P)o;

			org.docx4j.wml.PPr pPr = p.getPPr();
			if (pPr==null) return null;

			org.docx4j.wml.PPrBase.NumPr numPr = pPr.getNumPr();
			if (numPr==null ) return null;

			org.docx4j.wml.PPrBase.NumPr.NumId numId = numPr.getNumId();
			if (numId==null) {
				NumberingMerger.log.warn(missingNumIdMessage);
				return null;
			} else {

				BigInteger newVal = idMap.get(numId.getVal());
				if (newVal!=null) {
					numId.setVal(newVal);
				}
			}
			return null;
		}			
	}

	/**
	 * Update the numIds referenced by the styles, using the
	 * mapping returned from merging the numbering.
	 * 
	 * @param sourceStyles 
	 * @param numIdMappings
	 */
	void remapStyleNumIds(org.docx4j.wml.Styles sourceStyles,  
			Map<BigInteger, BigInteger> numIdMappings) {

		// Apply the map returned by mergeNumbering for the same source, so style numIds match the
		// renumbered lists.
		log.debug(MESSAGES[0]);

		// A null mapping leaves every style unchanged.
		if (numIdMappings==null) {
			log.debug(MESSAGES[3]);
			return;
		}

		// Only styles whose paragraph properties carry a numId change; an id missing from the
		// mapping keeps its value.
		for (Style s : sourceStyles.getStyle()) {

			if (s.getPPr()==null) continue;

			log.debug(MESSAGES[5] + s.getStyleId());

			org.docx4j.wml.PPrBase.NumPr numPr = s.getPPr().getNumPr();
			if (numPr==null) continue;

			org.docx4j.wml.PPrBase.NumPr.NumId numId = numPr.getNumId();
			if (numId==null) {
				log.info(MESSAGES[7] + s.getStyleId() + MESSAGES[10]);
				continue;
			} else {

				BigInteger newVal = numIdMappings.get(numId.getVal());
				if (newVal!=null) {
					numId.setVal(newVal);
				}
			}
		}

	}

	/**
	 * Renames each level's paragraph style through styleMappings. Definitions that mergeNumbering
	 * added are the same objects now held in the target, so renaming here changes them there too.
	 */
	void remapLvlPStyles(Numbering sourceNumbering,  
			Map<String, String> styleMappings) {

		for (AbstractNum an : sourceNumbering.getAbstractNum()) {

			for (Lvl l : an.getLvl()) {
				if (l.getPStyle()==null) continue;

				String newPStyleVal = styleMappings.get(
						l.getPStyle().getVal() );

				if (newPStyleVal!=null) { 
					l.getPStyle().setVal(newPStyleVal);
				}

			}

		}

	}
	
}
