/*
 * Runs each router type on a sample graph that is built once into a shared temp dir and loaded
 * with lat/lon and reverse arrays. Routes come back as arrays of edge indexes, which v and join
 * turn into vertex strings such as "1-2-5-6" for comparison. Expected costs are built from the
 * graph's edge costs h. The tests cover cost choice, A*, one-ways, turn restrictions, cost limits,
 * one-to-many runs, overlay nodes on one-way and two-way streets, and the reverse incoming-edge
 * arrays.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.SampleGraph;
import de.cm.osm2po.logging.Log;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

import static de.cm.osm2po.routing.AbstractRouter.newRouter;
import static org.junit.jupiter.api.Assertions.*;

class RoutingTest {

    @TempDir
    static File dir;
    static File file;
    static Graph g;
    static float[] h;
    static final Log LOG = Log.stdout();
    static final RouterParameters ONE_WAYS_OFF = new RouterParameters().setIgnoreOneWays(true);
    static final RouterParameters TURNS_OFF = new RouterParameters().setIgnoreRestrictions(true);

    @BeforeAll
    static void load() throws Exception {
        file = SampleGraph.build(dir);
        g = new Graph(file, Graph.SUPPORT_LATLON | Graph.SUPPORT_REVERSE);
        h = g.getEdgeCostsH();
    }

    /**
     * Returns the first outgoing edge of s that ends at t, and fails the test if there is none.
     */
    static int edge(int s, int t) {
        for (int e : g.findOutgoingEdges(s)) if (g.getEdgeTargetIds()[e] == t) return e;
        throw new AssertionError(s + "->" + t);
    }

    static String v(int s, int[] path) {
        return SampleGraph.vertices(g, s, path);
    }

    /** Vertices of a path whose edges must join, overlay edges (idx >= edge count) included. */
    static String join(OverlayGraph og, int s, int[] path) {
        StringBuilder sb = new StringBuilder().append(s);
        for (int e : path) {
            // Indexes at or beyond the base edge count are looked up as overlay edges. The assert
            // makes each edge start where the previous one ended.
            OverlayEdge oe = e < g.getEdgeIds().length ? null : og.getOverlayEdge(e);
            assertEquals(s, null == oe ? g.getEdgeSourceIds()[e] : oe.getSourceId());
            s = null == oe ? g.getEdgeTargetIds()[e] : oe.getTargetId();
            sb.append('-').append(s);
        }
        return sb.toString();
    }

    /**
     * The single-pair cost for each target is recorded right after its own run. Then one traverse
     * over all targets must visit exactly those targets and leave the same costs within 1e-9.
     */
    static <R extends AbstractRouter<?> & TargetCostsAware & FoundTargetsAware> void oneToMany(R r, int s, int... ts) {
        double[] costs = new double[ts.length];
        for (int i = 0; i < ts.length; i++) {
            assertNotNull(r.findFastestPath(s, ts[i]));
            costs[i] = r.getTargetCost(ts[i]);
        }
        assertTrue(r.traverse(s, new RouterConstraints(0, ts), null));
        int[] found = r.getVisitedTargetIds();
        // Both arrays are sorted, so the order in which targets are reached does not matter.
        Arrays.sort(found);
        int[] want = ts.clone();
        Arrays.sort(want);
        assertArrayEquals(want, found);
        for (int i = 0; i < ts.length; i++) assertEquals(costs[i], r.getTargetCost(ts[i]), 1e-9);
    }

    @Test
    void vertexRouterObeysCostsOneWaysAndRestrictionsAlsoWithAStar() {
        VertexRouter r = newRouter(VertexRouter.class, g, LOG);
        for (boolean aStar : new boolean[] {false, true}) {
            assertEquals("1-2-5-6", v(1, r.findPath(1, 6, false, aStar)));
            // The boolean before aStar changes which cost is minimised: 1-4-5-6 instead of
            // 1-2-5-6. A* must give the same paths as the plain search.
            assertEquals("1-4-5-6", v(1, r.findPath(1, 6, true, aStar)));
            // 8-5-2 is blocked because edge 2->5 is one-way (see the overlay one-way test), so the
            // route goes around it. ONE_WAYS_OFF restores 8-5-2 below.
            assertEquals("8-9-6-3-2", v(8, r.findPath(8, 2, false, aStar)));
            // A turn restriction from 3->6 onto 6->9 forces the detour. TURNS_OFF gives 3-6-9
            // below, and the no-turn bit is checked in the last test.
            assertEquals("3-2-5-8-9", v(3, r.findPath(3, 9, false, aStar)));
        }
        assertEquals("8-5-2", v(8, r.findPath(8, 2, 0, ONE_WAYS_OFF)));
        assertEquals("3-6-9", v(3, r.findPath(3, 9, 0, TURNS_OFF)));
    }

    @Test
    void vertexRouterFindsNothingBeyondMaxCost() {
        VertexRouter r = newRouter(VertexRouter.class, g, LOG);
        r.findFastestPath(1, 6);
        double cost = r.getTargetCost(6);
        // The third argument caps the cost: 99% of the optimum finds nothing and 101% finds the
        // same route. The 0 used elsewhere still finds routes.
        assertNull(r.findPath(1, 6, cost * 0.99, null));
        assertEquals("1-2-5-6", v(1, r.findPath(1, 6, cost * 1.01, null)));
    }

    @Test
    void vertexRouterOneToManyGivesSinglePairCosts() {
        oneToMany(newRouter(VertexRouter.class, g, LOG), 1, 9, 6, 7);
    }

    @Test
    void bidiRouterJoinsEdgesObeysOneWayAndTurnsFindsBestAndTakesOneTargetOnReverseGraph() {
        BidiVertexRouter r = newRouter(BidiVertexRouter.class, g, LOG);
        assertEquals("8-9-6-3-2", join(null, 8, r.findFastestPath(8, 2)));
        assertEquals("1-2-5-6", join(null, 1, r.findFastestPath(1, 6)));
        assertEquals("1-4-5-8-9", join(null, 1, r.findPath(1, 9, true, false)));
        // The bidirectional router takes a single target only, so two targets are refused.
        assertThrows(IllegalArgumentException.class, () -> r.traverse(1, new RouterConstraints(0, 2, 3), null));
        Graph noReverse = new Graph(file, Graph.SUPPORT_LATLON);
        // This router needs the reverse arrays, so a graph loaded without SUPPORT_REVERSE is
        // refused.
        assertThrows(RuntimeException.class, () -> newRouter(BidiVertexRouter.class, noReverse, LOG));
    }

    @Test
    void edgeRouterObeysTurnRestrictions() {
        EdgeRouter r = newRouter(EdgeRouter.class, g, LOG);
        assertEquals("3-2-5-8-9", v(3, r.findFastestPath(3, 9)));
        // The edge router applies restrictions too: 1-4-7 is taken only when turns are off.
        assertEquals("1-2-5-8-7", v(1, r.findFastestPath(1, 7)));
        assertEquals("3-6-9", v(3, r.findPath(3, 9, 0, TURNS_OFF)));
        assertEquals("1-4-7", v(1, r.findPath(1, 7, 0, TURNS_OFF)));
    }

    @Test
    void overlayNodeOnTwoWayStreetIsReachedAndLeftBothWaysAtItsShare() {
        OverlayGraph og = new OverlayGraph(g);
        // The node sits a quarter of the way along 4->5. It is reached for h(1->4) + 0.25 h(4->5)
        // and left toward 6 for 0.75 h(4->5) + h(5->6). Going back to 4 uses the opposite edge
        // 5->4 at 0.25 of its cost.
        int node = og.addOverlayNode(edge(4, 5), 0.25f);
        OverlayVertexRouter r = newRouter(OverlayVertexRouter.class, og, LOG);
        assertEquals("1-4-" + node, join(og, 1, r.findFastestPath(1, node)));
        assertEquals(h[edge(1, 4)] + 0.25f * h[edge(4, 5)], r.getTargetCost(node), 1e-7);
        assertEquals(node + "-5-6", join(og, node, r.findFastestPath(node, 6)));
        assertEquals(0.75f * h[edge(4, 5)] + h[edge(5, 6)], r.getTargetCost(6), 1e-7);
        assertEquals(node + "-4", join(og, node, r.findFastestPath(node, 4)));
        assertEquals(0.25f * h[edge(5, 4)], r.getTargetCost(4), 1e-7);
        oneToMany(r, 1, 6, 9, node);
    }

    @Test
    void overlayNodeOnOneWayStreetIsNotLeftBackwards() {
        OverlayGraph og = new OverlayGraph(g);
        // Edge 2->5 is one-way, so the node at its middle cannot go back to 2 directly and takes
        // the ring 5-6-3-2 unless one-ways are off.
        int node = og.addOverlayNode(edge(2, 5), 0.5f);
        OverlayVertexRouter r = newRouter(OverlayVertexRouter.class, og, LOG);
        assertEquals(node + "-5-6-3-2", join(og, node, r.findFastestPath(node, 2)));
        assertEquals(node + "-2", join(og, node, r.findPath(node, 2, 0, ONE_WAYS_OFF)));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void newRouterRefusesOtherGraphType() {
        AbstractGraph og = new OverlayGraph(g);
        // The raw casts get past the generic bounds, so the graph type mismatch can only be
        // refused at run time.
        assertThrows(RuntimeException.class, () -> newRouter((Class) OverlayVertexRouter.class, (AbstractGraph) g, LOG));
        assertThrows(RuntimeException.class, () -> newRouter((Class) VertexRouter.class, og, LOG));
        assertThrows(RuntimeException.class, () -> newRouter((Class) EdgeRouter.class, og, LOG));
    }

    @Test
    void reverseArraysListIncomingEdgesWithTheirNoTurnBits() {
        int[] idxsR = g.getEdgeIdxsR();
        // EdgeEntriesR gives where vertex 6's incoming edges start in EdgeIdxsR. The scan goes on
        // while those edges still end at 6.
        int from = g.getEdgeEntriesR()[6], to = from;
        while (g.getEdgeTargetIds()[idxsR[to]] == 6) to++;
        int[] listed = Arrays.copyOfRange(idxsR, from, to);
        // k is the position of edge 3->6 in that incoming list. The no-turn bits of 6->9 must be
        // exactly bit k, the one restriction from 3->6.
        int k = Arrays.asList(Arrays.stream(listed).boxed().toArray()).indexOf(edge(3, 6));
        Arrays.sort(listed);
        assertArrayEquals(IntStream.range(0, h.length).filter(e -> g.getEdgeTargetIds()[e] == 6).toArray(), listed);
        assertEquals(1 << k, g.getEdgeNoTurnBitsR()[edge(6, 9)]);
    }
}
