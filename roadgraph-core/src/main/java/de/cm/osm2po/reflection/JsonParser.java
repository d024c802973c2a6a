/*
 * Turns JSON text into plain Java values by recursive descent over a char array. A one-element int
 * array acts as a shared cursor that each helper advances. parse looks at the next non-whitespace
 * character and hands off to parseObject, parseArray, parseString or parseValue, and these call
 * parse again for nested values. Quoted strings of 20 characters with 'T' at index 10 are tried as
 * UTC timestamps. getValue then walks the resulting maps and lists along a dot-separated path.
 */
package de.cm.osm2po.reflection;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Simple 'n dirty JSON parser.
 * <p/>
 * Can be used as replacement for *very* (!!) simple cases. Will not work 
 * correctly *and* produce mismatch exceptions if parsed string contains single
 * quotes.
 */
public final class JsonParser {
    
    private JsonParser() {}
    
    private static DateFormat UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static { UTC.setTimeZone(TimeZone.getTimeZone("UTC")); }
    
    /**
     * Parses a json string into 7 types (String, Date, Boolean, Double, Long,
     * ArrayList, HashMap) and null.
     */
    public static Object parse(String json) {
        // Wrapping the cursor in an int[] lets callees move it and the caller see the new position
        // after they return.
        return parse(json.toCharArray(), new int[]{0});
    }

    @SuppressWarnings("unchecked")
    private static Object parse(char[] c, int[] pos) {
        while (pos[0] < c.length) {
            // The character is consumed before dispatch, so the object, array and string helpers
            // start just past their opening delimiter.
            switch (c[pos[0]++]) {
                case '{': return parseObject(c, pos);
                case '[': return parseArray(c, pos);
                case '"': {
                    String s = parseString(c, pos);
                    // A length of 20 with 'T' at index 10 matches the width and layout of the UTC
                    // pattern; a candidate that fails to parse is returned as a String instead.
                    if (s.length() == 20 && s.charAt(10)=='T') {
                        // SimpleDateFormat keeps mutable state, so calls through this shared
                        // instance take turns.
                        try { synchronized (UTC) { return UTC.parse(s); } } 
                        catch (ParseException pe) { return s; }
                    } else return s;
                }
                case '\n': case '\r': case '\t': case ' ': continue;
                // The cursor is stepped back so parseValue sees the first character of the bare
                // token.
                default: pos[0]--; return parseValue(c, pos);
            }
        }
        // Empty or whitespace-only input yields null.
        return null;
    }
    
    /**
     * Parses a quoted string.
     */
    private static String parseString(char[] c, int[] pos) {
        StringBuilder sb = new StringBuilder();
        while (pos[0] < c.length) {
            char ch = c[pos[0]++];
            // The closing quote is consumed; if input ends first, the text collected so far is
            // returned.
            if (ch == '"') break;
            // Escapes not listed below, such as a quote or backslash, fall through and the
            // character after the backslash is appended as is.
            if (ch == '\\') {
                ch = c[pos[0]++];
                switch(ch) {
                    case 't' : ch = '\t'; break;
                    case 'b' : ch = '\b'; break;
                    case 'n' : ch = '\n'; break;
                    case 'r' : ch = '\r'; break;
                    case 'f' : ch = '\f'; break;
                    case 'u' : {
                        char[] w4 = new char[4];
                        for (int i=0; i<w4.length; i++) w4[i] = c[pos[0]++];
                        // The four hex digits become one UTF-16 code unit, e.g. 0041 gives 'A'.
                        ch = (char) Integer.parseInt(new String(w4), 16); 
                        break;
                    }
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static HashMap<String, Object> parseObject(char[] c, int[] pos) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String key = null;
        while (pos[0] < c.length) {
            // Commas and whitespace between members match no case and are skipped.
            switch (c[pos[0]++]) {
                case '}': return map;
                case '"': key = parseString(c, pos); break;
                // A repeated key overwrites the earlier value, since HashMap.put replaces it.
                case ':': map.put(key, parse(c, pos)); key = null; break;
            }
        }
        return null; // <- json parsing error
    }
    
    private static ArrayList<Object> parseArray(char[] c, int[] pos) {
        ArrayList<Object> arr = new ArrayList<Object>();
        while (pos[0] < c.length) {
            switch (c[pos[0]++]) {
                case ']': return arr;
                case ' ': case '\n': case '\r': case '\t': case ',': continue;
                default : {
                    // The cursor is stepped back so parse sees the value's first character.
                    pos[0]--;
                    arr.add( parse(c, pos) );
                }
            }
        } 
        return null;
    }

    private static Object parseValue(char[] c, int[] pos) {
        StringBuilder sb = new StringBuilder();
        boolean hasDot = false;
        // The <= bound allows one extra pass at end of input, so a trailing token is still
        // completed.
        while (pos[0] <= c.length) {
            // End of input is mapped to char 0 so the last bare token is still finished; pos[0]
            // then equals c.length and stays there.
            char ch = (c.length == pos[0]) ? 0 : c[pos[0]++];
            switch(ch) {
                case '\n': case '\r': case '\t': case ' ': continue;
                case ',': case ']': case '}': case 0: { 
                    // A delimiter is put back so the enclosing array or object still reads its ','
                    // ']' or '}'.
                    if (ch != 0) pos[0]--;
                    final String s = sb.toString();
                         if ("null".equals(s))          return null;
                   else if ("".equals(s))               return null;
                   else if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
                   else if ("false".equalsIgnoreCase(s))return Boolean.FALSE;
                   else return hasDot ? (Object) Double.parseDouble(s) : (Object) Long.parseLong(s);
                }
                case '.': hasDot = true; break;
            }
            sb.append(ch);
        }
        return null;
    }
    
    /**
     * Notice: Supports simple array and object access only. Methods are not 
     * supported.
     */
    public static Object getValue(Object obj, String el) {
        if (null == obj) return null;
        if (null == el) return obj;
        Object object = obj;
        // A path like "a.0.b" gives the tokens a, 0 and b; empty tokens produced by ".." are
        // skipped.
        String[] tokens = el.split("\\.");
        for (int i=0; i<tokens.length; i++) {
            if (!"".equals(tokens[i])) {
                if (object instanceof ArrayList) {
                    ArrayList<?> arr = (ArrayList<?>) object;
                    // A non-numeric token applied to a list throws NumberFormatException, and an
                    // out-of-range index gives null.
                    int index = Integer.valueOf(tokens[i]);
                    object =  index >= 0 && index < arr.size() ? arr.get(index) : null;
                } else if (object instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) object;
                    object = map.get(tokens[i]);                    
                } else {
                    // Reaching a scalar or a null while tokens remain ends the walk with null.
                    if (i < tokens.length) object = null;
                    break;
                }
            }
        }
        return object;
    }

}
