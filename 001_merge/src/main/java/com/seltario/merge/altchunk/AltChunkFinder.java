/*
 * Collects every CTAltChunk that a docx4j traversal passes to apply, in visiting order, wrapping
 * each in a record that also keeps the chunk's parent as it was when found.
 */
package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTAltChunk;

/**
 * Just find the AltChunk parts, in the order they appear.
 * 
 */
public class AltChunkFinder extends TraversalUtil.CallbackImpl {
			
	public static class AltChunkRecord {
		AltChunkRecord(CTAltChunk chunk) {
			this.setChunk(chunk);
			
			// The parent is read once here, so a later change to the chunk's parent is not
			// reflected in the record.
			parent = chunk.getParent();
		}

		private CTAltChunk chunk;
		
		public CTAltChunk getChunk() {
			return chunk;
		}

		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}
		Object parent;
		
	}
	
	@Override
	public List<Object> apply(Object o) {
		
		if (o instanceof CTAltChunk) {
			chunks.add(new AltChunkRecord( (CTAltChunk)o));
		}
		return null;
	}

	public List<AltChunkRecord> getChunks() {
		return chunks;
	}

	private List<AltChunkRecord> chunks = new ArrayList<AltChunkRecord>();
	

}
