package com.seltario.ole;

/**
 * The kinds of file that can be embedded or linked as an OLE object: the ProgID
 * of the program that opens each, and its code (the file extension).
 */
public enum EmbeddingType {
	PDF("Acrobat.Document.DC", "pdf"),
	ODP("opendocument.ImpressDocument.1", "odp"),
	ODS("opendocument.CalcDocument.1", "ods"),
	ODT("opendocument.WriterDocument.1", "odt"),
	MMAP("MindManager.Document", "mmap"),
	MSG("Package", "msg"),
	VSD("Visio.Drawing.11", "vsd"),
	VSDX("Visio.Drawing.15", "vsdx"),
	VSDM("Visio.DrawingMacroEnabled.15", "vsdm"),
	DOC("Word.Document.8", "doc"),
	PPT("PowerPoint.Show.8", "ppt"),
	XLS("Excel.Sheet.8", "xls"),
	DOCX("Word.Document.12", "docx"),
	MPP("MSProject.Project.9", "mpp"),
	ONE("OneNote.File", "one"),
	ONE_PKG("Package", "onepkg"),
	PPTX("PowerPoint.Show.12", "pptx"),
	XLSX("Excel.Sheet.12", "xlsx"),
	TXT("Package", "txt"),
	CSV("Package", "csv"),
	XML("Package", "xml"),
	HTML("Package", "html"),
	MHT("Package", "mht"),
	ZIP("Package", "zip"),
	MOV("Package", "mov"),
	WAV("Package", "wav"),
	WMV("Package", "wmv");

	/** When set, OleStorage uses the part's file system without checking that it has one. */
	public static boolean skipChecks = false;

	private final String progId;
	private final String code;

	EmbeddingType(String progId, String code) {
		this.progId = progId;
		this.code = code;
	}

	public String getProgId() {
		return progId;
	}

	public String getCode() {
		return code;
	}

	/** The name of the resource holding the empty OLE storage for this type */
	public String getResourceName() {
		return code + ".bin";
	}
}
