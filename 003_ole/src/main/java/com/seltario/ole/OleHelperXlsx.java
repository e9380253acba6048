/*
 * Adds an OLE object to a worksheet in a spreadsheet package, either embedded or as an external
 * link, and backs it with a preview image. The public entry points both funnel into one method
 * that checks the type, finds or renders a preview, then writes either a workbook-level external
 * link or a binary part tied to the sheet. Finally it anchors the image and appends an oleObject
 * entry to the sheet's list. Error texts come from a table filled once by the static initializer.
 */
package com.seltario.ole;

import com.seltario.ole.icon.EmbeddingPreviewRenderer;
import com.seltario.ole.sheet.SheetOleObjectBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

public class OleHelperXlsx extends SpreadsheetOleHelper {
    /**
     * Filled by the static initializer; indexes 0 to 3 are read below.
     */
    private static final String[] messages;

    public OleHelperXlsx(final SpreadsheetMLPackage pkg) {
        super(pkg);
    }

    /**
     * Embeds by passing the content bytes through, which is what selects the embedded path below.
     */
    public void embed(final WorksheetPart sheet, final int[] anchorLocation, final byte[] content, final byte[] imageBytes, final String mime, final EmbeddingType embeddingType, final String caption, final String filepath, final String command) throws OLEException {
        this.addOleObject(sheet, anchorLocation, content, imageBytes, mime, null, embeddingType, caption, filepath, command);
    }

    /**
     * Passes null content and a null command, so the object is written as a link to the file path.
     */
    public void link(final WorksheetPart sheet, final int[] anchorLocation, final byte[] imageBytes, final String mime, final EmbeddingType embeddingType, final String caption, final String filepath) throws OLEException {
        this.addOleObject(sheet, anchorLocation, null, imageBytes, mime, null, embeddingType, caption, filepath, null);
    }

    private void addOleObject(final WorksheetPart worksheetPart, final int[] anchorLocation, final byte[] content, byte[] imageBytes, String mime, final String reserved, final EmbeddingType embeddingType, final String caption, final String filepath, final String command) throws OLEException {
        // PDF and OpenDocument types are not handled by this helper
        if (embeddingType == null
                || embeddingType.equals(EmbeddingType.PDF)
                || embeddingType.equals(EmbeddingType.ODP)
                || embeddingType.equals(EmbeddingType.ODS)
                || embeddingType.equals(EmbeddingType.ODT)) {
            // Rejected before any part is read or changed, so the package is left untouched.
            throw new OLEException(OleHelperXlsx.messages[2]);
        }
        try {
            final String progId = embeddingType.getProgId();
            final WorkbookPart workbookPart = this.spreadsheetPackage.getWorkbookPart();
            if (workbookPart == null) {
                throw new OLEException(OleHelperXlsx.messages[1]);
            }
            // One flag feeds both the storage header update and the embedded oleObject entry, so
            // the two stay consistent.
            final boolean updateCompObj = true;
            if (imageBytes == null) {
                // No preview image supplied, so render one
                final EmbeddingPreviewRenderer renderer = new EmbeddingPreviewRenderer();
                try {
                    imageBytes = renderer.renderEmbedding(embeddingType, caption);
                }
                catch (IOException ex) {
                    throw new OLEException(OleHelperXlsx.messages[3], ex);
                }
                // The caller's mime is replaced only when the image was rendered here; a supplied
                // image keeps the supplied mime.
                mime = renderer.getMimeType();
            }
            // Without content the object is linked rather than embedded
            final boolean isLink = content == null;
            // Stays null on the link path, which is why only the embedded branch below reads its
            // id.
            Relationship relationship = null;
            if (isLink) {
                // The link target is the first message text prefixed to the file path, registered
                // on the workbook together with the progId.
                SheetOleObjectBuilder.addExternalLink(workbookPart, OleHelperXlsx.messages[0] + filepath, progId);
            }
            else {
                BinaryPart binaryPart = EmbeddedPartFactory.createPart(EmbeddedPartFactory.PartFolder.xl, embeddingType, content);
                if (binaryPart == null) {
                    // When the factory yields no part, an OLE storage part is built and filled
                    // with the caption, path, command and content.
                    binaryPart = OleStorage.createPart();
                    final OleStorage writer = new OleStorage((OleObjectBinaryPart) binaryPart);
                    writer.setType(embeddingType);
                    writer.writeEmbedding(caption, filepath, command, content);
                    try {
                        writer.updateHeader(updateCompObj);
                    }
                    catch (FileNotFoundException ex) {
                    }
                }
                // Renaming on a name clash lets several objects be embedded into one sheet without
                // their parts colliding.
                relationship = worksheetPart.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            }
            // A single builder serves both the image anchoring and the oleObject creation that
            // follow.
            final SheetOleObjectBuilder sheetOleObjectBuilder = new SheetOleObjectBuilder(this.getSheetId(worksheetPart));
            this.attachOleImage(sheetOleObjectBuilder, worksheetPart, anchorLocation, imageBytes, mime);
            CTOleObjects ctOleObjects = worksheetPart.getContents().getOleObjects();
            if (ctOleObjects == null) {
                // The container is created by the first object on a sheet; later calls append to
                // the same list.
                ctOleObjects = this.smlObjectFactory.createCTOleObjects();
                worksheetPart.getContents().setOleObjects(ctOleObjects);
            }
            CTOleObject ctOleObject;
            if (isLink) {
                ctOleObject = sheetOleObjectBuilder.createOleObject(progId, 1);
            }
            else {
                ctOleObject = sheetOleObjectBuilder.createOleObject(embeddingType, relationship.getId(), updateCompObj);
            }
            ctOleObjects.getOleObject().add(ctOleObject);
        }
        catch (OLEException ex) {
            // Logged and rethrown unchanged so its own message survives.
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Any other failure is wrapped, so callers only ever see OLEException.
            throw new OLEException(ex);
        }
    }

    static {
        // Decodes the message table from its packed form
        final String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk is 8 characters long; each later length is read from the character right
        // after the previous chunk.
        int chunkLength = 8;
        // Starts at -1 because the position is advanced before every read, which also skips the
        // length character: chunk 0 covers 0 to 7, its length sits at 8, and the next chunk starts
        // at 9.
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            if (packed.isEmpty()) break;
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // Keys repeat every seven characters, so character 7 uses the same key as
                // character 0.
                switch (index % 7) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 76;
                        break;
                    case 4:
                        key = 75;
                        break;
                    case 5:
                        key = 126;
                        break;
                    default:
                        key = 64;
                        break;
                }
                // XOR with the same key reverses itself, so applying it once restores each
                // character.
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first packed source runs out, reading switches to a second one with a fresh
            // position and its first chunk length taken from the colon character.
            packed = "";
            packedLength = "".length();
            chunkLength = ':';
            position = -1;
            // The flag makes the next time a source runs out end the loop.
            lastBlock = true;
        }
        messages = decoded;
    }
}
