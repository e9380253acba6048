package com.seltario.merge;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangeMerger {

    protected static Logger log;
    Method startIdGetter = null;
    Method endIdGetter = null;
    private static final String[] strings;

    static {
        // Two packed sources, each a run of length-prefixed masked strings
        String[] decoded = new String[45];
        int count = 0;
        String[] sources = { "", "" };
        char[] firstLengths = { '\u0003', '\r' };
        for (int k = 0; k < sources.length; k++) {
            String source = sources[k];
            if (source.isEmpty()) continue;
            int length = firstLengths[k];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + length).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 86;
                            break;
                        case 1:
                            mask = 78;
                            break;
                        case 2:
                            mask = 101;
                            break;
                        case 3:
                            mask = 43;
                            break;
                        case 4:
                            mask = 100;
                            break;
                        case 5:
                            mask = 107;
                            break;
                        default:
                            mask = 68;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ mask);
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += length;
                if (pos >= source.length()) {
                    break;
                }
                length = source.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(RangeMerger.class);
    }

    protected void mergeAll(BlockRange blockRange, Map<String, HeaderPart> headers,
            Map<String, FooterPart> footers) throws Exception {

        mergeRange(blockRange, strings[5], strings[16], strings[24], null, null);

        startIdGetter = null;
        endIdGetter = null;
        mergeRange(blockRange, strings[10], strings[36], null, headers,
            footers);

        startIdGetter = null;
        endIdGetter = null;
        mergeRange(blockRange, strings[12], strings[40], null, null,
            null);
    }

    private void removeMarkers(RangeCollector rc, List<Object> entries, Map<String, HeaderPart> headers, Map<String, FooterPart> footers)
            throws Exception {

        for (CTBookmark bm : rc.bookmarks) {

            BigInteger id = bm.getId();

            try {
                List listElements = bm.getParent() instanceof List ?
                        (List) bm.getParent() : bm.getParent() instanceof SdtElement ?
                        ((SdtElement) bm.getParent()).getSdtContent().getContent() : ((ContentAccessor) bm.getParent()).getContent();
                    Object found = null;
                    for (Object o : listElements) {
                        if (XmlUtils.unwrap(o).equals(bm)) {
                            found = o;
                            break;
                        }
                    }
                    if (found != null) {
                        listElements.remove(found);
                    }
            } catch (ClassCastException e) {
                log.error(e.getMessage(), e);
            }

            // Remove the first range end matching this bookmark as well
            for (Object end : rc.ends) {
                if (endIdGetter == null) {
                    endIdGetter = findGetIdMethod(end);
                }
                try {
                    BigInteger invokeForId = invokeForId(endIdGetter, end);
                    if (id.compareTo(invokeForId) != 0) {
                        continue;
                    }
                    try {
                        CTMarkupRange bmr = (CTMarkupRange) end;
                        Object found = null;
                        List endElements = bmr.getParent() instanceof List ?
                            (List) bmr.getParent() : bmr.getParent() instanceof SdtElement ?
                            ((SdtElement) bmr.getParent()).getSdtContent().getContent() : ((ContentAccessor) bmr.getParent()).getContent();
                        for (Object p : endElements) {
                            if (XmlUtils.unwrap(p).equals(bmr)) {
                                found = p;
                                break;
                            }
                        }
                        if (found != null) {
                            endElements.remove(found);
                        }
                    } catch (ClassCastException e) {
                        log.error(e.getMessage(), e);
                    }
                    rc.ends.remove(end);
                } catch (ClassCastException idException) {
                    // The getter does not return a BigInteger, so compare by name
                    String invokeForName = invokeForName(endIdGetter, end);
                    if (!id.toString().equals(invokeForName)) {
                        continue;
                    }
                    try {
                        CTMarkupRange bmr = (CTMarkupRange) end;
                        Object found = null;
                        List endElements = bmr.getParent() instanceof List ?
                            (List) bmr.getParent() : bmr.getParent() instanceof SdtElement ?
                            ((SdtElement) bmr.getParent()).getSdtContent().getContent() : ((ContentAccessor) bmr.getParent()).getContent();
                        for (Object p : endElements) {
                            if (XmlUtils.unwrap(p).equals(bmr)) {
                                found = p;
                            }
                        }
                        if (found != null) {
                            endElements.remove(found);
                        }
                    } catch (ClassCastException e) {
                        log.error(e.getMessage(), e);
                    }
                    rc.ends.remove(end);
                }
                break;
            }
        }
    }

    /**
     * Renumbers the ranges of the given start/end types in the block range,
     * so that their ids are unique, creating any missing starts, ends and
     * comment references.
     *
     * @param blockRange
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void mergeRange(BlockRange blockRange, String startType, String endType, String commentReference,
            Map<String, HeaderPart> headers, Map<String, FooterPart> footers) throws Exception {

        List<Object> entries = blockRange.getBlocks();

        RangeCollector rc = new RangeCollector(
            blockRange.getUnderlyingPkg().getMainDocumentPart(), startType, endType, commentReference);
        new TraversalUtil(entries, rc);

        List<RangeCollector> rcList = null;
        List<DocumentBuilder.HyperlinkCollector> dhList = new ArrayList<>();
        if (startType.equals(strings[13])) {
            // Collect header and footer content, so renamed bookmarks can be followed there too
            rcList = collectHeaderFooterRanges(headers, footers);

            if (Docx4jProperties.getProperty(strings[39], true)) {
                DocumentBuilder.HyperlinkCollector dhBody = new DocumentBuilder.HyperlinkCollector(blockRange.getUnderlyingPkg().getMainDocumentPart());
                dhList.add(dhBody);
                new TraversalUtil(entries, dhBody);
                for (HeaderPart hp : headers.values()) {
                    DocumentBuilder.HyperlinkCollector dhHeader = new DocumentBuilder.HyperlinkCollector(hp);
                    dhList.add(dhHeader);
                    new TraversalUtil(hp.getContent(), dhHeader);
                }
                for (FooterPart fp : footers.values()) {
                    DocumentBuilder.HyperlinkCollector dhFooter = new DocumentBuilder.HyperlinkCollector(fp);
                    dhList.add(dhFooter);
                    new TraversalUtil(fp.getContent(), dhFooter);
                }
            }
            // remove the collected bookmarks and their matching ends
            removeMarkers(rc, entries, headers, footers);
        }

        // Replacing same-numbered ranges with globally unique ones

        HashMap<Object, RangeEntry> starts = new HashMap<>();
        Object myId;
        int count = 0;

        for (Object o : rc.starts) {
            count++;

            if (startIdGetter == null) {
                startIdGetter = findGetIdMethod(o);
            }
            try {
                myId = invokeForId(startIdGetter, o);
                log.debug(strings[2] + toIdString(myId));
            } catch (ClassCastException e) {
                log.debug(strings[0]);
                myId = invokeForName(startIdGetter, o);
            }

            RangeEntry re = new RangeEntry();
            re.startNode = o;
            re.key = myId;
            if (o instanceof CommentRangeStart) {
                re.position = ((BigInteger) myId).longValue();
            }
            else {
                re.position = blockRange.index * 100000 + count;
            }

            if (starts.containsKey(myId)) {
                log.warn(strings[23] + toIdString(myId));
            }
            starts.put(myId, re);

        }

        for (Object o : rc.ends) {

            if (endIdGetter == null) {
                endIdGetter = findGetIdMethod(o);
            }
            try {
                myId = invokeForId(endIdGetter, o);
            } catch (ClassCastException e) {
                myId = invokeForName(endIdGetter, o);
            }
            RangeEntry re = starts.get(myId);
            if (re == null) {
                // Range end without a start
                count++;
                log.debug(strings[25]);
                re = new RangeEntry();
                re.startNode = null;
                re.endNode = o;
                re.key = myId;
                if (o instanceof CommentRangeEnd) {
                    re.position = ((BigInteger) myId).longValue();
                } else {
                    re.position = blockRange.index * 100000 + count;
                }
                starts.put(myId, re);
            } else {
                if (re.endNode != null) {
                    log.warn(strings[21] + toIdString(myId));
                }
                re.endNode = o;
            }
        }

        if (commentReference != null) {

            for (Object o : rc.comments) {
                R.CommentReference reference = (R.CommentReference) o;
                BigInteger refId = reference.getId();

                RangeEntry re = starts.get(refId);
                if (re == null) {
                    // Comment reference without start or end
                    count++;
                    log.debug(strings[37]);
                    re = new RangeEntry();
                    re.startNode = null;
                    re.endNode = null;
                    if (re.commentRef != null) {
                        log.warn(strings[14] + toIdString(refId));
                    }
                    re.commentRef = reference;
                    re.key = refId;
                    re.position = refId.longValue();
                    starts.put(refId, re);
                } else {
                    if (re.commentRef != null) {
                        log.warn(strings[28] + toIdString(refId));
                    }
                    re.commentRef = reference;
                }
            }
        }

        /* There is now a RangeEntry for each range, holding the value
           which replaces the original id. Now rewrite the content.
         */
        for (RangeEntry re : starts.values()) {

            if (re.startNode == null) {
                log.debug(strings[3] + startType);
                if (startType.equals(strings[20])) {
                    RangePermissionStart permStart = Context.getWmlObjectFactory().createRangePermissionStart();
                    permStart.setId("" + re.position);
                    JAXBElement startMarker = Context.getWmlObjectFactory().createBodyPermStart(permStart);
                    entries.add(0, startMarker);
                }
                else if (startType.equals(strings[10])) {
                    Object addThisStarter = createElement(startType, Long.valueOf(re.position));
                    entries.add(0, addThisStarter);
                    if (addThisStarter instanceof CTBookmark) {
                        String bookmarkName = blockRange.index + strings[22] + re.position;
                        ((CTBookmark) addThisStarter).setName(bookmarkName);
                        log.info(strings[15] + bookmarkName);
                    }
                }
                else {
                    entries.add(0, createElement(startType, Long.valueOf(re.position)));
                }
            }
            else {
                if (startType.equals(strings[12])) {
                    ((RangePermissionStart) re.startNode)
                        .setId("" + re.position);
                } else if (startType.equals(strings[10])) {
                    Method setId = findSetIdMethod(re.startNode);
                    setId.invoke(re.startNode, new Object[] {
                        BigInteger.valueOf(re.position)});

                     if (Docx4jProperties.getProperty(strings[7], true)) {
                         String oldBookmarkName = ((CTBookmark) re.startNode).getName();
                         String newBookmarkName = oldBookmarkName + "" + blockRange.index;

                         ((CTBookmark) re.startNode).setName(newBookmarkName);

                         replaceText(rc, oldBookmarkName, newBookmarkName);
                         for (RangeCollector hrc : rcList) {
                             replaceText(hrc, oldBookmarkName, newBookmarkName);
                         }
                         for (DocumentBuilder.HyperlinkCollector dhs : dhList) {
                             if (log.isDebugEnabled()) {
                                 log.debug(strings[26] + oldBookmarkName + strings[27] + dhs.part.getPartName());
                             }
                             updateHyperlinks(dhs, oldBookmarkName, newBookmarkName);
                         }
                     }
                } else {
                    findSetIdMethod(re.startNode).invoke(re.startNode, BigInteger.valueOf(re.position));
                }

            }
            if (re.endNode == null) {
                log.debug(strings[1] + endType);
                if (endType.equals(strings[33])) {
                    CTMarkupRange m = Context.getWmlObjectFactory().createCTMarkupRange();
                    m.setId(BigInteger.valueOf(re.position));
                    JAXBElement endMarker = Context.getWmlObjectFactory().createBodyBookmarkEnd(m);
                    entries.add(endMarker);
                }
                else if (endType.equals(strings[29])) {
                    CTPerm perm = Context.getWmlObjectFactory().createCTPerm();
                    perm.setId("" + re.position);
                    JAXBElement endMarker = Context.getWmlObjectFactory().createBodyPermEnd(perm);
                    entries.add(endMarker);
                }
                else {
                    CommentRangeEnd addThisEnder = (CommentRangeEnd) createElement(endType, Long.valueOf(re.position));
                    re.endNode = addThisEnder;
                    entries.add(addThisEnder);
                }
            }
            else {
                if (endType.equals(strings[36])) {
                    ((CTMarkupRange) re.endNode).setId(BigInteger.valueOf(re.position));
                }
                else if (endType.equals(strings[40])) {
                    ((CTPerm) re.endNode).setId("" + re.position);
                }
                else {
                    ((CommentRangeEnd) re.endNode).setId(BigInteger.valueOf(re.position));
                }
            }

            // Add a comment reference for ranges which have none
            if (commentReference != null
                && re.commentRef == null) {

                R r = Context.getWmlObjectFactory().createR();
                R.CommentReference rcr = Context.getWmlObjectFactory().createRCommentReference();

                rcr.setId(BigInteger.valueOf(re.position));
                r.getContent().add(rcr);
                if (log.isDebugEnabled()) {
                    log.debug(strings[41] + XmlUtils.marshaltoString(r));
                }
                // Put the reference in the paragraph holding the range end, or in a new paragraph
                Object endParent = ((CommentRangeEnd) re.endNode).getParent();
                if (endParent == null) {
                    P p = new P();
                    p.getContent().add(r);
                    entries.add(p);
                } else {
                    ((P) endParent).getContent().add(r);
                }
            }
        }
    }

    private void updateHyperlinks(DocumentBuilder.HyperlinkCollector dhs, String oldName, String newName) {

        // Go through every link
        for (Object link : dhs.hyperlinks) {
            P.Hyperlink hl = (P.Hyperlink) link;
            String anchor = hl.getAnchor(); // w:anchor

            if (anchor != null && hl.getAnchor().equals(oldName)) {

                hl.setAnchor(newName);
                if (log.isDebugEnabled()) {
                    log.debug(strings[19] + newName);
                }
            }

            // r:id of the relationship holding the link target
            anchor = hl.getId();
            if (anchor != null) {
                Relationship r = dhs.part.getRelationshipsPart().getRelationshipByID(hl.getId());
                if (r.getTarget().equals("" + oldName)) {

                    if (log.isDebugEnabled()) {
                        log.debug(strings[31]
                            + r.getTarget() + strings[18] + newName);
                    }

                    r.setTarget("" + newName);
                }
            }
        }
    }

    private String toIdString(Object key) {
        if (key instanceof String) {
            return (String) key;
        } else if (key instanceof BigInteger) {
            return ((BigInteger) key).toString();
        } else {
            log.error(strings[30]
                + key.getClass().getName());

            return key.toString();
        }

    }

    protected static void replaceText(RangeCollector rCollector, String oldName, String newName) {
        for (Object o : rCollector.comments) {
            Text text = (Text) o;
            String value = text.getValue();
            if (value.contains(strings[42]) && value.contains(" " + oldName + " ") ) {
                text.setValue(value
                    .replace(" " + oldName + " ", " " + newName + " "));
            }
        }
    }

    private static Method findGetIdMethod(Object elem) throws Exception {
        Method[] allMethods = elem.getClass().getMethods();

        for (int j = 0; j < allMethods.length; j++) {
            if (allMethods[j].getName().equals(strings[44])) {
                return allMethods[j];
            }
        }

        log.error(strings[17] + elem.getClass().getName());
        return null;
    }

    private static Method findSetIdMethod(Object startNode)
            throws Exception {

        Method[] allMethods = startNode.getClass().getMethods();

        for (int j = 0; j < allMethods.length; j++) {
            if (allMethods[j].getName().equals(strings[4])) {
                return allMethods[j];
            }
        }

        log.error(strings[6]
            + startNode.getClass().getName());

        return null;
    }

    private static BigInteger invokeForId(Method getter, Object obj) throws Exception {
        return (BigInteger) (getter == null ? null : getter.invoke(obj));
    }

    private static String invokeForName(Method getter, Object obj) throws Exception {
        return (String) (getter == null ? null : getter.invoke(obj));
    }

    private static Object createElement(String typename, Object id) throws Exception {

        ObjectFactory factory = Context.getWmlObjectFactory();
        log.debug(strings[8] + typename);
        Method m = factory.getClass().getDeclaredMethod(
            strings[34] + typename);

        Object element = m.invoke(factory);

        Method setId = findSetIdMethod(element);

        if (setId == null) {
            log.error(strings[9] + element.getClass().getName());
        }
        else {
            log.debug(strings[35] + element.getClass().getName());
        }
        Class parameterType = setId.getParameterTypes()[0];

        Object convertedId = convertValue(id, parameterType);
        setId.invoke(element, convertedId);
        return element;
    }

    /**
     * @param src value which must be the jdk datatype which
     *                      corresponds to jaxbParam
     * @param jaxbParam the JAXB generated method param
     * @return
     * @throws Docx4JException
     */
    private static Object convertValue(Object src, Class jaxbParam) throws Docx4JException {

        if (jaxbParam.isAssignableFrom(src.getClass())) {
            return src;
        }
        if (jaxbParam == BigInteger.class && src instanceof Long) {
            return BigInteger.valueOf((Long) src);
        }
        throw new Docx4JException(strings[38]
            + src.getClass().getName() + strings[32]
            + jaxbParam.getName());
    }

    private static List<RangeCollector> collectHeaderFooterRanges(Map<String, HeaderPart> headers, Map<String, FooterPart> footers)
            throws InvalidFormatException {
        List<RangeCollector> rcs = new ArrayList<>();

        for (HeaderPart hp : headers.values()) {
            RangeCollector rc = new RangeCollector(hp, strings[10], strings[11], null);
            rcs.add(rc);
            new TraversalUtil(((Hdr) hp.getJaxbElement()).getEGBlockLevelElts(), rc);
        }

        for (FooterPart fp : footers.values()) {
            RangeCollector rc = new RangeCollector(fp, strings[10], strings[43], null);
            rcs.add(rc);
            new TraversalUtil(((Ftr) fp.getJaxbElement()).getEGBlockLevelElts(), rc);
        }
        return rcs;
    }

    /**
     * Collects the range starts, range ends and comment references
     * of the given types found in a part.
     */
    static class RangeCollector extends TraversalUtil.CallbackImpl {

        List<Object> starts = new ArrayList<>();
        List<Object> ends = new ArrayList<>();
        List<Object> comments = new ArrayList<>();
        List<CTBookmark> bookmarks = new ArrayList<>();
        JaxbXmlPart mPart;
        String mStartTypeName;
        String mEndTypeName;
        String mCommentTypeName;
        private final static String[] strings;

        static {
            // Two packed sources, each a run of length-prefixed masked strings
            String[] decoded = new String[6];
            int count = 0;
            String[] sources = { "", "" };
            char[] firstLengths = { '\u000f', '\u0019' };
            for (int k = 0; k < sources.length; k++) {
                String source = sources[k];
                if (source.isEmpty()) continue;
                int length = firstLengths[k];
                int pos = 0;
                while (true) {
                    char[] chars = source.substring(pos, pos + length).toCharArray();
                    int j = 0;
                    do {
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 69;
                                break;
                            case 1:
                                mask = 117;
                                break;
                            case 2:
                                mask = 52;
                                break;
                            case 3:
                                mask = 54;
                                break;
                            case 4:
                                mask = 126;
                                break;
                            case 5:
                                mask = 115;
                                break;
                            default:
                                mask = 108;
                                break;
                        }
                        chars[j] = (char) (chars[j] ^ mask);
                        j++;
                    } while (j < chars.length);
                    decoded[count++] = new String(chars).intern();
                    pos += length;
                    if (pos >= source.length()) {
                        break;
                    }
                    length = source.charAt(pos);
                    pos++;
                }
            }
            strings = decoded;
        }

        RangeCollector(JaxbXmlPart part, String startType, String endType, String commentReference) {
            mPart = part;
            mStartTypeName = strings[0] + startType;
            mEndTypeName = strings[5] + endType;
            mCommentTypeName = strings[5] + commentReference;
        }

        @Override
        public List<Object> apply(Object o) {

            if (o.getClass().getName().equals(mStartTypeName)) {
                if (o instanceof CTBookmark) {
                    CTBookmark bmark = (CTBookmark) o;
                    if (bmark.getName().equals(strings[3])) {
                        bookmarks.add(bmark);
                    }
                    else
                        starts.add(o);
                }
                else
                    starts.add(o);
            }
            if (o.getClass().getName().equals(mEndTypeName)) {
                ends.add(o);
            }
            if (o.getClass().getName().equals(mCommentTypeName)) {
                comments.add(o);
                return null;
            }
            // For one start type, also collect matching elements wrapped in a JAXBElement
            if (mStartTypeName.equals(strings[4])) {
                if (o instanceof JAXBElement) {
                    if (((JAXBElement<?>) o).getName().getLocalPart().equals(strings[1])) {
                        comments.add(XmlUtils.unwrap(o));
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Elements wrapped in a JAXBElement with one particular local name
         * are passed on as they are; all others are unwrapped first.
         */
        @Override
        public void walkJAXBElements(Object parent) {
            List children = getChildren(parent);
            if (children == null) {
                return;
            }
            for (Object child : children) {
                if (!(child instanceof JAXBElement
                        && ((JAXBElement) child).getName().getLocalPart().equals(strings[2]))) {
                    child = XmlUtils.unwrap(child);
                }
                apply(child);
                if (shouldTraverse(child)) {
                    walkJAXBElements(child);
                }
            }
            return;
        }
    }

    private static class RangeEntry {

        Object key;
        long position;
        Object startNode;
        Object endNode;
        R.CommentReference commentRef;
    }
}
