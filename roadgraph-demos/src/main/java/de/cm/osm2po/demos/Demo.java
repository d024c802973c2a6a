/*
 * Loads a graph file with lat/lon support, parses the source and target vertex ids, and prints the
 * route and travel time from two routers. It then turns the remaining arguments into one way's
 * tags and prints the resulting JSON.
 */
package de.cm.osm2po.demos;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.VertexRouter;

import java.io.File;

/**
 * Runs both demo plug-ins the way a host program would load them: routes the fastest path with
 * the VertexRouter and with the TrafficSignalsRouter, then feeds key=value pairs to the
 * MetaWayTagResolverJson as one way's tags.
 */
public class Demo {

    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("Usage: Demo <graphFile> <sourceId> <targetId> [key=value ...]");
            return;
        }
        Graph graph = new Graph(new File(args[0]), Graph.SUPPORT_LATLON);
        int sourceId = Integer.parseInt(args[1]);
        int targetId = Integer.parseInt(args[2]);
        Log log = new Log();

        route("VertexRouter", AbstractRouter.newRouter(VertexRouter.class, graph, log), graph, sourceId, targetId);
        route("TrafficSignalsRouter", AbstractRouter.newRouter(TrafficSignalsRouter.class, graph, log), graph,
                sourceId, targetId);

        MetaWayTagResolverJson resolver = new MetaWayTagResolverJson();
        // onTags starts a way with id 1, which must happen before any onTag call. The tests show
        // the id becomes the JSON "id" key.
        resolver.onTags(1);
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // The split is at the first '=', so "a=b=c" gives key a and value "b=c". An argument
            // without '=' becomes a key with an empty value.
            resolver.onTag(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        System.out.println("Way tags as JSON: " + resolver.getCustom());
    }

    private static void route(String name, VertexRouter router, Graph graph, int sourceId, int targetId) {
        int[] path = router.findFastestPath(sourceId, targetId);
        if (null == path) {
            System.out.println(name + ": no path from " + sourceId + " to " + targetId);
            return;
        }
        StringBuilder vertices = new StringBuilder().append(sourceId);
        for (int edgeIdx : path) {
            // Each edge index adds its target vertex, so 1 followed by edges to 2, 5 and 6 prints
            // "1-2-5-6".
            vertices.append('-').append(graph.getEdgeTargetIds()[edgeIdx]);
        }
        // The cost is multiplied by 60 and printed as minutes, so a cost of 0.25 prints "15.0
        // min".
        System.out.printf("%s: %s, %.1f min%n", name, vertices, router.getTargetCost(targetId) * 60);
    }
}
