package de.cm.osm2po.routing;

/**
 * Implemented by routers that can report the costs of the targets their last search reached.
 */
public interface TargetCostsAware {

    /**
     * @return the costs from the source to vertexId, or NaN when it was not reached
     */
    double getTargetCost(int vertexId);
}
