package de.cm.osm2po.reflection;

import de.cm.osm2po.Config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Very much restricted reflection class using field access and annotations. 
 */
@SuppressWarnings("unused")
public final class Reflector {

    /** 
     * Utility class. Will not instantiate.
     */
    private Reflector() {}
    
    public static enum MemberAccess {
        ReadWrite, ReadOnly, WriteOnly, Ignore
    }
    
    /**
     * Marks class members for reflective access.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    @Documented public @interface Reflectable {
    	// Defaults to ReadWrite whenever the annotation is present, even on non-public fields.
    	public MemberAccess value() default MemberAccess.ReadWrite;
    	public String name() default ""; // field name
    	// Zero means the member matches every filter; see matchesFilter.
    	public long filter() default 0;
        // Void.class means no override; the declared field, return or parameter type is used.
        public Class<?> implclass() default Void.class;
        public boolean serializeNull() default true;        
     }
    
    /**
     * Get/Set reflection info per member.
     */
    private static abstract class Accessor {
        
        public final String name;
        public final Class<?> implClass;
        public final Class<?>[] genericClasses;

        protected final Field field;
        protected final Method method;
        protected final long filter;
        protected final boolean nullable;
        
        /* Standard constructor. */ 
        private Accessor(String name, Field field, Class<?> implClass, long filter, boolean nullable) {
            this.name = name;
            this.method = null;
            this.field = field;
            this.implClass = implClass;
            // Only field accessors carry generic arguments; method accessors leave this null.
            this.genericClasses = Reflector.resolveGenerics(field);
            this.filter = filter;
            this.nullable = nullable;
        }
        
        /* Method based constructor. */ 
        private Accessor(String name, Method method, Class<?> type, long filter, boolean nullable) {
            this.name = name;
            this.field = null;
            this.genericClasses = null;
            this.method = method;
            this.implClass = type;
            this.filter = filter;
            this.nullable = nullable;
        }
        
        protected final boolean matchesFilter(long filterBits) {
            // A zero request matches everything; otherwise any shared bit matches, e.g. member
            // 0b0110 against request 0b0100 is a match.
            return 0 == filterBits ? true : (filter & filterBits) != 0;
        }

        public String toString() {
            return "Accessor '" + name + "'" + 
                  (null == method ? "(Field) = " + field.getName() :
                                    "(Method) = " + method.getName()) +                    
                  "(" + implClass.getSimpleName() + ")";
        }

    }
    
    /**
     * Cache of accessors per class, filled once by getAccessors and never evicted.
     */
    private static final Map<Class<?>, Accessors> classMap = new HashMap<Class<?>, Accessors>();
    
    private static final class Accessors {
        public final Map<String, Getter> getterMap = new HashMap<String, Getter>();
        public final Map<String, Setter> setterMap = new HashMap<String, Setter>();
    }
    
    /**
     * Returns a setter by name for given class. Returned setter will only be
     * non-null if set in matching filter.
     * 
     * @param key identifier as used in the setter. Default: the field name.  
     * @param filter only set if matching flags are set, not necessary but 
     * useful for json or xml serialization/deserialization.
     * 
     * @see Setter 
     */
    public static Setter getSetter(String key, Class<?> rootClass, long filter) {
        if (null == rootClass) return null; 
        // An absent key and a filter mismatch both return null.
        Setter s = getAccessors(rootClass).setterMap.get(key);
        if (null == s) return null;
        if (!s.matchesFilter(filter)) return null;
        return s;
    }
    
    /**
     * Returns a getter by name for given class. Returned getter will only be
     * non-null if set in matching filter.
     * 
     * @param key identifier as used in the getter. Default: the field name.  
     * @param filter only set if matching flags are set, not necessary but 
     * useful for json or xml serialization/deserialization.
     * 
     * @return A Getter in specified context.
     * 
     * @see Getter 
     */
    public static Getter getGetter(String key, Class<?> rootClass, long filter) {
        if (null == rootClass) return null;
        Getter g = getAccessors(rootClass).getterMap.get(key);
        if (null == g) return null;
        if (!g.matchesFilter(filter)) return null;
        return g;
    }
    
    /**
     * Returns an Iterator providing all Getters for given class. 
     */
    public static Iterator<Getter> getGetters(Class<?> rootClass) {
        // Iterates the cached map directly, so removals through this iterator alter the shared
        // cache.
        return getAccessors(rootClass).getterMap.values().iterator();
    }

