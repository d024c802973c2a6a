package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

/**
 * Dijkstra/A* router on vertices. It runs the OverlayVertexRouter's search on an OverlayGraph
 * without overlay nodes; its costs come from this router's calcEdgeCost and calcVertexCost, which
 * subclasses may override.
 */
public class VertexRouter extends AbstractRouter<Graph> implements VisitedVerticesAware, FoundTargetsAware, TargetCostsAware {

    private Search search;

    /**
     * Search sends every cost call back to the outer router, so subclass overrides of calcEdgeCost
     * and calcVertexCost drive the search.
     */
    private class Search extends OverlayVertexRouter {

        @Override
        protected double calcVertexCost(int vertexId) {
            return VertexRouter.this.calcVertexCost(vertexId);
        }

        @Override
        protected double calcEdgeCost(int edgeIdx) {
            return VertexRouter.this.calcEdgeCost(edgeIdx);
        }

        /**
         * estimate and edgeCost reach the inherited OverlayVertexRouter costs. The outer defaults
         * call them, so calling the overridable methods here would recurse without end.
         */
        private double estimate(int vertexId) {
            return super.calcVertexCost(vertexId);
        }

        private double edgeCost(int edgeIdx) {
            return super.calcEdgeCost(edgeIdx);
        }
    }

    @Override
    public <R extends AbstractRouter<Graph>> R init(Graph graph, Log log) {
        search = new Search().init(new OverlayGraph(graph), log);
        return super.init(graph, log);
    }

    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
        return search.traverse(sourceId, constraints, params);
    }

    @Override
    public int[] makePath(int targetId) {
        return search.makePath(targetId);
    }

    @Override
    public boolean isVisited(int vertexId) {
        return search.isVisited(vertexId);
    }

    @Override
    public int[] getVisited() {
        return search.getVisited();
    }

    @Override
    public int[] getVisitedTargetIds() {
        return search.getVisitedTargetIds();
    }

    @Override
    public double getTargetCost(int vertexId) {
        return search.getTargetCost(vertexId);
    }

    /**
     * @return the A* estimate of the costs from vertexId to the target
     */
    protected double calcVertexCost(int vertexId) {
        // The default is the OverlayVertexRouter estimate. Overrides take effect because Search
        // calls back here.
        return search.estimate(vertexId);
    }

    protected double calcEdgeCost(int edgeIdx) {
        return search.edgeCost(edgeIdx);
    }
}
