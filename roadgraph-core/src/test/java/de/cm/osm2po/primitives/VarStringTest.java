/*
 * Tests VarString: SQL and JSON quoting including how null and empty values are written, splitting
 * by a char or by a regex with empty and trailing pieces, shared constants that throw
 * IllegalAccessError on any change, and stream round trips of non-ASCII and long text.
 */
package de.cm.osm2po.primitives;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VarStringTest {

    private static String[] strs(VarString[] vs) {
        return Arrays.stream(vs).map(VarString::toString).toArray(String[]::new);
    }

    @Test
    void quotesSql() {
        // Passing true makes an empty string quote as NULL like null does. With false it becomes
        // ''.
        assertEquals("NULL", VarString.toQuotedSql(null, false).toString());
        assertEquals("NULL", VarString.toQuotedSql(new VarString(""), true).toString());
        assertEquals("''", VarString.toQuotedSql(new VarString(""), false).toString());
        // The Java literal is it's a\b. SQL quoting doubles the single quote and the backslash,
        // giving 'it''s a\\b'.
        assertEquals("'it''s a\\\\b'", VarString.toQuotedSql(new VarString("it's a\\b"), true).toString());
        assertEquals("'''\\\\'", new String(VarString.toQuotedSqlBytes(new VarString("'\\"), true)));
    }

    @Test
    void quotesJson() {
        assertEquals("null", VarString.toQuotedJson(null, false).toString());
        assertEquals("null", VarString.toQuotedJson(new VarString(""), true).toString());
        assertEquals("\"\"", VarString.toQuotedJson(new VarString(""), false).toString());
        // JSON quoting escapes the double quotes and the backslash but leaves the single quotes as
        // they are.
        assertEquals("\"say \\\"hi\\\" c:\\\\x 'q'\"",
                VarString.toQuotedJson(new VarString("say \"hi\" c:\\x 'q'"), true).toString());
        assertEquals("\"\\\"\\\\\"", new String(VarString.toQuotedJsonBytes(new VarString("\"\\"), true)));
    }

    @Test
    void splits() {
        // Empty pieces between and before separators are kept, and an empty string splits into no
        // pieces at all.
        assertArrayEquals(new String[] {"a", "", "b"}, strs(new VarString("a,,b").split(',')));
        assertArrayEquals(new String[] {"", "x"}, strs(new VarString(",x").split(',')));
        assertArrayEquals(new String[] {"abc"}, strs(new VarString("abc").split(',')));
        assertEquals(0, new VarString("").split(',').length);
        String many = "0;1;2;3;4;5;6;7;8;9";
        // Ten pieces, compared with what String.split gives for the same text.
        assertArrayEquals(many.split(";"), strs(new VarString(many).split(';')));
        // The String overload takes a regex, so a run of digits counts as one separator.
        assertArrayEquals(new String[] {"a", "b", "c"}, strs(new VarString("a1b22c").split("\\d+")));
    }

    @Test
    void immutableConstantsRefuseChanges() {
        assertThrows(IllegalAccessError.class, () -> VarString.EMPTY.concat(new VarString("x")));
        assertThrows(IllegalAccessError.class, () -> VarString.NULL_SQL.trim());
        assertThrows(IllegalAccessError.class, () -> VarString.NULL_JSON.setBytes(new byte[] {65}));
        assertThrows(IllegalAccessError.class, () -> VarString.EMPTY.readFromStream(null));
        // toUpperCase is allowed on a constant, and its result accepts concat, turning "null" into
        // "NULL!".
        assertEquals("NULL!", VarString.NULL_JSON.toUpperCase().concat(new VarString("!")).toString());
    }

    @Test
    void streamRoundTripKeepsNonAscii(@TempDir File dir) {
        File f = new File(dir, "vs.bin");
        // Umlauts, CJK and the euro sign need several bytes each, and the 200-char string tests a
        // long length. Reading into a VarString that holds "old" must replace its content.
        String[] texts = {"Straße ÄÖÜ", "", "日本語 €", "x".repeat(200)};
        OutStream out = new OutStreamDisk(f);
        for (String t : texts) new VarString(t).writeToStream(out);
        out.close();
        InStream in = new InStreamDisk(f);
        for (String t : texts) assertEquals(t, new VarString("old").readFromStream(in).toString());
        assertTrue(in.isEof());
        in.close();
    }

    @Test
    void splitDropsTrailingEmptyPiece() {
        // Exactly one trailing empty piece is dropped: "a," gives a, and "a,," gives a and one
        // empty piece.
        assertArrayEquals(new String[] {"a"}, strs(new VarString("a,").split(',')));
        assertArrayEquals(new String[] {"a", ""}, strs(new VarString("a,,").split(',')));
    }
}
