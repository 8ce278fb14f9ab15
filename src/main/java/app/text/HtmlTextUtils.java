package app.text;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for strings that come from feeds and stream metadata: HTML markup and entities out,
 * spacing tidied, and substrings cut at markers. None of them returns null.
 */
public class HtmlTextUtils {

    /**
     * Tags that end a line or a block. They become a space before the other tags are dropped, so
     * "a<br>b" gives "a b" and not "ab". The \b stops "<pre>" from counting as "<p>".
     */
    private static final Pattern BREAK_TAG_PATTERN = Pattern.compile("(?i)<(br|/?p|/?div|/?li|/?h[1-6]|/?tr|/?td)\\b[^>]*>");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    /**
     * Decimal, hex or named forms. The closing ";" is required, so "&amp" without it stays as
     * written.
     */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * Entity name to code point. It is filled once in the static block and only read after that.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("amp", (int) '&');
        ENTITIES.put("lt", (int) '<');
        ENTITIES.put("gt", (int) '>');
        ENTITIES.put("quot", (int) '"');
        ENTITIES.put("apos", (int) '\'');
        ENTITIES.put("ndash", 0x2013);
        ENTITIES.put("mdash", 0x2014);
        ENTITIES.put("lsquo", 0x2018);
        ENTITIES.put("rsquo", 0x2019);
        ENTITIES.put("ldquo", 0x201C);
        ENTITIES.put("rdquo", 0x201D);
        ENTITIES.put("bull", 0x2022);
        ENTITIES.put("hellip", 0x2026);
        ENTITIES.put("euro", 0x20AC);
        // The HTML names of the Latin-1 characters, in code order from U+00A0 (nbsp) to U+00FF (yuml).
        String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
                + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
                + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
                + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
                + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
                + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
        // Index i maps to 0xA0 + i, so "nbsp" at 0 is U+00A0 and "yuml" at 95 is U+00FF. Dropping
        // or reordering a name shifts every later one.
        for (int i = 0; i < latin1.length; i++) {
            ENTITIES.put(latin1[i], 0xA0 + i);
        }
    }

    /**
     * Display text from a feed: tags removed (line and block tags leave a space), entities decoded, every run of white space (line
     * breaks and non-breaking spaces too) made one space, ends trimmed. Null gives "".
     * For example "<b>Tue</b>&nbsp;5&amp;6 " gives "Tue 5&6".
     */
    public static String cleanText(String text) {
        if (text == null) {
            return "";
        }
        // Entities are decoded only after the tags are removed. That way "&lt;b&gt;" ends up as
        // the visible text "<b>" and is not stripped as a tag.
        String noBreaks = BREAK_TAG_PATTERN.matcher(text).replaceAll(" ");
        return tidySpaces(decodeEntities(TAG_PATTERN.matcher(noBreaks).replaceAll("")));
    }

    /**
     * Stream metadata (song titles, artist names): entities decoded, control characters dropped,
     * spacing tidied as in cleanText. Angle brackets are kept, since a title may hold them. Null
     * gives "".
     */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder printable = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ISO control characters, including tabs and line breaks, become spaces, and
            // tidySpaces then folds them together.
            printable.append(Character.isISOControl(c) ? ' ' : c);
        }
        return tidySpaces(decodeEntities(printable.toString()));
    }

    /**
     * The text between the first open marker and the first close marker after it, or "" when either
     * is missing. For example ("a[b]c", "[", "]") gives "b".
     */
    public static String extractBetween(String text, String open, String close) {
        if (text == null || open == null || close == null) {
            return "";
        }
        int start = text.indexOf(open);
        if (start < 0) {
            return "";
        }
        // The close marker is searched for only after the open marker ends. So ("[]x]", "[", "]")
        // gives "", and ("|a|b", "|", "|") gives "a".
        start += open.length();
        int end = text.indexOf(close, start);
        if (end < 0) {
            return "";
        }
        return text.substring(start, end);
    }

    /**
     * The text after the first occurrence of the marker, or "" when it is missing. For example
     * ("https://twitter.com/radio", "twitter.com/") gives "radio".
     */
    public static String substringAfter(String text, String marker) {
        if (text == null || marker == null) {
            return "";
        }
        int pos = text.indexOf(marker);
        if (pos < 0) {
            return "";
        }
        return text.substring(pos + marker.length());
    }

    private static String decodeEntities(String text) {
        // Without an "&" there is nothing to decode, and the regex pass is skipped.
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = ENTITY_PATTERN.matcher(text);
        // A StringBuffer, because that is the type Matcher.appendReplacement accepts.
        StringBuffer decoded = new StringBuffer(text.length());
        while (matcher.find()) {
            String name = matcher.group(1);
            Integer codePoint;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                codePoint = parseCodePoint(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                codePoint = parseCodePoint(name.substring(1), 10);
            } else {
                codePoint = ENTITIES.get(name);
            }
            // Unknown names and invalid numbers keep their original text, such as "&foo;".
            // quoteReplacement stops a decoded "$" or "\" (from "&#36;") from being read as a
            // group reference.
            String replacement = codePoint != null ? new String(Character.toChars(codePoint)) : matcher.group();
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    private static Integer parseCodePoint(String digits, int radix) {
        try {
            int codePoint = Integer.parseInt(digits, radix);
            // Values past U+10FFFF give null, and digits too long for an int throw. Either way the
            // entity is left as written. Code points above U+FFFF become two chars in toChars.
            return Character.isValidCodePoint(codePoint) ? codePoint : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String tidySpaces(String text) {
        // Java's \s does not match the non-breaking space, so it is turned into a plain space
        // first.
        return SPACE_PATTERN.matcher(text.replace('\u00A0', ' ')).replaceAll(" ").trim();
    }
}