    /**
     * Returns an Iterator providing all Setters for given class. 
     */
    public static Iterator<Setter> getSetters(Class<?> rootClass) {
        return getAccessors(rootClass).setterMap.values().iterator();
    }

    /**
     * Not thread safe, uses internal state,
     * Will be renewed on next hasNext() call.
     */
    public static Iterator<Getter> getGetters(Class<?> rootClass, final long filter) {
        final Iterator<Getter> allGettersIterator = getAccessors(rootClass).getterMap.values().iterator();
        return new Iterator<Getter>() {
            private Getter g = null;
            // next() does not advance; it returns whatever the last hasNext() found, so each
            // next() must be preceded by hasNext().
            public Getter next() { return g; }
            public boolean hasNext() {
                while (allGettersIterator.hasNext()) {
                    Getter n = allGettersIterator.next(); 
                    if (n.matchesFilter(filter)) {
                        g = n;
                        return true;
                    }
                }
                g = null;
                return false;
            }
            public void remove() { throw new UnsupportedOperationException("remove()"); }
        };
    }
    
    /**
     * Not thread safe, uses internal state,
     * Will be renewed on next hasNext() call.
     */
    public static Iterator<Setter> getSetters(Class<?> rootClass, final long filter) {
        final Iterator<Setter> allSettersIterator = getAccessors(rootClass).setterMap.values().iterator();
        return new Iterator<Setter>() {
            private Setter s = null;
            public Setter next() { return s; }
            public boolean hasNext() {
                while (allSettersIterator.hasNext()) {
                    Setter n = allSettersIterator.next(); 
                    if (n.matchesFilter(filter)) {
                        s = n;
                        return true;
                    }
                }
                s = null;
                return false;
            }
            public void remove() { throw new UnsupportedOperationException("remove()"); }
        };
    }

    /**
     * Pseudo pojo property that allows to get/read a value. 
     * 
     * @see Accessor 
     * @see Reflector
     * @see #getGetter(String, Class, long)
     */
    public static final class Getter extends Accessor {
        private Getter(String name, Field field, Class<?> implClass, long filter, boolean nullable) {
            super(name, field, implClass, filter, nullable);
        }
        private Getter(String name, Method method, Class<?> type, long filter, boolean nullable) {
            super(name, method, type, filter, nullable);
        }
        public final Object getValue(Object instance) throws Exception {
            if (null != field) return field.get(instance);
            return method.invoke(instance);
        }
            
    }

    /**
     * Pseudo pojo property that allows to set/write a value. 
     * 
     * @see Accessor 
     * @see Reflector
     * @see #getSetter(String, Class, long)
     */
    public static final class Setter extends Accessor {
        private Setter(String name, Field field, Class<?> implClass, long filter, boolean nullable) {
            super(name, field, implClass, filter, nullable);
        }
        private Setter(String name, Method method, Class<?> type, long filter, boolean nullable) {
            super(name, method, type, filter, nullable);
        }
        public final void setValue(Object instance, Object value) throws Exception {
            if (null != field) field.set(instance, value);
            else method.invoke(instance, value);
        }
    }
    
