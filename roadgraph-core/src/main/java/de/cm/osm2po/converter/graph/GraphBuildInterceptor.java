package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

/**
 * Hooks into the graph build. Each does nothing here; a subclass named by the property
 * "graph.build.interceptor.class" overrides the ones it needs.
 */
public class GraphBuildInterceptor {

    /**
     * Every hook body is empty, so a subclass overrides only the hooks it needs, and calling super
     * changes nothing.
     */
    public void onOpen(Config config) {
    }

    public void onWay(SegmentedWay way) {
    }

    public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
    }

    public void onVertex(Vertex vertex) {
    }

    public void onEdgePosition(int edgeIdx, Edge edge) {
    }

    public void onClose(File graphFile) {
    }
}
