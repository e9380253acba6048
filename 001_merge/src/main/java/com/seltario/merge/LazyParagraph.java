package com.seltario.merge;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class LazyParagraph {
	static P paragraph;
    private static final String xmlSource = "<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"/>";
	
	// Parses xmlSource on first use and caches the result
	public static P getParagraph() {
		if (paragraph==null) {
			try {
				paragraph = (P)XmlUtils.unmarshalString(xmlSource) ;
			} catch (JAXBException e) {
				// paragraph stays null if the source can't be parsed
			}
			return paragraph;
		} else {
			return paragraph;			
		}
	}

}
