package com.welmelin.android.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.belrito.android.common.chat.Smiley;
import com.belrito.android.logging.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.spark.cloudphone.android.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converts chat text between typed smiley text, <img> markup and plain descriptions. Every lookup
 * uses the static maps filled by initSmileys; until that call they are empty and no smiley is
 * converted.
 */
public class SmileyHtml {
    private static final String TAG = Logger.getTag(SmileyHtml.class);

    private static final String SMILYIMG_START = "[SMILYIMG_START]";
    private static final String SMILYIMG_END = "[SMILYIMG_END]";

    // Map of Smiley. Key is "name" attribute.
    private static final Map<String, Smiley> smileys = Collections.synchronizedMap(new LinkedHashMap<String, Smiley>());
    // Smiley text mapped to its key, read from the smiley list.
    private static final Map<String, String> smileyTextMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * This is the decode table for filterHtml. An entity not listed here is left in the text
     * unchanged.
     */
    private static final Map<String, String> HTML_ENTITIES = new HashMap<String, String>(){{
        put("&lt;", "<");
        put("&gt;", ">");
        put("&amp;", "&");
        put("&quot;", "\"");
        put("&copy;", "©");
        put("&reg;", "®");
        put("&reg;", "®");
        put("&euro;", "€");
        put("&nbsp;", " ");
    }};

    /**
     * This only gives toArray its element type. toArray returns a new array whenever at least one
     * smiley is loaded.
     */
    private static Smiley[] smileyArray = new Smiley[0];

