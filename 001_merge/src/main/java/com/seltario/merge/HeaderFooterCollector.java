package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterCollector.class);

	 List<HeaderReference> headerReferences = new ArrayList<HeaderReference>();
	 List<FooterReference> footerReferences = new ArrayList<FooterReference>();


	 public List<Object> apply(Object o) {

	 	if (o instanceof HeaderReference) {

	 		headerReferences.add((HeaderReference) o);
	 	} else if (o instanceof FooterReference) {
	 		footerReferences.add((FooterReference)o);
	 	}

        return null;
    }
	 
    @Override
    public List<Object> getChildren(Object o) {
    	if (o instanceof Text) {
    		// Exit early; nothing to traverse below Text
    		return null;
    	}
    	
    	else if (o instanceof List ) {
    		return (List<Object>)o;
    	}
    	

    	else if (o instanceof P ) {
    		P p = (P)o;
    		PPr pPr = p.getPPr();
    		if (pPr==null) {
    			return null;
    		} else {
    			if (p.getPPr().getSectPr()!=null) {
    				List<Object> x = new ArrayList<Object>();
    				x.add(p.getPPr().getSectPr());
    				return x;
    			}
    			return null;
    		}
    		
    	}

    	else if (o instanceof SectPr ) {
    		
    		List<Object> x = new ArrayList<Object>();
    		x.addAll( ((SectPr)o).getEGHdrFtrReferences() );
    		return x;
    	}
    	
    	else if (o instanceof SdtBlock ) {
    		// Fetch the content object reflectively, then the child list getter that matches its type

            try {
                Class<?> clazz = o.getClass();
                Method getSdtContentMethod =clazz.getMethod(lookupNames[1]);
                Object sdtContent =getSdtContentMethod.invoke(o);
                String className=getSdtContentMethod.getReturnType().getName();
                if(className.contains(lookupNames[8])){
                    return (List<Object>)sdtContent.getClass().getMethod(lookupNames[4]).invoke(sdtContent);
                }else{
                    return (List<Object>) sdtContent.getClass().getMethod(lookupNames[0]).invoke(sdtContent);
                }

            }catch(Exception e){
                e.printStackTrace();
            }

	    }
    	
    	else if (o instanceof SdtContentBlock ) {
    		
    		return ((SdtContentBlock)o).getEGContentBlockContent();
    	}

	    else if (o instanceof SdtRun ) {
		    // As for SdtBlock above, but for run-level content

            try {
                Class<?> clazz = o.getClass();
                Method getSdtContentMethod =clazz.getMethod(lookupNames[9]);
                Object sdtContentRun =getSdtContentMethod.invoke(o);
                String className=getSdtContentMethod.getReturnType().getName();
                if(className.contains(lookupNames[3])){
                    return (List<Object>)sdtContentRun.getClass().getMethod(lookupNames[7]).invoke(sdtContentRun);
                }else{
                    return (List<Object>) sdtContentRun.getClass().getMethod(lookupNames[6]).invoke(sdtContentRun);
                }

            }catch(Exception e){
                e.printStackTrace();
            }

		    
	    }
    	
    	else if (o instanceof Body ) {
    		
    		return ((Body)o).getEGBlockLevelElts();
    	}

	    // For all other objects, look for a declared method returning the child list type
		    
        try {        		
            Method[] methods = o.getClass().getDeclaredMethods();
            	
        	for (Method m:methods ){
        			
        		if (m.getReturnType().getName().equals(lookupNames[2]) ) {
        				
        			return (List<Object>)m.invoke(o);    		
        		}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

	        
	
	    log.debug(lookupNames[5] + o.getClass().getName());
	    return null;

    }


	private static final String[] lookupNames;
	// Decodes the method and type names used for the reflective lookups
	static {
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = '\u0018';
		int position = -1;
		boolean lastSegment = false;
		while (true) {
			if (encoded.isEmpty()) break;
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0:
						key = 45;
						break;
					case 1:
						key = 70;
						break;
					case 2:
						key = 72;
						break;
					case 3:
						key = 126;
						break;
					case 4:
						key = 98;
						break;
					case 5:
						key = 125;
						break;
					default:
						key = 12;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastSegment) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u000f';
			position = -1;
			lastSegment = true;
		}
		lookupNames = decoded;
	}
}
