package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * This class holds several properties for the {@link AbstractRouter}.
 * The default behavior for the router is to:
 *
 * <ul>
 * <li>find the fastest path
 * <li>observe turn-restrictions
 * <li>observe one-way
 * </ul>
 *
 * So setting all parameters to <code>false</code> is equivalent to the behavior
 * of the default constructor .
 */

public class RouterParameters {

    /**
     * The Properties object passed in is kept, not copied. Later changes to it show up in
     * getProperty but not in the flags, which are read once in the constructor.
     */
    private Properties props;

    /**
     * Flag indicating that the shortest instead of the fastest path is searched.
     */
    private boolean findShortestPath;

    /**
     * Flag indicating that the turn-restrictions will be ignored.
     */
    private boolean ignoreRestrictions;

    /**
     * Flag indicating that the one-way restrictions will be ignored.
     */
    private boolean ignoreOneWays;

    private boolean resetOnZero;

    /**
     * Reverses the direction of traversing the graph.
     */
    private boolean findReverse;

    /**
     * Factor for the A* heuristic.
     */
    private double heuristicFactor;

    /**
     * Locality factor.
     */
    private double localityFactor;

    /**
     * Invokes RouterParameters(null);
     */
    public RouterParameters() {
        this(null);
    }

    /**
     * Constructs a parameter set with standard settings:
     * <ul>
     * <li>findShortestPath: false</li>
     * <li>ignoreRestrictions: false 
     * <li>ignoreOneWays: false 
     * <li>resetOnZero: false 
     * <li>findReverse: false 
     * <li>heuristicFactor: 0 
     * <li>localityFactor: 0 
     * </ul>
     * The <code>properties</code> param was designed to pass
     * context specific parameters. 
     * 
     * @param properties the properties to read the settings from, may be null
     */
    public RouterParameters(Properties properties) {

        // null acts as an empty set, so every key takes its default.
        if (null == properties) {
            properties = new Properties();
        }
        this.props = properties;
        // Boolean.valueOf yields true only for "true" in any letter case. Any other value,
        // including a misspelling, means false.
        findShortestPath   = Boolean.valueOf( properties.getProperty("findShortestPath",   "false"));
        findReverse        = Boolean.valueOf( properties.getProperty("findReverse",        "false"));
        ignoreRestrictions = Boolean.valueOf( properties.getProperty("ignoreRestrictions", "false"));
        ignoreOneWays      = Boolean.valueOf( properties.getProperty("ignoreOneWays",      "false"));
        resetOnZero        = Boolean.valueOf( properties.getProperty("resetOnZero",        "false"));
        // A malformed number makes the constructor throw NumberFormatException. A value of 0
        // disables the A* heuristic.
        heuristicFactor    = Double .parseDouble(properties.getProperty("heuristicFactor", "0"));
        localityFactor     = Double .parseDouble(properties.getProperty("localityFactor",  "0"));

    }

    /**
     * Gives access to context-specific keys beyond the fixed ones. The setters never write back to
     * these properties.
     */
    public final String getProperty(String key, String defaultValue) {

        return props.getProperty(key, defaultValue);

    }

    /**
     * Return true if the shortest instead of the fastest path is searched.
     *
     * @return true if the shortest path is searched
     */
    public final boolean isFindShortestPath() {
        return findShortestPath;
    }

    /**
     * Return true if turn-restrictions are ignored.
     *
     * @return true if turn-restrictions are ignored.
     */
    public final boolean isIgnoreRestrictions() {
        return ignoreRestrictions;
    }

    /**
     * Return true if one-ways are ignored.
     *
     * @return true if one-ways are ignored.
     */
    public final boolean isIgnoreOneWays() {
        return ignoreOneWays;
    }

    /**
     * Returns the resetOnZero flag.
     *
     * @return true or false
     */
    public final boolean isResetOnZero() {
        return resetOnZero;
    }

    /**
     * Returns true if router is walking reverse, i.e. from target to source.
     * @return true if router is walking reverse.
     */
    public final boolean isFindReverse() {
        return findReverse;
    }

    /**
     * Returns the heuristic factor for this router.
     * @return heuristic factor for this router.
     */
    public final double getHeuristicFactor() {
        return heuristicFactor;
    }

    /**
     * Returns the locality factor.
     * @return the locality factor.
     */
    public final double getLocalityFactor() {
        return localityFactor;
    }

    /**
     * @param findShortestPath true to search the shortest instead of the fastest path
     */
    public final RouterParameters setFindShortestPath(boolean findShortestPath) {
        // Setters return this so calls can be chained. In the overlay router this flag also
        // selects km costs instead of hour costs.
        this.findShortestPath = findShortestPath;
        return this;
    }

    /**
     * @param resetOnZero the resetOnZero to set
     */
    public final RouterParameters setResetOnZero(boolean resetOnZero) {
        this.resetOnZero = resetOnZero;
        return this;
    }

    public final RouterParameters setFindReverse(boolean findReverse) {
        this.findReverse = findReverse;
        return this;
    }

    /**
     * @param heuristicFactor the heuristicFactor to set
     */
    public final RouterParameters setHeuristicFactor(double heuristicFactor) {
        // The overlay router uses this as given for km costs and divides it by 110 for hour costs.
        this.heuristicFactor = heuristicFactor;
        return this;
    }

    /**
     * @param localityFactor the localityFactor to set
     */
    public final RouterParameters setLocalityFactor(double localityFactor) {
        this.localityFactor = localityFactor;
        return this;
    }

    /**
     * @param ignoreRestrictions the ignoreRestrictions to set
     */
    public final RouterParameters setIgnoreRestrictions(boolean ignoreRestrictions) {
        this.ignoreRestrictions = ignoreRestrictions;
        return this;
    }

    /**
     * @param ignoreOneWays the ignoreOneWays to set
     */
    public final RouterParameters setIgnoreOneWays(boolean ignoreOneWays) {
        this.ignoreOneWays = ignoreOneWays;
        return this;
    }
}