    // Please call this method once before calling other public methods.
    public static void initSmileys(Context context) throws XmlPullParserException, IOException {
        // Parse errors are logged and swallowed, so either map may be left partly filled. Each
        // parser is closed in finally. Calling this again overwrites entries that have the same
        // key.
        Logger.log(TAG, "initSmileysMap()#started   context=" + context);

        XmlResourceParser xpp = context.getResources().getXml(R.xml.smiley);

        try {

            // Moves off START_DOCUMENT to the first real event.
            xpp.next();
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    String fileName = xpp.getAttributeValue(null, "name");
                    // Only "item" elements with a non-empty name are kept. A later item with the
                    // same name replaces the earlier one.
                    if ("item".equals(tag) && !TextUtils.isEmpty(fileName)) {
                        String key = xpp.getAttributeValue(null, "text");
                        String fileNameFull = xpp.getAttributeValue(null, "image");
                        String description = xpp.getAttributeValue(null, "description");

                        Smiley item = new Smiley();
                        item.setName(fileName);
                        item.setText(key);
                        item.setImage(fileNameFull);
                        // The image attribute is expected as "@type/name"; anything else stores 0.
                        item.setImageResId(PresenceUi.resolveResId(context, fileNameFull));
                        item.setDescription(description);
                        smileys.put(fileName, item);
                    }
                }

                eventType = xpp.next();
            } // while ( eventType != XmlPullParser.END_DOCUMENT )
        } catch (Exception ex) {
            Logger.log(TAG, "Exception while parsing smiley." , ex);
        } finally {
            xpp.close();
        }

        xpp = context.getResources().getXml(R.xml.smileylist);
        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("item".equals(tag)) {
                        String keyText = xpp.getAttributeValue(null, "key");
                        String mappedText = xpp.getAttributeValue(null, "text");
                        // Keyed by the text typed in chat and mapped to the smileylist key. A
                        // repeated text keeps the last key, and insertion order is kept for
                        // toHtml.
                        smileyTextMap.put(mappedText, keyText);
                    }
                }

                eventType = xpp.next();
            } // while ( eventType != XmlPullParser.END_DOCUMENT )
        } catch (Exception ex) {
            Logger.log(TAG, "Exception while parsing smileylist." , ex);
        } finally {
            xpp.close();
        }
    }

    public static Smiley[] getSmileys(){
        return smileys.values().toArray(smileyArray);
    }

    public static Smiley getSmiley(String key){
        return smileys.get(key);
    }

    //Filter all the html tags, and then return plain text (with some html escape decoded)
    public static String filterHtml(String message){
        // Runs three passes: strip p, u and br tags; turn <img> tags whose src is a known smiley
        // name back into its text; decode entities. Null or empty input is returned as is.
        Logger.log(TAG, "filterHtml()#started");
        if (!TextUtils.isEmpty(message)) {
            // Remove p tags if any.
            Matcher matcher = Pattern.compile("(</?p[^>]*>)|(</?u[^>]*>)|(<br>)|(<br/>)").matcher(message);

            // Second param is stringbuffer where result is appended.
            StringBuffer sbPTag = new StringBuffer();
            while (matcher.find()) {
                // Check p tag
                String key = matcher.group(0);

                // Both branches drop the match; the length check only feeds the debug log.
                if (key.length() > 3) {
                    String imgKeyLeftPad = key.substring(0, 3);
                    Logger.debug(TAG, "leftPad=" + imgKeyLeftPad);

                    matcher.appendReplacement(sbPTag, "");
                } else {
                    matcher.appendReplacement(sbPTag, "");
                }
            }

            matcher.appendTail(sbPTag);

            String tempimgsrc;

            // Replace smiley img tags with the smiley text.
            Matcher matcherImgSrc = Pattern.compile("<img\\s+src=['\"]((.)*?)['\"](.)*?>", Pattern.CASE_INSENSITIVE).matcher(sbPTag.toString());

            //Second param is stringbuffer where result is appended.
            StringBuffer sbImgSrc = new StringBuffer();

            while ( matcherImgSrc.find() ) {

                Logger.debug(TAG, "matcherImgSrc.group(0)=" + matcherImgSrc.group(0) + " matcherImgSrc.group(1)=" + matcherImgSrc.group(1));

                //Check img key
                String group = matcherImgSrc.group(1);
                // An <img> whose src is not a smiley name gets no replacement. The next
                // appendReplacement or appendTail copies it through verbatim.
                if (smileys.containsKey(group)) {
                    matcherImgSrc.appendReplacement(sbImgSrc, Matcher.quoteReplacement(smileys.get(group).getText()));
                }
            }

            matcherImgSrc.appendTail(sbImgSrc);

            if( sbImgSrc.length()> 0){
                int startindex = sbImgSrc.indexOf("&");
                if(startindex >= 0){
                    int endindex = sbImgSrc.indexOf(";", startindex + 1);
                    int nextStartIndex;
                    while (endindex > 0) { // stop when no ";" follows the "&"
                        // When several '&' come before the ';', decoding starts from the last one.
                        // So in "a & b &lt;" only "&lt;" is treated as an entity.
                        while( ((nextStartIndex = sbImgSrc.indexOf("&", startindex + 1)) > 0) && (nextStartIndex < endindex)){
                            startindex = nextStartIndex;
                        }

                        // Only the decimal form is handled. The digits between "&#" and ";" are
                        // parsed as a code point, so "&#65;" becomes "A" and an emoji its two chars.
                        tempimgsrc = sbImgSrc.substring(startindex, startindex + 2);
                        if(tempimgsrc.equals("&#")){
                            // normal style of “&#number”, convert to character
                            String tempstr = sbImgSrc.substring(startindex + 2, endindex);
                            int num = Integer.parseInt(tempstr);
                            sbImgSrc.replace(startindex, endindex + 1, new String(Character.toChars(num)));
                            // Five characters became one. With "&#65;" at index s, endindex was
                            // s+4 and becomes s+4-2-1 = s+1, just past the new character (on an
                            // emoji's second char, which the search for the next "&" passes over).
                            endindex = endindex - tempstr.length() - 1;
                        }else{
                            //normal html entity, convert to normal character
                            String temp = sbImgSrc.substring(startindex, endindex + 1);
                            if (HTML_ENTITIES.containsKey(temp)) {
                                sbImgSrc.replace(startindex, endindex + 1, HTML_ENTITIES.get(temp));
                                // This assumes a one-character replacement. "&amp;" at s ends at
                                // s+4, so endindex becomes s+4-5+2 = s+1. Searching resumes after
                                // the decoded "&", so "&amp;lt;" decodes only once, to "&lt;". An
                                // unknown entity keeps its endindex and is skipped.
                                endindex = endindex - temp.length() + 2;
                            }
                        }

                        startindex = sbImgSrc.indexOf("&", endindex);
                        if(startindex < 0){
                            break;
                        }

                        endindex = sbImgSrc.indexOf(";", startindex + 1);
                    }
                }


            }
            message = sbImgSrc.toString();
        }
        return message;
    }

    /**
     * Convert XMPP formatted string to Html formatted string
     * Smiley Text in xmpp message can be replaced with img tag.
     * All special characters also be converted.
     * @param body
     * @return convertedHtml
     */
    public static String toHtml(String body){
        // Order matters. Smiley text is first swapped for bracket markers, then the text is
        // escaped, then the markers become <img> tags. Escaping last would turn the generated tags
        // into "&lt;img". The markers hold no character that toXmlCharacter changes. A null or
        // empty body is returned unchanged.
        Logger.log(TAG, "strToHtml()#started");
        if(!TextUtils.isEmpty(body))    {
            boolean smlFound = false;

            // Converting smiley text -> smiley id.
            String brToHtml = body;
            Iterator<String> iter = smileyTextMap.keySet().iterator();
            while (iter.hasNext()) {
                // Keys are tried in smileylist order on text already rewritten by earlier keys. So
                // a key listed after a shorter key it contains no longer matches once the shorter
                // one is replaced.
                String smlKey = iter.next();

                if (!TextUtils.isEmpty(smlKey) && brToHtml.indexOf(smlKey) >= 0) {
                    smlFound = true;
                    String temp = String.format(SMILYIMG_START + "%1$s" + SMILYIMG_END, smileyTextMap.get(smlKey));
                    brToHtml = brToHtml.replace(smlKey, temp);
                }
            }

            body = toXmlCharacter(brToHtml);

            if (smlFound) {
                // The src holds the smileylist key.
                body = body.replace(SMILYIMG_START, "<img src=\'").replace(SMILYIMG_END, "\'/>");
            }
        }

        return body;
    }

    /**
     * Convert spanned chat text to plain text
     * Image spans will be replaced with the smiley description strings.
     * @param context
     * @param chatText
     * @return
     */
    public static String toPlainText(Context context, CharSequence chatText) {
        // Only SpannableString, SpannedString and SpannableStringBuilder are scanned; any other
        // CharSequence comes back as its plain string.
        Logger.log(TAG, "convertToStr()#started");
        String chatMsg = chatText.toString();

        ImageSpan[] images = null;
        if (chatText instanceof SpannableString) {
            images = ((SpannableString) chatText).getSpans(0, chatText.length(), ImageSpan.class);
        } else if (chatText instanceof SpannedString) {
            images = ((SpannedString) chatText).getSpans(0, chatText.length(), ImageSpan.class);
        } else if (chatText instanceof SpannableStringBuilder) {
            images = ((SpannableStringBuilder) chatText).getSpans(0, chatText.length(), ImageSpan.class);
        } else {
            return chatMsg;
        }
        int startPosition = 0;
        int endPosition = 0;

        Resources resources = context.getResources();
        // Offsets come from the unchanged chatText while chatMsg changes length. Walking the spans
        // backwards keeps the remaining offsets valid when the spans are in text order.
        for (int i = images.length - 1; i >= 0; i--) {
            ImageSpan span = images[i];
            Smiley smiley = getSmiley(span.getSource());
            // The span source must be a loaded smiley name, and that smiley's description must be
            // the name of a string resource in this package.
            String englishRepresentation = context.getString(resources.getIdentifier(smiley.getDescription(), "string", context.getPackageName()));

            if (chatText instanceof SpannableString) {
                startPosition = ((SpannableString) chatText).getSpanStart(span);
                endPosition = ((SpannableString) chatText).getSpanEnd(span);
            } else if (chatText instanceof SpannedString) {
                startPosition = ((SpannedString) chatText).getSpanStart(span);
                endPosition = ((SpannedString) chatText).getSpanEnd(span);
            } else if (chatText instanceof SpannableStringBuilder) {
                startPosition = ((SpannableStringBuilder) chatText).getSpanStart(span);
                endPosition = ((SpannableStringBuilder) chatText).getSpanEnd(span);
            }

            chatMsg = chatMsg.substring(0, startPosition)
                    + englishRepresentation + chatMsg.substring(endPosition);
        }
        return chatMsg;
    }

    private static String toXmlCharacter(String str){
        Logger.log(TAG, "toXmlCharacter()#started");
        if(!TextUtils.isEmpty(str)){
            // "&" is escaped first so the "&" of entities added after it is not escaped again. A
            // space becomes "&nbsp;" and a newline becomes "<br>".
            String result = str.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;")
                    .replace(" ", "&nbsp;").replace("\n", "<br>")
                    .replace("©", "&copy;").replace("®", "&reg;").replace("€", "&euro;");

            str = result;
        }
        return str;
    }

}
