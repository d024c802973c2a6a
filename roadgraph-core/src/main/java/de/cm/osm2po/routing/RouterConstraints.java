package de.cm.osm2po.routing;

/**
 * Encapsulates the constraints for the router before traversing:
 * the maximum of accumulated costs to traverse and a list of
 * acceptable target id's. In typical schenario, only one target
 * id exists, but in one-to-many scenaiors, the router may stop
 * as soon as all of these targets were visited. Visited vertices
 * may be queried fromm the router after traversing.
 */
public class RouterConstraints {

    /**
     * The maximum of accumulated costs to traverse
     */
    public final double maxCost;

    /**
     * A list of target vertex-id's
     */
    public final int [] targetIds;

    public RouterConstraints(double maxCost, int ... targetId) {

        // Zero or a negative maxCost means no limit.
        this.maxCost   = maxCost <= 0 ? Double.MAX_VALUE : maxCost;
        // An empty or null list becomes {0}, so targetIds[0] always exists for the router. A
        // passed array is kept, not copied.
        this.targetIds = null == targetId || 0 == targetId.length ? new int [] {0} : targetId;

    }

    public RouterConstraints(int ... targetId) {

        this(Double.MAX_VALUE, targetId);

    }

}
