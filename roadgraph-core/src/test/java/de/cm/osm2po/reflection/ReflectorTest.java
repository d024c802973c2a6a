/*
 * Checks how Reflector finds getters and setters by key on a class. The fixture classes set up
 * each case a key can meet: public, inherited, private, renamed, access-limited, ignored,
 * filtered, generic and method-backed members. The tests look accessors up through the helpers g
 * and s with filter 0, or call Reflector directly with other filter masks. They check which keys
 * resolve, what each accessor reads or writes, and the type and generic data it reports.
 */
package de.cm.osm2po.reflection;

import static org.junit.jupiter.api.Assertions.*;

import de.cm.osm2po.reflection.Reflector.Getter;
import de.cm.osm2po.reflection.Reflector.MemberAccess;
import de.cm.osm2po.reflection.Reflector.Reflectable;
import de.cm.osm2po.reflection.Reflector.Setter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ReflectorTest {

    static class Base {
        public int baseField;
    }

    /**
     * One member for each mapping rule, plus a key "m" that is served by two annotated methods
     * instead of a field.
     */
    static class Bean extends Base {
        public static int stat;
        public String pub;
        private int plain;
        @Reflectable(name = "renamed") private int hidden;
        @Reflectable(MemberAccess.ReadOnly) private int ro = 5;
        @Reflectable(MemberAccess.WriteOnly) private int wo;
        @Reflectable(MemberAccess.Ignore) public int ign;
        /**
         * The filter test shows this field is found with masks 0b0100 and 0b1010, which share a
         * bit with 0b0110. It is not found with 0b1001 or 0b0001, and filter 0 finds it as well.
         */
        @Reflectable(filter = 0b0110) public int filtered;
        public Map<String, Integer> map;
        @Reflectable(implclass = ArrayList.class) public List<String> names;
        private int m;
        @Reflectable(name = "m") int readM() { return m; }
        /**
         * The setter doubles its argument, so writing 10 through key "m" and reading 20 back shows
         * that both methods are bound to that key.
         */
        @Reflectable(name = "m") void writeM(int v) { m = v * 2; }
    }

    /**
     * Redeclaring baseField gives the key "baseField" two fields in the hierarchy, which the
     * lookup must refuse.
     */
    static class Dup extends Base {
        public int baseField;
    }

    static class Tasks {
        public List<Runnable> tasks;
    }

    /**
     * Field a and field b, renamed to "a", collide on one key.
     */
    static class Dup2 {
        public int a;
        @Reflectable(name = "a") private int b;
    }

    /**
     * Filter 0 is used so that the filter annotation does not hide any member here.
     */
    private static Getter g(String key) {
        return Reflector.getGetter(key, Bean.class, 0);
    }

    private static Setter s(String key) {
        return Reflector.getSetter(key, Bean.class, 0);
    }

    @Test
    void readsAndWritesFieldsAndMethods() throws Exception {
        Bean b = new Bean();
        s("pub").setValue(b, "p");
        s("baseField").setValue(b, 3);
        s("renamed").setValue(b, 4);
        s("m").setValue(b, 10);
        assertEquals("p", g("pub").getValue(b));
        assertEquals(3, g("baseField").getValue(b));
        assertEquals(4, b.hidden);
        assertEquals(4, g("renamed").getValue(b));
        assertEquals(20, g("m").getValue(b));
        assertEquals(int.class, g("renamed").implClass);
        // Keys that must not resolve: the real name of a renamed field, an unannotated private
        // field, a static field, an ignored field, a method's own name and an unknown key.
        for (String k : new String[] {"hidden", "plain", "stat", "ign", "readM", "x"}) {
            assertNull(g(k), k);
            assertNull(s(k), k);
        }
    }

    @Test
    void accessModes() throws Exception {
        Bean b = new Bean();
        assertEquals(5, g("ro").getValue(b));
        assertNull(s("ro"));
        assertNull(g("wo"));
        s("wo").setValue(b, 8);
        assertEquals(8, b.wo);
    }

    @Test
    void filters() {
        assertNotNull(Reflector.getGetter("filtered", Bean.class, 0b0100));
        assertNotNull(Reflector.getSetter("filtered", Bean.class, 0b1010));
        assertNull(Reflector.getGetter("filtered", Bean.class, 0b1001));
        assertNull(Reflector.getSetter("filtered", Bean.class, 0b0001));
        Set<String> keys = new HashSet<>();
        for (Iterator<Getter> it = Reflector.getGetters(Bean.class, 0b0010); it.hasNext();) keys.add(it.next().name);
        assertEquals(Set.of("filtered"), keys);
        keys.clear();
        for (Iterator<Setter> it = Reflector.getSetters(Bean.class); it.hasNext();) keys.add(it.next().name);
        // The setter set leaves out read-only "ro" but includes write-only "wo", and method key
        // "m" shows up once.
        assertEquals(Set.of("baseField", "pub", "renamed", "wo", "filtered", "map", "names", "m"), keys);
    }

    @Test
    void genericTypes() {
        assertArrayEquals(new Class<?>[] {String.class, Integer.class}, g("map").genericClasses);
        assertArrayEquals(new Class<?>[] {String.class}, s("names").genericClasses);
        assertEquals(ArrayList.class, g("names").implClass);
        // Neither a non-generic field nor a method-backed accessor carries generic classes.
        assertNull(g("pub").genericClasses);
        assertNull(g("m").genericClasses);
        assertArrayEquals(new Class<?>[] {Runnable.class}, Reflector.getGetter("tasks", Tasks.class, 0).genericClasses);
    }

    @Test
    void keyMappedTwiceIsRefused() {
        assertThrows(IllegalStateException.class, () -> Reflector.getGetter("baseField", Dup.class, 0));
        assertThrows(IllegalStateException.class, () -> Reflector.getSetter("a", Dup2.class, 0));
    }
}
