/*
 * Merges paired block content controls in a document body: every control carrying an ID is
 * replaced in place by the children of the control whose tag value matches that ID, and the
 * tag-matched control is then removed. mergeSdtContent first walks the body with SdtCollector,
 * which records each qualifying SdtBlock together with the object that contains it, and records
 * fragment IDs and section properties in one document-ordered list. It then goes through that
 * list, optionally puts a copy of the following section break at the front of the moved content,
 * splices the content into the ID control's parent and deletes the tag control from its own
 * parent. accessorOf and ListContentAccessor give a uniform list view of a parent that is itself
 * an SdtBlock. All log text comes from the static strings table, which is filled when the class
 * loads.
 */
package com.seltario.merge.sdt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Replaces each content control found by ID with the content of the
 * content control whose tag value matches, and removes the latter.
 */
public class SdtMerger {
	
	/**
	 * Shared by all static methods and by the nested collector; most messages trace which branch
	 * the merge takes.
	 */
	protected static Logger logger = LoggerFactory.getLogger(SdtMerger.class);		
	
	/**
	 * Filled once by the class's static initializer; the index used at each log call picks the
	 * message.
	 */
	private static final String[] strings;

	/**
	 * Linear scan from start, inclusive, that returns the first SectPr found or null. Called with
	 * a key's own index, which holds a String, so the result is the next section break after that
	 * key. For [id1, sectPrA, id2] and start 0 it returns sectPrA.
	 */
	private static SectPr findSectPr(List<Object> keys, int start) {
		
		for (int j = start; j<keys.size(); j++) {

			Object k = keys.get(j);
			if (k instanceof SectPr) {
				return (SectPr)k;
			}
		}
		return null;
	}
	
	/*
	 * Go through body, putting SDT tags/ids/contents in to some
	 * maps, which we then use for doing the merging.
	 * 
	 * Section properties are recorded in the same ordered list
	 * as the IDs, so that the next one after a given ID can be found.
	 */
	static class SdtCollector extends TraversalUtil.CallbackImpl {
		
		// keyed by fragment ID
		Map<String, SdtEntry> entriesById;
		// keyed by a value from the tag's query string
		Map<String, SdtEntry> entriesByTag;
		
		// fragment IDs and SectPr objects, in document order
		List<Object> orderedKeys;

		/**
		 * Parent of the object being passed to apply; walkJAXBElements sets it just before each
		 * call.
		 */
		Object currentRoot;
		
		/**
		 * Its elements are the query-string keys that decide whether a control is recorded by ID,
		 * recorded by tag value, or ignored.
		 */
		private static final String[] queryKeys;
		
		static {
			// decodes the packed, XOR-masked string table
			String[] decoded = new String[4];
			int count = 0;
			String packed = "";
			int length = packed.length();
			int chunkLength = 25;
			int pos = -1;
			boolean secondPart = false;
			while (true) {
				if (packed.isEmpty()) break;
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int key;
					// The mask repeats every seven characters and restarts at the first key for
					// each chunk, because j starts again at 0.
					switch (j % 7) {
						case 0:
							key = 75;
							break;
						case 1:
							key = 44;
							break;
						case 2:
							key = 69;
							break;
						case 3:
							key = 125;
							break;
						case 4:
							key = 35;
							break;
						case 5:
							key = 70;
							break;
						default:
							key = 86;
							break;
					}
					chars[j] = (char) (chars[j] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < length) {
					// the length of the next chunk is stored in front of it
					chunkLength = packed.charAt(pos);
				} else if (!secondPart) {
					packed = "";
					length = packed.length();
					chunkLength = 22;
					pos = -1;
					secondPart = true;
				} else {
					break;
				}
			}
			queryKeys = decoded;
		}
		
		/**
		 * Pairs a control with the container it was found in, so the merge can later find it and
		 * splice around it.
		 */
		static class SdtEntry {
			SdtBlock block; 
			Object content;
			SdtEntry(SdtBlock block, Object content) {
				this.block = block;
				this.content = content;
			}
			
		}
		SdtCollector() {
			entriesById =  new HashMap<String, SdtEntry>();
			entriesByTag =  new HashMap<String, SdtEntry>();
			orderedKeys = new ArrayList<Object>();
		}
		
