package de.cm.osm2po;

/**
 * The program's version; its last part is the graph file's compat version.
 */
public final class Version {

    /**
     * Changing the last part changes the compat version of graph files.
     */
    private static final String VERSION = "1.0.0.22";

    private Version() {}

    public static String getVersion() {
        return VERSION;
    }
}
