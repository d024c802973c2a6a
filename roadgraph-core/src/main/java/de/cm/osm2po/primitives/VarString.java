/*
 * Wraps a String in which every null input becomes the empty string, adding UTF-8 byte conversion,
 * length-prefixed stream serialization, splitting, and quoting for SQL and JSON literals.
 * makeImmutable() freezes an instance; after that setBytes(), concat(), trim() and
 * readFromStream() throw, while methods that return new instances still work. The shared constants
 * are frozen this way so that no caller can change them in place.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.util.Arrays;

public class VarString implements Var<VarString>, Comparable<VarString>{

  private String string;

  /**
   * Once set it is never cleared; equals() ignores it and copy() does not pass it on.
   */
  private boolean immutable;

  public static final VarString NULL_JSON = new VarString("null").makeImmutable();
  public static final VarString NULL_SQL = new VarString("NULL").makeImmutable();
  public static final VarString EMPTY = new VarString("").makeImmutable();

  /**
   * Plain arrays that the *Bytes methods return as-is, so callers must not modify them.
   */
  public static final byte[] NULL_JSON_BYTES = new VarString("null").getBytes();
  public static final byte[] NULL_SQL_BYTES = new VarString("NULL").getBytes();

  public VarString(){
    string = "";
  }

  /**
   * The copy is always mutable.
   */
  public VarString copy(){
    return new VarString(string);
  }

  public VarString(char[] c){
    string = null == c ? "" : new String(c)  ;
  }

  public VarString(byte[] b){
    string = null == b ? "" : new String(b, Utils.UTF8) ;
  }

  public VarString(String s){
    string = null == s ? "" : s ;
  }

  public final boolean isEmpty(){
    return string.length() == 0;
  }

  public final byte[] getBytes(){
    return string.getBytes(Utils.UTF8);
  }
  
  /**
   * Null resets the text to empty; otherwise the bytes are decoded as UTF-8.
   */
  public final VarString setBytes(byte[] bytes){
    checkImmutable(this);
    if (null==bytes){
      string = "";
    } else {
      string = new String(bytes, Utils.UTF8);
    }
    return this;
  }

  public final VarString makeImmutable(){
    immutable = true;
    return this;
  }

  /**
   * IllegalAccessError is an Error, so handlers that catch only Exception do not intercept it.
   */
  private static void checkImmutable(VarString vs){
    if (null == vs) return;
    if (vs.immutable){
      throw new IllegalAccessError("Manipulation of immutable VarStrings not allowed");
    }
  }

  /**
   * Both case methods return new mutable instances and leave this one unchanged, so they work on
   * immutable instances too.
   */
  public final VarString toLowerCase(){
    return new VarString(string.toLowerCase());
  }

  public final VarString toUpperCase(){
    return new VarString(string.toUpperCase());
  }

  /**
   * Appends in place; a null argument leaves the text unchanged.
   */
  public final VarString concat(VarString that){
    checkImmutable(this);
    if (that!=null){
      string = string.concat(that.string);
    }
    return this;
  }

  /**
   * String.split rules apply: regexp is a regular expression and trailing empty pieces are
   * dropped.
   */
  public final VarString[] split(String regexp){
    String[] strings = string.split(regexp);
    int n = strings.length;
    VarString[] varStrings = new VarString[n];
    for (int i=0; i<n; i++){
      varStrings[i] = new VarString(strings[i]);
    }
    return varStrings;
  }
  
  /**
   * Splits on a literal char without a regex. Leading and inner empty pieces are kept, but a
   * trailing divider gives no final empty piece and an empty string gives no pieces: "a,,b,"
   * yields "a", "", "b".
   */
  public final VarString[] split(char divider){
    VarString [] vsArr = new VarString[1];
    int n=0, x=0, y=0, len= string.length();
    while (x<len){
      y= string.indexOf(divider, x);
      if (-1 == y) {
        y = len;
      }
      if (vsArr.length == n){
        vsArr = Arrays.copyOf(vsArr, n*2);
      }
      vsArr[n++] = new VarString(string.substring(x,y));
      x = y+1;
    }
    return Arrays.copyOf(vsArr, n);
  }

  public final VarString trim(){
    checkImmutable(this);
    string = string.trim();
    return this;
  }

  /**
   * Builds an SQL literal by doubling single quotes and backslashes and wrapping the result in
   * single quotes, so O'Neil becomes 'O''Neil'. Null, or empty text with nullIfEmpty set, gives
   * the unquoted NULL.
   */
  public static VarString toQuotedSql(VarString vs, boolean nullIfEmpty){
    if (null == vs || (vs.isEmpty() && nullIfEmpty)){
      return NULL_SQL;
    }
    char[] oldchars = vs.string.toCharArray();
    char[] newchars = new char[oldchars.length*2+2]; // worst case: every char escaped, plus quotes
    int i;
    char c;
    int n = 0;
    newchars[n++] = '\'';
    for (i=0; i<oldchars.length; i++) {
      c = oldchars[i];
      if ('\\'==c) {
        newchars[n++] = '\\';
      }
      if ('\''==c) {
        newchars[n++] = '\'';
      }
      newchars[n++] = oldchars[i];
    }
    newchars[n++] = '\'';
    return new VarString(Arrays.copyOf(newchars, n));
  }

  /**
   * Wraps the text in double quotes and escapes only double quote and backslash, so a"b becomes
   * "a\"b". Null, or empty text with nullIfEmpty set, gives the bare null literal.
   */
  public static VarString toQuotedJson(VarString vs, boolean nullIfEmpty){
    if (null == vs || (vs.isEmpty() && nullIfEmpty)){
      return NULL_JSON;
    }
    char[] oldchars = vs.string.toCharArray();
    char[] newchars = new char[oldchars.length*2+2]; // worst case: every char escaped, plus quotes
    int i;
    char c;
    int n = 0;
    newchars[n++] = '"';
    for (i=0; i<oldchars.length; i++) {
      c = oldchars[i];
      if ('"'==c||'\\'==c) {
        newchars[n++] = '\\';
      }
      newchars[n++] = oldchars[i];
    }
    newchars[n++] = '"';
    return new VarString(Arrays.copyOf(newchars, n));
  }

  /**
   * Handles the null case first, so the shared byte array is returned without building a
   * VarString.
   */
  public static byte[] toQuotedJsonBytes(VarString vs, boolean nullIfEmpty){
    if (null == vs || (vs.isEmpty() && nullIfEmpty)){
      return NULL_JSON_BYTES;
    }
    return toQuotedJson(vs, nullIfEmpty).getBytes();
  }

  public static byte[] toQuotedSqlBytes(VarString vs, boolean nullIfEmpty){
    if (null == vs || (vs.isEmpty() && nullIfEmpty)){
      return NULL_SQL_BYTES;
    }
    return toQuotedSql(vs, nullIfEmpty).getBytes();
  }

  @Override
  public String toString(){
    return string;
  }

  @Override
  public int hashCode(){
    return string.hashCode();
  }

  /**
   * Equality and hash depend only on the text, so mutable and immutable instances with equal text
   * are equal.
   */
  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof VarString))
      return false;
    if (obj == this)
      return true;
    VarString that = (VarString) obj;
    return string.equals(that.string);
  }

  /**
   * Reads the byte length through VarNum.readUnsigned, then that many bytes decoded as UTF-8,
   * mirroring writeToStream().
   */
  @Override
  public VarString readFromStream(InStream inStream){
    checkImmutable(this);

    int len = (int) VarNum.readUnsigned(inStream);
    byte[] bytes = new byte[len];
    for (int i=0; i<len; i++){
      bytes[i] = inStream.readByte();
    }
    string = new String(bytes, Utils.UTF8);
    return this;
  }

  /**
   * The prefix counts UTF-8 bytes, not chars: "é" is written as length 2 followed by two bytes.
   */
  @Override
  public void writeToStream(OutStream outStream){
    byte[] bytes = string.getBytes(Utils.UTF8);
    int  len = bytes.length;
    VarNum.writeUnsigned(len, outStream);
    for (int i=0; i<len; i++){
      outStream.writeByte(bytes[i]);
    }
  }

  /**
   * Case-sensitive order by UTF-16 char values, as String.compareTo defines it; a null argument
   * throws NullPointerException.
   */
  @Override
  public int compareTo(VarString that) {
    return string.compareTo(that.string);
  }

  public boolean startsWith(VarString that){
    return string.startsWith(that.string);
  }
}