		/**
		 * Controls without properties or a tag are skipped. A control whose query string has
		 * queryKeys[3] is recorded by the value under queryKeys[0], and its ID also goes into
		 * orderedKeys. Otherwise, one with queryKeys[1] is recorded by the value under
		 * queryKeys[2]. A later duplicate key replaces the earlier map entry, but orderedKeys
		 * keeps both copies. The return value is not used by walkJAXBElements.
		 */
		@Override
		public List<Object> apply(Object o) {

			if (
				(o instanceof SdtBlock) && (((SdtBlock) o).getSdtPr()!=null)
			   && (((SdtBlock) o).getSdtPr().getTag()!=null) 
				) {

				Tag tag = ((SdtBlock) o).getSdtPr().getTag();
				QueryString qs = new QueryString();
				HashMap<String, String> queryStringMap = qs.parseQueryString(tag.getVal(), true);
				
				if (queryStringMap.containsKey(queryKeys[3])) {
					String fragmentID = queryStringMap.get(queryKeys[0] );
					entriesById.put(fragmentID, new SdtEntry((SdtBlock)o, currentRoot) );
					orderedKeys.add(fragmentID);
				} else if (queryStringMap.containsKey(queryKeys[1])) {
					entriesByTag.put(queryStringMap.get(queryKeys[2]), new SdtEntry((SdtBlock)o, currentRoot) );
				}

			} else if (o instanceof P) {
				
				// Only paragraphs that carry section properties add to the order; other paragraphs
				// end here.
				if (((P)o).getPPr()==null) return null;
				if (((P)o).getPPr().getSectPr()==null) return null;

				// Putting section breaks in the same list as the IDs lets findSectPr find the
				// break that follows a given ID.
				orderedKeys.add(((P)o).getPPr().getSectPr());
			}
			
			return null;
		}

	    /**
	     * Walk through list for this root
	     *
	     * @param root The root of the list
	     */
	    public void walkJAXBElements(Object root) {

	        // Overrides the library walk so that currentRoot can be tracked.
	        List children = getChildren(root);
	        if (children == null) {
	            return;
	        }

	        for (Object o : children) {

	            // If the child is wrapped in JAXBElement, get its value 
	            o = XmlUtils.unwrap(o);

	            // Set again for every child, because recursing into an earlier sibling leaves
	            // currentRoot pointing at that sibling.
	            currentRoot = root;   // this is the containing object
	            apply(o);
	            if ( shouldTraverse(o) )
	            	walkJAXBElements(o);
	        }
	    }		
		
	}
	
