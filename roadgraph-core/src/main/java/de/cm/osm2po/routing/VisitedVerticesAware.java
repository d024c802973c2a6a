package de.cm.osm2po.routing;

/**
 * Implemented by routers that can report the vertices their last search settled.
 */
public interface VisitedVerticesAware {

    /**
     * @return vertexIds of visited vertices
     */
    int[] getVisited();
}
