/*
 * Finds a route to one target vertex with an edge-based A* search. Queue entries are edges rather
 * than vertices, so the turn bits of the edge just taken decide which next edges are allowed.
 * traverse runs its setup steps in a fixed order, then pops edges from a binary min-heap kept in
 * parallel arrays until an edge ending at the target comes out. The ses array keeps, for each
 * queued edge, the edge it was reached from. After traverse, makePath, isVisited and getVisited
 * read ses and targetEdgeIdx.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;

public class EdgeRouter extends AbstractRouter<Graph> implements VisitedVerticesAware {

    /**
     * Both the starting capacity and the step pqGrow adds, so capacity grows linearly: 100000,
     * 200000, 300000.
     */
    private static final int PQ_INITIAL_CAPACITY = 100000;
    private int pqSize, pqCapacity;
    /**
     * Parallel heap arrays used from slot 1, and slot 0 is never read. pqCostsR holds the
     * accumulated route cost and pqCostsH that cost plus the estimate; only pqCostsH orders the
     * heap.
     */
    private int[] pqIdxs;
    private double[] pqCostsR, pqCostsH;

    /**
     * Per edge index: 0 means not queued yet, Integer.MAX_VALUE marks an edge leaving the source,
     * and any other value is the edge it was reached from.
     */
    private int[] ses; // Shortest Edges dense
    private int targetEdgeIdx;
    /**
     * Set by pqRemove to the edge and accumulated cost of the entry just popped.
     */
    private int pqrEdgeIdx;
    private double pqrCostsR;
    private float[] edgeCosts;
    private float[] lats, lons;
    private float targetLat, targetLon;

    /**
     * Multiplier on the straight-line distance to the target; at 0 calcVertexCost returns 0 and
     * the search orders by route cost alone.
     */
    private double heuristicFactor = 0.0;
    private boolean findShortestPath;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;

    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
        if (null == constraints) constraints = new RouterConstraints();

        // targetIds[0] is read below, so an empty array fails with an index error rather than this
        // message.
        if (constraints.targetIds.length > 1) {
            throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
        }

        // Order matters: edgeCosts must be set before initSource prices edges, and initAStar may
        // zero the factor that initParams just set.
        initParams(params);
        initPqAndSes();
        initAStar(constraints.targetIds[0]);
        initSource(sourceId, constraints.maxCost);
        targetEdgeIdx = traverseInternal(constraints.targetIds[0], constraints.maxCost);

        return targetEdgeIdx >= 0;
    }

    private void initParams(RouterParameters params) {
        if (null == params) {
            params = new RouterParameters();
        }

        findShortestPath = params.isFindShortestPath();
        ignoreRestrictions = params.isIgnoreRestrictions();
        ignoreOneWays = params.isIgnoreOneWays();
        heuristicFactor = params.getHeuristicFactor();

        if (findShortestPath) {
            // edgeCosts is picked once per call, and calcEdgeCost reads only this array.
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
            heuristicFactor /= 110d; // rude approx ;-)
        }
    }

    private void initPqAndSes() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];

        int nEdges = graph.getEdgeIds().length;
        // A new zero-filled array on each call, so predecessor links from an earlier search cannot
        // be mistaken for visits.
        ses = new int[nEdges]; // shortest edges
        targetEdgeIdx = -1;

    }

    private void initAStar(int toTargetId) {
        if (!graph.isSupported(Graph.SUPPORT_LATLON)) { // vertex coordinates required for A*
            // With the factor at 0, calcVertexCost never reads lats or lons, which stay unset
            // here.
            heuristicFactor = 0d;
            return;
        }
        lats = graph.getLats();
        lons = graph.getLons();
        targetLat = lats[toTargetId];
        targetLon = lons[toTargetId];
    }

    private void initSource(int fromSourceId, double maxCost) {
        int[] edgeIds = graph.getEdgeIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIdxs = graph.findOutgoingEdges(fromSourceId);

        for (int i = 0; i < edgeIdxs.length; i++) {
            int edgeIdx = edgeIdxs[i];
            boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);
            // The isWrongWay test only counts when ignoreOneWays is false.
            if (!isWrongWay || ignoreOneWays) {
                double costR = calcEdgeCost(edgeIdx);
                double costH = costR + calcVertexCost(edgeTargetIds[edgeIdx]);
                // The bound is exclusive: an edge whose cost equals maxCost is not queued.
                if (costR < maxCost) {
                    pqInsert(edgeIdx, costR, costH);
                    ses[edgeIdx] = Integer.MAX_VALUE; // sentinel
                }
            }
        }
    }

    private int traverseInternal(int toTargetId, double maxCost) {
        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        // Returns as soon as a popped edge ends at the target, so the result is the
        // lowest-priority edge into it.
        while (pqSize > 0) {
            pqRemove();
            int targetId = edgeTargetIds[pqrEdgeIdx];
            // Outgoing edges that lead back to this vertex are skipped, which bars immediate
            // U-turns.
            int uturnId = edgeSourceIds[pqrEdgeIdx];
            if (toTargetId == targetId) return pqrEdgeIdx;

            int sourceId = targetId;
            // A vertex's outgoing edges are stored one after another from edgeEntries[v]; the loop
            // walks them until edgeSourceIds changes.
            int toEdgeIdx = edgeEntries[sourceId];
            // Bit k of noTurnBits matches the k-th outgoing edge, counting from 1. For example, 5
            // (binary 101) forbids the first and third unless ignoreRestrictions is set.
            int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            int noTurnBit = 1;

            do {
                int se = ses[toEdgeIdx];
                // Only unqueued edges are taken, so each edge enters the heap at most once and
                // keeps the first predecessor and cost it got.
                if (se == 0) { // not visited YET
                    targetId = edgeTargetIds[toEdgeIdx];
                    if (uturnId != targetId) {
                        boolean mayTurn = true;
                        if (noTurnBits != 0 && !ignoreRestrictions) mayTurn &= ((noTurnBits & noTurnBit) == 0);
                        // True only for ids with the top bit set and the lowest bit clear; such an
                        // edge is then allowed only when ignoreOneWays is set.
                        if ((edgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE) mayTurn &= ignoreOneWays;
                        if (mayTurn) {
                            int fromEdgeIdx = pqrEdgeIdx;
                            double costR = pqrCostsR + calcEdgeCost(toEdgeIdx);
                            double costH = costR + calcVertexCost(targetId);
                            if (costR < maxCost) {
                                pqInsert(toEdgeIdx, costR, costH);
                                ses[toEdgeIdx] = fromEdgeIdx;
                            }
                        }
                    } // end of !uturn
                }
                toEdgeIdx++;
                noTurnBit <<= 1;
            } while (sourceId == edgeSourceIds[toEdgeIdx]);
        }
        return -1;
    }

    @Override
    public final int[] getVisited() {
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int len = ses.length;
        // Starts at half the edge count and grows by 1.5 times plus 1. For example, 10 edges give
        // 5, then 8.
        int[] buffer = new int[len / 2];
        int n = 0;

        for (int i = 0; i < len; i++) {
            int edgeIdx = ses[i]; // shortest edge
            if (edgeIdx <= 0) continue;

            if (buffer.length <= n) buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);

            // One vertex per reached edge, so a vertex reached by several edges appears more than
            // once.
            buffer[n++] = edgeTargetIds[i];
        }
        return Arrays.copyOf(buffer, n);
    }

    // feel free to overwrite this method
    protected double calcEdgeCost(int edgeIdx) {
        return edgeCosts[edgeIdx];
    }

    // feel free to overwrite this method
    protected double calcVertexCost(int vertexId) {
        double h = 0d;
        if (heuristicFactor != 0d) {
            // The coarse distance from this vertex to the target, scaled by heuristicFactor.
            h = GeoUtils.calcDistanceEuklidCoarse(lats[vertexId], lons[vertexId], targetLat, targetLon);
            h *= heuristicFactor;
        }
        return h;
    }

    // ----- P R I O R I T Y  Q U E U E -----
    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;

        pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);

        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    private void pqInsert(int edgeIdx, double costsR, double costsH) {
        int pqPos = ++pqSize;
        // Slots start at 1, so a size equal to capacity would index past the end; the arrays grow
        // first.
        if (pqSize >= pqCapacity) pqGrow();

        pqIdxs[pqPos] = edgeIdx;
        pqCostsR[pqPos] = costsR;
        pqCostsH[pqPos] = costsH;
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        // Requires pqSize > 0; the root holds the smallest pqCostsH.
        pqrEdgeIdx = pqIdxs[1];
        pqrCostsR = pqCostsR[1];
        // The root is swapped with the last entry before shrinking, so the downheap starts from
        // the former last element.
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) {
        int idx1 = pqIdxs[pos1];
        double costsR1 = pqCostsR[pos1];
        double costsH1 = pqCostsH[pos1];

        int idx2 = pqIdxs[pos2];
        double costsR2 = pqCostsR[pos2];
        double costsH2 = pqCostsH[pos2];

        pqIdxs[pos1] = idx2;
        pqCostsR[pos1] = costsR2;
        pqCostsH[pos1] = costsH2;

        pqIdxs[pos2] = idx1;
        pqCostsR[pos2] = costsR1;
        pqCostsH[pos2] = costsH1;
    }

    private void pqUpheap(int pos) {
        while (pos != 1) {
            // The parent of slot p is p/2; for example, slots 4 and 5 both go to 2.
            int parentPos = pos >> 1;
            // Only a strictly smaller parent stops the climb, so equal keys still swap upward.
            if (pqCostsH[parentPos] < pqCostsH[pos]) break;
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        // The children of slot p are 2p and 2p+1; slot 3 has 6 and 7.
        int childPos = pos << 1;
        while (childPos <= pqSize) {
            int childRightPos = childPos + 1;
            // Compares against the smaller child, so the heap order holds after the swap.
            if (childRightPos <= pqSize && (pqCostsH[childRightPos] < pqCostsH[childPos])) {
                childPos = childRightPos;
            }
            if (pqCostsH[pos] < pqCostsH[childPos]) break;
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
    // ----- END P R I O R I T Y  Q U E U E -----


    // ----- P A T H Stuff

    @Override
    public boolean isVisited(int targetId) {
        if (targetEdgeIdx < 0) return false;

        // Only the end vertex of the single target edge counts as visited.
        return graph.getEdgeTargetIds()[targetEdgeIdx] == targetId;
    }

    @Override
    public int[] makePath(int targetId) {
        if (!isVisited(targetId)) return null;

        int edgeIdx = targetEdgeIdx;
        final int INITIAL_CAPACITY = 1000;
        int[] pathIdxs = new int[INITIAL_CAPACITY];
        int n = 0;

        // Follows ses back until the sentinel of a source edge, which ends the chain.
        while (edgeIdx != Integer.MAX_VALUE) {
            if (pathIdxs.length == n) {
                pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
            }
            pathIdxs[n++] = edgeIdx;
            edgeIdx = ses[edgeIdx];
        }
        pathIdxs = Arrays.copyOf(pathIdxs, n);
        // Reversed in place, so the path runs from the edge leaving the source to the edge
        // reaching the target.
        for (int i = 0, j = n - 1, z; i < j; i++, j--) { // reverse
            z = pathIdxs[i]; pathIdxs[i] = pathIdxs[j]; pathIdxs[j] = z;
        }

        if (null != log && log.isEnabled(Log.DATA)) {
            log.data("Segments: " + pathIdxs.length + "\n" + Arrays.toString(pathIdxs));
        }

        return pathIdxs;
    }

}
