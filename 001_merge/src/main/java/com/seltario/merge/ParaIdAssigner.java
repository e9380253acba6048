/*
 * Walks every P reachable from a node list, keeps the first paragraph carrying each paraId and
 * gives later repeats a random hex id that is not yet a key of idMap. idMap records each original
 * id against its current id, and getMappedId reads it.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParaIdAssigner {
	protected static Logger log = LoggerFactory
			.getLogger(LoggingCategory.class);
	
    /**
     * Shared by every assignParaIds call on this instance, so ids seen in earlier lists still
     * count as taken.
     */
    private final HashMap<String, String> idMap = new HashMap<>();
    private Random random = new Random();
    
    public String getMappedId(String id) {
    	return idMap.get(id);
    }
    
    // Random hex id that is not yet a key of idMap
    private String generateId() {
        while (true) {
            String id = Integer.toHexString(random.nextInt(0x79999999));
            if (!idMap.containsKey(id)) return id;
        }
    }
	
	public void assignParaIds( List nodes) {
        SingleTraversalUtilVisitorCallback paraTraversal = new SingleTraversalUtilVisitorCallback(
                 new ParaIdVisitor());
        paraTraversal.walkJAXBElements(nodes);		
	}

	// Keeps the first occurrence of each paraId and gives duplicates a fresh id
	private class ParaIdVisitor extends TraversalUtilVisitor<P> {

		@Override
        public void apply(P p, Object parent, List<Object> siblings) {
        	// Paragraphs without a paraId are left alone and never enter idMap.
        	if (p.getParaId()==null) return;
        	String paraId = p.getParaId();
        	if (!idMap.containsKey(paraId)) {
        		idMap.put(paraId, paraId);
        		if (log.isDebugEnabled()) {
        			log.debug("" + paraId);
        		}
        	} else {
        		String newId = generateId();
        		p.setParaId(newId);
        		// Overwrites the entry, so after a third copy of the same id getMappedId returns
        		// that copy's id, not the second's.
        		idMap.put(paraId, newId);
        		if (log.isDebugEnabled()) {
					log.debug("" + paraId + "" + newId);
        		}
        	}
        }

		
	}
}