	public static void mergeSdtContent(Document document) {
		
		org.docx4j.wml.Body body = document.getBody();
		List contentParts = body.getContent();
		
		// Go through, putting SDT tags/ids/contents in to some
		// maps, which we then use for doing the merging.
		SdtCollector sdtCollector = new SdtCollector();
		// The constructor starts the walk over the body's list, so top-level controls are recorded
		// with that list as their container.
		new TraversalUtil(contentParts, sdtCollector);
		
		Set<String> keys = sdtCollector.entriesById.keySet();
		logger.info(strings[3] + keys.size() +  strings[4]);
		
		// Added after the walk, so the body's final section break comes last and applies to IDs
		// after the last paragraph-level break.
		if (body.getSectPr()!=null) {
			sdtCollector.orderedKeys.add(body.getSectPr());
		}
		
		// Go through the keys in document order
		int i = -1;
		for (Object keyObj : sdtCollector.orderedKeys) {
			i++; // for use with  findSectPr()
			// The loop counter i still advances on section breaks so that it stays equal to the
			// list index findSectPr needs.
			if (keyObj instanceof SectPr) continue; 
				
			String key = (String)keyObj;

			SdtCollector.SdtEntry tagEntry = sdtCollector.entriesByTag.get(key);
			// An ID that has no control with a matching tag is logged and left in place.
			if (tagEntry==null ) {
				logger.error(strings[18] + key);
				continue;
			} 
			
			// This is the tag control's live content list, so the insertion below and the later
			// splice use these same objects.
			List<Object> contents = tagEntry.block.getSdtContent().getContent();

			logger.debug(strings[14] + XmlUtils.marshaltoString(tagEntry.block));

			if (tagEntry.block.getSdtPr()!=null
					&& tagEntry.block.getSdtPr().getTag()!=null
					&& tagEntry.block.getSdtPr().getTag().getVal()!=null
					&& tagEntry.block.getSdtPr().getTag().getVal().contains(strings[31])  ) {
				
				logger.debug(strings[30]);
				
				
				// Find the next sectPr after this key
				SectPr sectPr = findSectPr(sdtCollector.orderedKeys, i );
				
				if (sectPr==null) {
					logger.warn(strings[37]);
				} else {
	
					logger.warn(strings[13]);
					P openingPara = new P();
					PPr ppr = new PPr();
					ppr.setSectPr(sectPr);
					openingPara.setPPr(ppr);
					
					// Placed at index 0, so the moved content starts with this section break.
					contents.add(0, openingPara);
				}
			}
			
			logger.debug(strings[36] + contents.size() );

			// Every String in orderedKeys was put into entriesById at the same moment, so this
			// lookup finds an entry.
			SdtCollector.SdtEntry sdtEntry = sdtCollector.entriesById.get(key);
			
			logger.info(strings[26] + key + strings[20] + sdtEntry.content.getClass().getName());

			// Put the contents in place of the content control found by ID
			ContentAccessor replacement=null;
			// A parent that is itself a control is viewed through accessorOf. A null result from
			// accessorOf, or a parent that is neither kind, falls through to the list and warning
			// branches below.
			if (sdtEntry.content instanceof ContentAccessor) {
				replacement = (ContentAccessor)sdtEntry.content; 
			} else if (sdtEntry.content instanceof SdtBlock) {
				replacement =  accessorOf((SdtBlock)sdtEntry.content);
			} 

			if (replacement!=null ) {
				
				logger.debug(strings[0]);
	
				// The parent list may hold the block inside a JAXBElement wrapper, so when
				// identity lookup fails the search is repeated on unwrapped elements.
				int indexP = replacement.getContent().indexOf(sdtEntry.block);
				boolean matched = false;
				if (indexP==-1) {
					
					logger.info(strings[15]);
					
					int count = 0;
					for (Object o : replacement.getContent()) {
						if (
								XmlUtils.unwrap(o).equals(sdtEntry.block) ) {
							indexP = count;
							break;
						}
						count++;
					}
				}
				// Ends the whole merge, not just this key, so any later keys are left unprocessed.
				if (indexP==-1) {
					logger.error(strings[21]);
					return;
				}
				
				logger.warn(strings[17] + indexP);
				replacement.getContent().remove(indexP);
				// List.addAll returns false only when contents is empty, so matched reports an
				// empty tag control.
				if (replacement.getContent().addAll(indexP, contents )) {
					matched=true;
				}
				
				if (!matched) {
					logger.warn(strings[28]);
				}

				if (logger.isDebugEnabled()) {

					if (contents.size()>0) {
						logger.info(strings[12] 
							+	XmlUtils.unwrap(contents.get(0)).getClass().getName());
					}
					
					if (sdtEntry.content instanceof SdtBlock) {

						Object o = ((SdtBlock)sdtEntry.content).getParent(); 
					
						if (o!=null) {
							logger.info(strings[24] + o.getClass().getName());
							logger.info(strings[22] + XmlUtils.unwrap(o).getClass().getName());
						}
					}
					try {
						logger.debug(strings[1] + XmlUtils.marshaltoString(sdtEntry.content));
					} catch (RuntimeException e) {
						Throwable cause = e.getCause();
						logger.error(cause.getMessage(), cause);
					}
				}
	
			} else if (sdtEntry.content instanceof ArrayList) {
				
				logger.debug(strings[33]);
				// Reached when the container is the body list itself rather than an element.
				ArrayList array = (ArrayList)sdtEntry.content; 

				
				int indexP = array.indexOf(sdtEntry.block);
				if (indexP==-1) {
					
					logger.info(strings[32]);
					
					int count = 0;
					while (count<array.size()) {
						Object o = array.get(count);
						if (XmlUtils.unwrap(o).equals(sdtEntry.block) ) {
							indexP = count;
							break;
						}
						count++;
					}
				}
				if (indexP==-1) {
					logger.error(strings[29]);
					return;
				}
				
				logger.warn(strings[8] + indexP);
				// Removing first and then inserting at the same index keeps the replacement where
				// the ID control was, for example at index 2 with siblings 0, 1 and the rest
				// unchanged.
				array.remove(indexP);
				array.addAll(indexP, contents );
				
			} else {
				logger.warn(strings[16] + sdtEntry.content.getClass().getName());
				continue;
			}
			
			// Remove the content control found by tag from its parent
			logger.info(strings[34] + key + strings[10] + tagEntry.content.getClass().getName());

			// Same container resolution as above, now for the tag control, which is removed
			// without any insertion.
			ContentAccessor tagParent=null;
			if (tagEntry.content instanceof ContentAccessor) {
				tagParent = (ContentAccessor)tagEntry.content; 
			} else if (tagEntry.content instanceof SdtBlock) {
				tagParent =  accessorOf((SdtBlock)tagEntry.content);
			} 
			
			if (tagParent!=null ) {
				
				logger.debug(strings[23]);

				int indexP = tagParent.getContent().indexOf(tagEntry.block);
				if (indexP==-1) {
					
					logger.info(strings[32]);
					
					int count = 0;
					for (Object o : tagParent.getContent()) {
						if (XmlUtils.unwrap(o).equals(tagEntry.block) ) {
							indexP = count;
							break;
						}
						count++;
					}
				}
				if (indexP==-1) {
					logger.error(strings[29]);
					return;
				}
				
				logger.warn(strings[25] + indexP);
				// After this removal the moved children are reachable only from their new position
				// in the document.
				tagParent.getContent().remove(indexP);
				
			} else if (tagEntry.content instanceof ArrayList) {
				
				logger.debug(strings[19]);
				ArrayList array = (ArrayList)tagEntry.content; 

				
				int indexP = array.indexOf(tagEntry.block);
				if (indexP==-1) {
					
					logger.info(strings[32]);
					
					int count = 0;
					while (count<array.size()) {
						Object o = array.get(count);
						if (XmlUtils.unwrap(o).equals(tagEntry.block) ) {
							indexP = count;
							break;
						}
						count++;
					}
				}
				if (indexP==-1) {
					logger.error(strings[29]);
					return;
				}
				
				logger.warn(strings[7] + indexP);
				array.remove(indexP);
				
			} else {
				logger.warn(strings[2] + tagEntry.content.getClass().getName());
			}
			
		}
	}
	
