/*
 * Tests the TSP cost matrix and solver. A matrix for the IDS vertices must match single
 * VertexRouter runs, both on the plain graph and on an OverlayGraph, and a pair over the cost
 * limit becomes NaN with a null path. Solvers are set up by the "tspChain" property. They reorder
 * a tour in place, keep its first and last entries, and must not pass an unreachable leg. The
 * nested class M supplies hand-made cost tables so that solver behaviour can be checked without
 * routing.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.SampleGraph;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class TspTest {

    static final int[] IDS = {1, 3, 7, 9};
    static final float MAX = Float.MAX_VALUE;
    @TempDir
    static File dir;
    static Graph g;

    @BeforeAll
    static void load() throws Exception {
        g = SampleGraph.load(dir, Graph.SUPPORT_LATLON);
    }

    /** A matrix of given costs. */
    static class M extends TspDefaultMatrix<Graph> {
        M(float[][] c) {
            matrixCosts = c;
        }
    }

    static TspDefaultMatrix<?> matrix(Object graph, float maxCost) throws Exception {
        // check shows that every pair is found with maxCost 0, so 0 sets no limit here.
        return new TspDefaultMatrix<>(graph, IDS, maxCost, null, null);
    }

    static TspDefaultSolver solver(TspMatrix m, String chain) {
        Properties p = new Properties();
        if (null != chain) p.setProperty("tspChain", chain);
        TspDefaultSolver s = new TspDefaultSolver();
        s.init(m, p, null);
        return s;
    }

    @Test
    void matrixOnGraphMatchesSingleRoutes() throws Exception {
        check(matrix(g, 0));
    }

    @Test
    void matrixOnOverlayGraphMatchesSingleRoutes() throws Exception {
        check(matrix(new OverlayGraph(g), 0));
    }

    private static void check(TspDefaultMatrix<?> m) {
        VertexRouter r = AbstractRouter.newRouter(VertexRouter.class, g, new Log());
        // The diagonal must be 0. Each other cell must equal the single-route cost within 1e-5,
        // and its path must chain edges from IDS[y] to IDS[x].
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                float c = m.getCosts()[y][x];
                if (x == y) {
                    assertEquals(0f, c);
                    continue;
                }
                assertNotNull(r.findFastestPath(IDS[y], IDS[x]));
                assertEquals(r.getTargetCost(IDS[x]), c, 1e-5, y + "->" + x);
                int at = IDS[y];
                int[] path = m.getPaths()[y][x];
                assertTrue(path.length > 0);
                for (int e : path) {
                    assertEquals(at, g.getEdgeSourceIds()[e]);
                    at = g.getEdgeTargetIds()[e];
                }
                assertEquals(IDS[x], at);
            }
        }
    }

    @Test
    void pairBeyondMaxCostIsNaN() throws Exception {
        float[][] c = matrix(g, 0).getCosts();
        // A limit just under the cost of pair 0->3 (vertex 1 to 9) drops only that pair, and pair
        // 0->1 keeps its cost.
        TspDefaultMatrix<?> m = matrix(g, c[0][3] * 0.999f);
        assertTrue(Float.isNaN(m.getCosts()[0][3]));
        assertNull(m.getPaths()[0][3]);
        assertEquals(c[0][1], m.getCosts()[0][1]);
    }

    @Test
    void refusesDuplicateIdsAndOtherGraphs() {
        assertThrows(IllegalArgumentException.class,
                () -> new TspDefaultMatrix<>(g, new int[] {1, 3, 1}, 0, null, null));
        // A plain String is not a graph type, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> new TspDefaultMatrix<>("g", IDS, 0, null, null));
    }

    @Test
    void maxGeoDistanceIsCornerToCorner() {
        float[] la = g.getLats(), lo = g.getLons();
        // The result must equal the distance between vertices 1 and 9.
        assertEquals(GeoUtils.calcDistance(la[1], lo[1], la[9], lo[9]),
                TspDefaultMatrix.calcMaxGeoDistance(g, IDS), 1e-4);
    }

    /** Checks that tour is a reordering of the full tour keeping its ends. */
    static void assertReordered(TspMatrix m, int[] tour, boolean ring) {
        // The sorted copies show the tour holds the same entries as the full tour. It must start
        // at 0 and end where the full tour ends.
        int[] full = m.createFullMatrixTour(ring), t = tour.clone();
        assertEquals(0, tour[0]);
        assertEquals(full[full.length - 1], tour[tour.length - 1]);
        Arrays.sort(full);
        Arrays.sort(t);
        assertArrayEquals(full, t);
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = "b")
    void bruteForceFindsCheapestRing(String chain) throws Exception {
        TspDefaultMatrix<?> m = matrix(g, 0);
        int[] tour = m.createFullMatrixTour(true);
        // The values are matrix indexes into IDS, and the ring returns to index 0.
        assertArrayEquals(new int[] {0, 1, 2, 3, 0}, tour);
        TspDefaultSolver s = solver(m, chain);
        assertTrue(s.solveTour(tour));
        assertReordered(m, tour, true);
        float cost = s.calcTourCosts(tour, MAX);
        for (String p : "123 132 213 231 312 321".split(" ")) {
            // Subtracting '0' turns each digit into an index. For example, "231" gives the tour
            // 0,2,3,1,0, and the solver's ring must cost no more than any of the six orders.
            int[] t = {0, p.charAt(0) - '0', p.charAt(1) - '0', p.charAt(2) - '0', 0};
            assertTrue(cost <= m.calcTourCosts(t, 0, 4, MAX), p);
        }
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = "gtm")
    void longRingGetsCheaper(String chain) {
        // The fixed seed makes the 15x15 costs, each from 1 to 100, the same on every run. With
        // them the solved ring must be strictly cheaper than the starting order.
        Random rnd = new Random(42);
        float[][] c = new float[15][15];
        for (float[] row : c) {
            for (int x = 0; x < 15; x++) row[x] = 1 + rnd.nextInt(100);
        }
        M m = new M(c);
        int[] tour = m.createFullMatrixTour(true);
        TspDefaultSolver s = solver(m, chain);
        float before = s.calcTourCosts(tour, MAX);
        assertTrue(s.solveTour(tour));
        assertTrue(s.calcTourCosts(tour, MAX) < before);
        assertReordered(m, tour, true);
    }

    @Test
    void everyStepAvoidsUnreachableLeg() {
        // Leg 0->2 is NaN, meaning unreachable. Each step letter alone must turn 0-2-1-0 into
        // 0-1-2-0, which costs 1+1+1 = 3.
        M m = new M(new float[][] {{0, 1, Float.NaN}, {1, 0, 1}, {1, 1, 0}});
        for (char step : "bgtm".toCharArray()) {
            int[] tour = {0, 2, 1, 0};
            assertTrue(solver(m, "" + step).solveTour(tour), "" + step);
            assertArrayEquals(new int[] {0, 1, 2, 0}, tour, "" + step);
        }
        // An unknown step letter is refused when the tour is solved.
        assertThrows(IllegalArgumentException.class, () -> solver(m, "x").solveTour(new int[] {0, 2, 1, 0}));
    }

    @Test
    void tourCostsNaNOverUnreachableLegOrAtLimit() {
        M m = new M(new float[][] {{0, 1, Float.NaN}, {1, 0, 1}, {1, 1, 0}});
        int[] tour = {0, 1, 2, 0};
        // The tour costs 1+1+1 = 3. A limit of 3.5 returns 3, but a limit of exactly 3 returns
        // NaN, so reaching the limit counts as exceeding it.
        assertEquals(3f, m.calcTourCosts(tour, 0, 3, 3.5f));
        assertTrue(Float.isNaN(m.calcTourCosts(tour, 0, 3, 3f)));
        assertTrue(Float.isNaN(m.calcTourCosts(new int[] {0, 2, 1, 0}, 0, 3, MAX)));
    }
}
