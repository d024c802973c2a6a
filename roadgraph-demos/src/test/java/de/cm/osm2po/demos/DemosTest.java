/*
 * Builds the sample graph by running Main on sample files copied into a temp work dir. It then
 * compares the plain VertexRouter route with the TrafficSignalsRouter route, and checks that
 * MetaWayTagResolverJson writes one JSON object per way, with escaping and an id override.
 */
package de.cm.osm2po.demos;

import de.cm.osm2po.Main;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.reflection.JsonParser;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.VertexRouter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DemosTest {

    @TempDir
    File dir;

    private static String vertices(Graph graph, int sourceId, int[] path) {
        StringBuilder sb = new StringBuilder().append(sourceId);
        for (int edgeIdx : path) sb.append('-').append(graph.getEdgeTargetIds()[edgeIdx]);
        return sb.toString();
    }

    @Test
    void trafficSignalsRouterGoesAroundTheSignal() throws Exception {
        for (String name : new String[] {"sw_all.2po", "sv_all.2po"}) {
            // The source path is relative to the working directory, so the test must run from the
            // module folder next to "sample".
            Files.copy(new File("../sample", name).toPath(), new File(dir, name).toPath());
        }
        // Main writes sample_2po.gph into the work dir, and the next line loads it.
        Main.main(new String[] {"workDir=" + dir, "prefix=sample"});
        Graph graph = new Graph(new File(dir, "sample_2po.gph"), Graph.SUPPORT_LATLON);

        VertexRouter plain = AbstractRouter.newRouter(VertexRouter.class, graph, new Log());
        assertEquals("1-2-5-6", vertices(graph, 1, plain.findFastestPath(1, 6)));
        TrafficSignalsRouter router = AbstractRouter.newRouter(TrafficSignalsRouter.class, graph, new Log());
        // The plain router takes 1-2-5-6, while TrafficSignalsRouter changes the second half to
        // 1-2-3-6.
        assertEquals("1-2-3-6", vertices(graph, 1, router.findFastestPath(1, 6)));
        // the shortest path is not asked for: the demo router always routes by time
        assertEquals("1-2-3-6", vertices(graph, 1, router.findShortestPath(1, 6)));
    }

    @Test
    void wayTagsBecomeOneJsonObjectPerWay() {
        MetaWayTagResolverJson resolver = new MetaWayTagResolverJson();
        // Before the first onTags there is no custom value, so the result is null.
        assertNull(resolver.getCustom());

        resolver.onTags(42);
        resolver.onTag("highway", "primary");
        resolver.onTag("name", "Quote \" and \\ Street");
        // Quote and backslash must be escaped so that JsonParser reads the exact name back.
        assertEquals(Map.of("id", "42", "highway", "primary", "name", "Quote \" and \\ Street"),
                JsonParser.parse(resolver.getCustom().toString()));

        resolver.onTags(43);
        // A new onTags drops the previous way's tags, and a tag named "id" replaces the way id
        // instead of adding a second key.
        resolver.onTag("id", "own");
        assertEquals(Map.of("id", "own"), JsonParser.parse(resolver.getCustom().toString()));
    }
}
