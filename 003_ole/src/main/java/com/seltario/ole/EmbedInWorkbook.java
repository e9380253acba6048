package com.seltario.ole;

import java.io.File;
import java.nio.file.Files;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;

/**
 * Example: embeds a file in the first worksheet of a workbook, shown by a PNG preview image,
 * and saves the workbook. Arguments: workbook.xlsx file preview.png
 */
public class EmbedInWorkbook {

	public static void main(String[] args) throws Exception {
		File workbook = new File(args[0]), file = new File(args[1]);
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.load(workbook);
		WorksheetPart sheet = pkg.getWorkbookPart().getWorksheet(0);
		String name = file.getName();
		EmbeddingType type = EmbeddingType.valueOf(name.substring(name.lastIndexOf('.') + 1).toUpperCase());
		new OleHelperXlsx(pkg).embed(sheet, new int[] { 1, 0, 1, 0, 3, 0, 4, 0 }, Files.readAllBytes(file.toPath()),
				Files.readAllBytes(new File(args[2]).toPath()), "image/png", type, name, file.getAbsolutePath(), null);
		pkg.save(workbook);
	}
}
