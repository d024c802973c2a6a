package de.cm.osm2po.routing;

/**
 * Implemented by routers that can report which target vertices a search reached.
 */
public interface FoundTargetsAware {

    /**
     * @return vetexIds of reached vertices
     */
    int[] getVisitedTargetIds();
}
