/*
 * Tests JsonParser: objects as maps, arrays as lists, integers as Long, decimals as Double,
 * booleans and null, string escapes, and ISO instants with a T becoming Date, also from 4 threads
 * at once. Truncated input must give null, and an array cut after a bare value must not hang.
 * getValue follows dotted paths through maps and list indexes.
 */
package de.cm.osm2po.reflection;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class JsonParserTest {

    @Test
    void parsesTypes() {
        Object o = JsonParser.parse(" {\"s\":\"x\", \"l\": -12, \"d\":1.5, \"t\":true, \"f\":false,"
                + "\n\"n\":null, \"a\":[1, \"b\", [], {}], \"o\":{\"k\":2}}");
        Map<?, ?> m = (Map<?, ?>) o;
        // All 8 keys are present, "n" included, even though its value is null.
        assertEquals(8, m.size());
        assertEquals("x", m.get("s"));
        assertEquals(-12d, ((Number) m.get("l")).doubleValue());
        assertEquals(1.5d, m.get("d"));
        assertEquals(Boolean.TRUE, m.get("t"));
        assertEquals(Boolean.FALSE, m.get("f"));
        assertTrue(m.containsKey("n"));
        assertNull(m.get("n"));
        // An empty array and an empty object compare equal by content to an empty List and an
        // empty HashMap.
        assertEquals(Arrays.asList("b", List.of(), new HashMap<>()), ((List<?>) m.get("a")).subList(1, 4));
        assertEquals(2d, ((Number) JsonParser.getValue(m, "o.k")).doubleValue());
        assertEquals(7d, ((Number) JsonParser.parse("7")).doubleValue());
        assertEquals(List.of(0.25d), JsonParser.parse("[0.25]"));
        // Input of only whitespace gives null.
        assertNull(JsonParser.parse("  "));
    }

    @Test
    void parsesEscapesAndDates() {
        assertEquals("q\"b\\s/t\tn\nr\ru\u00e9\u20ac", JsonParser.parse("\"q\\\"b\\\\s\\/t\\tn\\nr\\ru\\u00e9\\u20AC\""));
        assertEquals(Date.from(Instant.parse("2010-05-01T12:00:00Z")), JsonParser.parse("\"2010-05-01T12:00:00Z\""));
        // Only the T-separated instant form becomes a Date. A space as separator, or a string of
        // the same length with T in that place, stays a String.
        assertEquals("2010-05-01 12:00:00Z", JsonParser.parse("\"2010-05-01 12:00:00Z\""));
        assertEquals("abcdefghijTabcdefghi", JsonParser.parse("\"abcdefghijTabcdefghi\""));
    }

    @Test
    void datesParseRightFromSeveralThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            // t = 1..4 gives four different instants, for example 2010-01-11T11:01:00Z. Each
            // thread parses its own 2000 times, so shared parser state would show up as a wrong
            // Date.
            String day = "2010-0" + t + "-1" + t + "T1" + t + ":0" + t + ":00Z";
            Date want = Date.from(Instant.parse(day));
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!want.equals(JsonParser.parse("\"" + day + "\""))) return false;
                }
                return true;
            }));
        }
        for (Future<Boolean> f : results) assertTrue(f.get());
        pool.shutdown();
    }

    @Test
    void truncatedInputGivesNull() {
        // A missing closing brace or bracket, at any nesting depth, gives null instead of a
        // partial result.
        assertNull(JsonParser.parse("{\"a\":1"));
        assertNull(JsonParser.parse("{\"a\":{\"b\":\"c\"}"));
        assertNull(JsonParser.parse("[1,"));
        assertNull(JsonParser.parse("[\"x\", {}"));
    }

    @Test
    void getValueFollowsPaths() {
        Object o = JsonParser.parse("{\"a\":[{\"b\":1}, {\"b\":[\"x\",\"y\"]}], \"c\":5}");
        assertEquals(1d, ((Number) JsonParser.getValue(o, "a.0.b")).doubleValue());
        assertEquals("y", JsonParser.getValue(o, "a.1.b.1"));
        // An empty path segment is skipped. An index past the end or negative, an absent key, or a
        // step into a number gives null.
        assertEquals("y", JsonParser.getValue(o, "a..1.b.1"));
        assertNull(JsonParser.getValue(o, "a.2.b"));
        assertNull(JsonParser.getValue(o, "a.-1"));
        assertNull(JsonParser.getValue(o, "x.y"));
        assertNull(JsonParser.getValue(o, "c.d"));
        // A null path returns the root itself, and a null root returns null.
        assertSame(o, JsonParser.getValue(o, null));
        assertNull(JsonParser.getValue(null, "a"));
    }

    @Test
    void integersAreLong() {
        assertEquals(-12L, JsonParser.parse("-12"));
        // 9007199254740993 is 2^53+1, which a double cannot hold exactly, so the Long equality
        // shows the digits were parsed as a long.
        assertEquals(List.of(9007199254740993L), JsonParser.parse("[9007199254740993]"));
    }

    @Test
    void arrayCutAfterBareValueGivesNull() {
        // The preemptive timeout makes a parser that loops on these inputs fail the test rather
        // than stall the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertNull(JsonParser.parse("[1"));
            assertNull(JsonParser.parse("{\"a\":[true"));
        });
    }
}
