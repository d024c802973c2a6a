package de.cm.osm2po.demos;

import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.VertexRouter;

/**
 * This is a simple example implementation of a Router that adds penalty
 * value if crossing traffic lights (more specific, passing nodes marked
 * with vertex clazz 1)
 */
public class TrafficSignalsRouter extends VertexRouter {

    @Override
    public boolean traverse(int sourceId, RouterConstraints stopCriteria, RouterParameters params) {

        params.setFindShortestPath(false); // time is (almost) everything!

        // Start traversing the graph
        return super.traverse(sourceId, stopCriteria, params);
    }

    /**
     * We add a marginal penalty of 1 minute per traffic light to the
     * total costs of the route.
     */
    @Override
    protected double calcVertexCost(int vertexId) {

        // The penalty is added on top of the base vertex cost, never in place of it.
        double cost = super.calcVertexCost(vertexId);

        // Reads the class stored for this vertex.
        int clazz = graph.getVertexClazzes()[vertexId];

        /*
         * This marks Vertices which are traffic signals.
         */
        if (1 == clazz) {
            // A cost of 1/60 counts as one minute only if route costs are in hours.
            cost += 1 / 60d; // 1 minute time penalty
        }
        return cost;
    }
}