    private static Class<?>[] resolveGenerics(Field field) {
        try {
            Type type = field.getGenericType();
            Class<?>[] genericClasses = null;
            if (type != null && type instanceof ParameterizedType) {
                ParameterizedType ptype = (ParameterizedType) type;
                Type[] genericTypes = ptype.getActualTypeArguments();
                genericClasses = new Class<?> [genericTypes.length];
                for (int i=0; i<genericTypes.length; i++) {
                    String className = genericTypes[i].toString();
                    // Only plain class and interface arguments are accepted; wildcards, type
                    // variables and nested parameterized types raise an error wrapped as
                    // RuntimeException.
                    if (!className.startsWith("class") && !className.startsWith("interface")) throw new Exception("'" + className + "' not supported");
                    // Drops the leading "class " or "interface " prefix of Class.toString().
                    className = className.substring(className.indexOf(' ') + 1).trim();
                    genericClasses[i] = Config.loadClass(className);
                }
            }
            return genericClasses;    
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Getters and Setters for every public or @Reflectable
     * property in given rootClass.
     * <p/>
     * Delivered accessors might contain specific information as defined by the
     * @Reflectable annotation or defaults.
     *  
     * @param rootClass type (class) containing (inherited, non-static) 
     * Reflectable member ("property") declarations.
     *
     * @return The accessors of the class.
     * 
     * @see Getter
     * @see Setter
     * @see Reflectable 
     */
    private static synchronized Accessors getAccessors(Class<?> rootClass) {
        Accessors a = classMap.get(rootClass);
        if (null == a) {
            synchronized (classMap) {                        
                a = new Accessors();
                // The entry is published before it is filled, so a nested lookup of the same class
                // during construction returns the partial accessors rather than recursing forever.
                classMap.put(rootClass, a); // recursion safety
                Class<?> currentClass = rootClass;
                // Walks up the hierarchy so inherited fields and methods are included; subclasses
                // come first, so their names are registered before the superclass ones.
                while (currentClass != Object.class && !currentClass.isInterface()) {
                    for (Field f : currentClass.getDeclaredFields()) {
                        String accessorKey = f.getName();
                        Class<?> implClass = f.getType();
                        int mod = f.getModifiers();
                        // Static fields are never exposed.
                        if (!Modifier.isStatic(mod)) {
                            // Without the annotation only public fields are mapped, and then
                            // read-write with no filter.
                            MemberAccess memberAccessPolicy = Modifier.isPublic(mod) ? MemberAccess.ReadWrite : MemberAccess.Ignore;
                            long filter = 0;
                            boolean serializeNull = true;
                            Reflectable ref = f.getAnnotation(Reflectable.class);
                            if (ref != null) {
                                serializeNull = ref.serializeNull();
                                memberAccessPolicy = ref.value();
                                if (ref.name().length() > 0) accessorKey = ref.name();
                                if (ref.implclass() != Void.class) implClass = ref.implclass();
                                filter = ref.filter();
                            }
                            if (memberAccessPolicy != MemberAccess.Ignore) {
                                // A field name or annotation name reused anywhere in the
                                // hierarchy, including a subclass field shadowing a superclass
                                // field, fails here.
                                if (a.setterMap.containsKey(accessorKey) || 
                                    a.getterMap.containsKey(accessorKey)) throw new IllegalStateException("Key '" + accessorKey + "' already mapped"); 
                                // Needed for non-public fields made visible by the annotation.
                                f.setAccessible(true);
                                if (MemberAccess.ReadWrite == memberAccessPolicy || MemberAccess.WriteOnly == memberAccessPolicy) {
                                    Setter s = new Setter(accessorKey, f, implClass, filter, serializeNull);
                                    a.setterMap.put(accessorKey, s);
                                }
                                if (MemberAccess.ReadWrite == memberAccessPolicy || MemberAccess.ReadOnly == memberAccessPolicy) {
                                    Getter g = new Getter(accessorKey, f, implClass, filter, serializeNull);
                                    a.getterMap.put(accessorKey, g);
                                }
                            } 
                        }
                    }
                    for (Method m : currentClass.getDeclaredMethods()) {
                        if (!Modifier.isStatic(m.getModifiers())) {
                            Reflectable ref = m.getAnnotation(Reflectable.class);
                            if (ref != null) {
                                String methodName = m.getName();
                                String accessorKey = 0 == ref.name().length() ? methodName : ref.name(); 
                                MemberAccess memberAccessPolicy = ref.value();
                                boolean canRead = MemberAccess.ReadWrite == memberAccessPolicy || MemberAccess.ReadOnly == memberAccessPolicy;
                                boolean canWrite = MemberAccess.ReadWrite == memberAccessPolicy || MemberAccess.WriteOnly == memberAccessPolicy;
                                // Getters need no parameters and setters exactly one; a ReadWrite
                                // method with no parameters becomes only a getter, other
                                // signatures are ignored.
                                if (canRead && m.getParameterTypes().length == 0) {
                                    m.setAccessible(true);
                                    Class<?> implClass = m.getReturnType();
                                    if (ref.implclass() != Void.class) implClass = ref.implclass();
                                    // Unlike fields, method keys are not checked for collisions,
                                    // so they can replace an existing field accessor or a subclass
                                    // method seen earlier.
                                    a.getterMap.put(accessorKey, new Getter(accessorKey, m, implClass, ref.filter(), ref.serializeNull()));                                
                                } else if (canWrite && m.getParameterTypes().length == 1) {
                                    m.setAccessible(true);
                                    Class<?> implClass = m.getParameterTypes()[0];                                    
                                    if (ref.implclass() != Void.class) implClass = ref.implclass();
                                    a.setterMap.put(accessorKey, new Setter(accessorKey, m, implClass, ref.filter(), ref.serializeNull()));
                                }
                            }
                        }
                    }
                    currentClass = currentClass.getSuperclass();
                }
            }
        }
        return a;
    }

 }
