package de.cm.osm2po;

import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.VarBean;

import java.io.File;
import java.util.Properties;

/**
 * The settings of one run, read from properties.
 */
public class Config {

    /**
     * The Properties object is kept, not copied, and read on every call, so later changes to it
     * are seen here.
     */
    private final Properties properties;

    /**
     * Each Config has its own Log, separate from Log.stdout(), at the same fixed threshold.
     */
    private final Log log = new Log();

    public Config(Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads through the context class loader, so classes of plug-ins on the class path are found.
     */
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * @return the value, or null when the key is absent
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public File getWorkDir() {
        // With no workDir set, "." resolves against the process's current directory.
        return new File(getProperty("workDir", "."));
    }

    public String getPrefix() {
        return getProperty("prefix", "osm");
    }

    public Log getLog() {
        return log;
    }

    public Class<?> getGraphBuildInterceptorClass() throws ClassNotFoundException {
        // With no property set, the base interceptor loads, and all its hooks do nothing. A
        // misspelt name throws ClassNotFoundException.
        return loadClass(getProperty("graph.build.interceptor.class", GraphBuildInterceptor.class.getName()));
    }

    /**
     * Creates the bean declared as {@code <name>.class = <class implementing VarBean>}.
     *
     * @return a new instance, or null when no such property exists
     */
    public VarBean<?> getBean(String name) {
        String className = getProperty(name + ".class");
        if (null == className) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor. Any failure here, a class
            // that is not a VarBean included, is rethrown unchecked.
            return (VarBean<?>) loadClass(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