	/**
	 * Adapter that makes a plain list usable where a ContentAccessor is expected; getContent
	 * returns the wrapped list itself, so edits through it change that list.
	 */
	static class ListContentAccessor implements ContentAccessor {

		List content;
		ListContentAccessor(List arg) {
			this.content = arg;
		}
		@Override
		public List<Object> getContent() {
			return content;
		}
	}
	
	/**
	 * Returns null when the getter's return type is neither expected kind, or when the reflective
	 * lookup or call throws; the exception is logged.
	 */
	private static ContentAccessor accessorOf(SdtBlock sdtBlock) {
		
		try {
			
			// The content getter is looked up reflectively,
			// and handled according to its return type
			Method m = SdtBlock.class.getMethod(strings[11]);
			if (m.getReturnType().equals(ContentAccessor.class)) {
				logger.debug(strings[9]);
				return (ContentAccessor)m.invoke(sdtBlock  );						 					
			} else if (m.getReturnType().getName().equals(strings[35])) {
				
				logger.debug(strings[5]);
				
				// For the list case the SdtContent is fetched directly and its list getter is
				// called by name.
				SdtContent sdtContentBlock = sdtBlock.getSdtContent();
				Method listGetter = sdtContentBlock.getClass().getMethod(strings[6]);
				List content = (List)listGetter.invoke(sdtContentBlock);
				return new ListContentAccessor(content);
				
			} else {

				logger.error(strings[27] + m.getReturnType().getName(), new Throwable() );
				return null;
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	static {
		// decodes the packed, XOR-masked string table
		String[] decoded = new String[38];
		// Same layout and decoding loop as the nested collector's table, with its own mask,
		// starting chunk lengths and 38 slots.
		int count = 0;
		String packed = "";
		int length = packed.length();
		int chunkLength = 18;
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			if (packed.isEmpty()) break;
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
					case 0:
						key = 109;
						break;
					case 1:
						key = 93;
						break;
					case 2:
						key = 25;
						break;
					case 3:
						key = 50;
						break;
					case 4:
						key = 37;
						break;
					case 5:
						key = 5;
						break;
					default:
						key = 62;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < length) {
				// the length of the next chunk is stored in front of it
				chunkLength = packed.charAt(pos);
			} else if (!secondPart) {
				packed = "";
				length = packed.length();
				chunkLength = 19;
				pos = -1;
				secondPart = true;
			} else {
				break;
			}
		}
		// Assigned last, so strings is only set once this initializer has finished.
		strings = decoded;
	}
}
