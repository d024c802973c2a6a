/*
 * Finds least-cost routes over a static road graph extended by overlay vertices and edges, as
 * Dijkstra or, when a heuristic factor is set and coordinates exist, as A*. traverse sets the cost
 * mode and heuristic from the parameters, allocates a fresh heap and work table, then settles
 * vertices in order of estimated cost. Static vertices are expanded through their run of outgoing
 * edges, with ramp, turn and one-way handling, and overlay vertices through their overlay edges.
 * The heap and the search share one int table, wgbs: 0 means untouched, a positive value is the
 * vertex's heap slot, and a negative value marks it settled with its predecessor edge in the low
 * 31 bits. makePath, getVisited and isVisited read that table after traverse has run.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.IntFloatHashMap;
import de.cm.osm2po.primitives.IntSet;

import java.util.Arrays;

/**
 * Dijkstra/A* router for overlay vertices and edges.
 */
public class OverlayVertexRouter extends AbstractRouter<OverlayGraph> implements VisitedVerticesAware, FoundTargetsAware, TargetCostsAware {

    /**
     * The heap grows linearly in steps of this size, so 10000 slots become 20000, then 30000.
     */
    private static final int  PQ_INITIAL_CAPACITY = 10000;
    private static final int  PQ_INC              = PQ_INITIAL_CAPACITY; // re-grow in same bulk-size

    /** Priority queue: size of the content in this heap */
    private int               pqSize;

    /** Priority queue: overall capacity of this heap */
    private int               pqCapacity;

    // @formatter:off
    /** Priority queue: content, edge-id's */
    private int    []         pqEdgeIdxs;

    /** Priority queue: content, target-id's */
    private int    []         pqTargetIds;

    /** Priority queue: content, costs to here */
    private double []         pqCostsR;

    /** Priority queue: content, estimated costs including heuristic */
    private double []         pqCostsH;
    // @formatter:on

    /**
     * Work-graph table. For visited vertices it holds the predecessor-edge
     * with the sign bit set, otherwise the position in the priority queue
     * or 0 for untouched vertices.
     * The size of this array is equals to the size of the passed overlay-graph {#link {@link OverlayGraph#getMaxVertexId()} + 1}
     */
    private int []            wgbs;

    /** PriorityQuery-Result: predecessor-edge */
    private int               pqrEdgeIdx;

    /** PriorityQuery-Result: target-id */
    private int               pqrTargetId;

    /** PriorityQuery-Result: costs from source to target (real costs) */
    private double            pqrCostR;

    /**
     * Vertex ids at or above this bound are overlay nodes and are resolved through the overlay
     * graph instead of the static arrays.
     */
    private int               firstVirtualVertexId;

    /**
     * Edge indexes at or above this bound are overlay edges; the index just below it serves as the
     * source sentinel.
     */
    private int               firstVirtualEdgeIdx;

    /**
     * Either the km or the hour cost array of the static graph, chosen per traversal by
     * initParams.
     */
    private float []          edgeCosts;

    private boolean           findShortestPath;

    private boolean           ignoreOneWays;

    private boolean           ignoreRestrictions;

    private float []          lats;

    private float []          lons;

    /**
     * Coordinates of the first target only, used by calcVertexCost.
     */
    private float             targetLat;

    private float             targetLon;

    /**
     * Zero turns calcVertexCost off, so the search runs as plain Dijkstra.
     */
    private double            heuristicFactor       = 0;

    /**
     * Rebuilt on every traversal and holds the cost of each target at the moment it was settled,
     * stored as float.
     */
    private IntFloatHashMap   targetCostsMap;


    @Override
    public <R extends AbstractRouter<OverlayGraph>> R init(OverlayGraph graph, Log log) {
        
        // Overlay edge indexes follow the last static edge and overlay vertex ids follow the last
        // static vertex entry, so these two bounds decide everywhere below which lookup an id
        // needs.
        firstVirtualEdgeIdx    = graph.getGraph().getEdgeIds().length;
        firstVirtualVertexId   = graph.getGraph().getEdgeEntries().length;
        return super.init(graph, log);

    }

    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {

        if (null == constraints) {
            constraints = new RouterConstraints();
        }

        initParams(params);
        // initAStar must run after initParams, because it may zero the heuristicFactor that
        // initParams just set.
        initAStar(constraints.targetIds[0]);
        initPqAndWgb();
        // Zeroing here, after both init calls have written heuristicFactor, makes a multi-target
        // search plain Dijkstra.
        if (constraints.targetIds.length > 1) {
            heuristicFactor = 0;  // disable heuristic
        }

        return traverseInternal(sourceId, constraints.targetIds, constraints.maxCost);

    }

    @Override
    public int [] makePath(int toTargetId) {

        // Unsettled or out-of-range targets give null, not a partial path.
        if (!isVisited(toTargetId)) {
            return null;
        }

        int [] edgeSourceIds = graph.getGraph().getEdgeSourceIds();
        int INITIAL_CAPACITY = 1000;
        int [] pathIds = new int [INITIAL_CAPACITY];
        int    pathLen = 0;
        int    targetId = toTargetId;

        // Walks the predecessor edges back from the target and collects edge indexes target-first,
        // moving each time to the source vertex of the stored edge.
        while (true) {
            // The buffer grows by 1000 slots whenever it is full, so 1000 becomes 2000.
            if (pathIds.length == pathLen) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            int edgeIdx = wgbs[targetId] & 0x7fffffff; // clear visited flag
            // The sentinel queued for the source ends the walk. The buffer is trimmed and reversed
            // so the path runs from source to target without the sentinel. A target equal to the
            // source gives an empty array.
            if (edgeIdx == firstVirtualEdgeIdx - 1) {
                pathIds = Arrays.copyOf(pathIds, pathLen);
                for (int i = 0, j = pathLen - 1; i < j; i++, j--) {
                    int tmp = pathIds[i];
                    pathIds[i] = pathIds[j];
                    pathIds[j] = tmp;
                }
                return pathIds;
            }
            int sourceId = 0; 
            if (edgeIdx < firstVirtualEdgeIdx) {
                sourceId = edgeSourceIds[edgeIdx];
            } else {
                sourceId = graph.getOverlayEdge(edgeIdx).getSourceId();
            }
            pathIds[pathLen++] = edgeIdx;
            targetId = sourceId;
        }

    }

    @Override
    public final int [] getVisited() {

        int len = wgbs.length;
        // The buffer starts at half the table length and grows to 1.5 times plus one when full, so
        // 4 slots become 7.
        int [] buffer = new int [len / 2];
        int n = 0;
        // Starts at 1 because slot 0 is forced negative during traversal and is not a real result.
        for (int vertexId = 1; vertexId <  len; vertexId++) {
            int edgeIdx = wgbs[vertexId];
            boolean visited = edgeIdx < 0;
            // Overlay vertices are left out even when settled.
            boolean nonvirtual = vertexId <  firstVirtualVertexId;
            if (visited && nonvirtual) {
                if (buffer.length == n) {
                    buffer = Arrays.copyOf(buffer, (int) (n * 1.5) + 1);
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);

    }

    @Override
    public final boolean isVisited(int vertexId) {

        // Id 0 and ids beyond the table report false. Otherwise a negative entry, meaning the sign
        // bit is set, marks the vertex as settled.
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return false;
        }
        return wgbs[vertexId] < 0;
    }

    @Override
    public double getTargetCost(int vertexId) {
        // Costs were stored as float, so the value has float precision. A NaN lookup comes back as
        // Double.NaN.
        float cost = targetCostsMap.get(vertexId);
        if (Float.isNaN(cost)) {
            return Double.NaN;
        }
        return cost;
    }

    @Override
    public int [] getVisitedTargetIds() {
        return targetCostsMap.getKeys();
    }

    private void initParams(RouterParameters params) {

        // Null params fall back to the defaults of RouterParameters.
        if (null == params) {
            params = new RouterParameters();
        }
        findShortestPath   = params.isFindShortestPath();
        ignoreRestrictions = params.isIgnoreRestrictions();
        ignoreOneWays      = params.isIgnoreOneWays();
        heuristicFactor    = params.getHeuristicFactor();
        // In hour mode the heuristic factor is divided by 110, so a factor of 1.1 becomes 0.01.
        if (findShortestPath) {
            edgeCosts = graph.getGraph().getEdgeCostsKm();
        } else { // scale heuristic for hour-based costs
            edgeCosts = graph.getGraph().getEdgeCostsH();
            heuristicFactor /= 110;
        }

    }

    /**
     * Initialize priority queue and work-graph-table.
     */
    private void initPqAndWgb() {

        // Every wgbs entry starts at 0 (untouched), and heap slot 0 is never used, so a stored
        // heap position is at least 1 and cannot be mistaken for untouched.
        pqSize        = 0;
        pqCapacity    = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs    = new int    [pqCapacity];
        pqTargetIds   = new int    [pqCapacity];
        pqCostsR      = new double [pqCapacity];
        pqCostsH      = new double [pqCapacity];
        wgbs          = new int    [graph.getMaxVertexId() + 1];

    }

    private void initAStar(int targetId) {

        Graph staticGraph = graph.getGraph();
        // Without coordinates the heuristic is switched off, so lats and lons are never read.
        if (!staticGraph.isSupported(Graph.SUPPORT_LATLON)) {
            heuristicFactor = 0;
        } else {
            lats = staticGraph.getLats();
            lons = staticGraph.getLons();
            if (targetId < firstVirtualVertexId) {
                targetLat      = lats[targetId];
                targetLon      = lons[targetId];
            } else {
                OverlayNode node = graph.getOverlayNode(targetId);
                targetLat      = node.getLat();
                targetLon      = node.getLon();
            }
        }

    }

    /**
     * Traverse from source to target.
     */
    private boolean traverseInternal(int sourceId, int [] targetIds, double maxCost) {

        Graph staticGraph = graph.getGraph();
        int [] edgeEntries     = staticGraph.getEdgeEntries();
        int [] edgeSourceIds   = staticGraph.getEdgeSourceIds();
        int [] edgeTargetIds   = staticGraph.getEdgeTargetIds();
        int [] edgeIds         = staticGraph.getEdgeIds();
        byte[] edgeNoTurnBits  = staticGraph.getEdgeNoTurnBits();

        // The set below shrinks as targets are settled, and this map collects their costs.
        targetCostsMap         = new IntFloatHashMap(targetIds.length);
        int  targetId0         = targetIds[0];
        final IntSet targetIdSet;

        boolean oneToManyMode  = targetIds.length > 1;

        if (oneToManyMode) {
            targetIdSet = new IntSet(targetIds.length * 2);
            for (int targetId : targetIds) {
                targetIdSet.add(targetId);
            }
        } else {
            targetIdSet = null;
        }

        // Marking slot 0 as settled keeps every expansion from queueing vertex 0, since expansions
        // skip negative entries.
        wgbs[0] = -1;  // ensure that wgbs[0] is actually negative (visited)

        // Queued at cost 0 under the sentinel edge index, so that makePath stops at the source.
        pqInsertOrUpdate(firstVirtualEdgeIdx - 1, 0, sourceId); // sentinel edge marks the source

    pollQueue: 
        while (pqSize > 0) {

            // The visited flag is written after pqRemove, because its swap stores a heap position
            // into this vertex's wgbs slot, and that position must be overwritten.
            pqRemove();
            int targetId = pqrTargetId;
            wgbs[targetId] = pqrEdgeIdx | 0x80000000;  // set flag == visited

            // In one-to-many mode the search ends only when every listed target has been settled.
            // Each target is recorded once, because it is removed from the set.
            if (oneToManyMode) {
                if (targetIdSet.contains(targetId)) {
                    targetIdSet.remove(targetId);
                    targetCostsMap.put(targetId, (float) pqrCostR);
                }
                if (targetIdSet.getSize() == 0) {
                    return true;
                }
            } else if (targetId == targetId0) {
                targetCostsMap.put(targetId, (float) pqrCostR);
                return true;
            }

            int nextSourceId = targetId;
            // Overlay vertices have no static edge run, so only their overlay edges are expanded.
            if (nextSourceId >= firstVirtualVertexId) {
                expandOverlayGraphVertex(nextSourceId, pqrCostR);
                continue pollQueue;
            }

            // This gives the first outgoing edge. The loop below continues while the next edge has
            // the same source, so static edges must be stored grouped by source id.
            int edgeIdx = edgeEntries[nextSourceId];

            // @formatter:off
            int noTurnBit    =  1;
            int noTurnBits   =  0;
            // Turn bits belong to the predecessor edge. An overlay predecessor uses the bits of
            // its underlying static edge.
            if (pqrEdgeIdx < firstVirtualEdgeIdx) {
                noTurnBits  = edgeNoTurnBits[pqrEdgeIdx];
            } else {
                OverlayEdge overlayEdge = graph.getOverlayEdge(pqrEdgeIdx);
                noTurnBits = edgeNoTurnBits[overlayEdge.getEdgeIdx()];
            }

            // noTurnBit doubles for each outgoing edge, so the third edge tests the bit worth 4 in
            // the predecessor's turn bits.
            do {
                int pqIdx = edgeIdx;
                double costs = calcEdgeCost(edgeIdx);
                OverlayEdge rampEdge = graph.getEdgeRamp(edgeIdx);

                // A ramp replaces the target, the cost and the queued edge index with the overlay
                // edge's values. The turn and one-way checks still use the static edgeIdx.
                if (rampEdge != null) {  // level 0 (directed)
                    targetId = rampEdge.getTargetId();
                    costs = findShortestPath ? rampEdge.getKm() : rampEdge.getH();
                    pqIdx = rampEdge.getIdx();

                } else {   // level k (undirected)
                    targetId = edgeTargetIds[edgeIdx];
                }

                // Settled vertices are skipped; untouched and still-queued vertices go on to
                // relaxation.
                if (wgbs[targetId] >= 0) { // not visited yet

                    boolean mayTurn = true;

                    // check turn restrictions
                    if (noTurnBits != 0 && !ignoreRestrictions) {
                        mayTurn &= ((noTurnBits & noTurnBit) == 0);
                    }

                    // check one-way
                    if (!ignoreOneWays) {
                        // An edge is blocked when its id has the sign bit set and the lowest bit
                        // clear. For example 0x80000002 is blocked, while 0x80000003 and any
                        // positive id pass.
                        mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != 0x80000000;
                    }

                    if (mayTurn) {
                        costs += pqrCostR;    
                        // Only costs strictly below maxCost are queued. RouterConstraints turns a
                        // maxCost of 0 or less into Double.MAX_VALUE.
                        if (costs < maxCost) {
                            pqInsertOrUpdate(pqIdx, costs, targetId);
                        }
                    }
                }
                edgeIdx++;
                noTurnBit <<= 1;
            } while (nextSourceId == edgeSourceIds[edgeIdx]);
            // @formatter:on
            OverlayEdge [] virtualEdges = graph.getOutgoingVirtualEdges(nextSourceId);
            // Virtual edges leaving this vertex are queued after its static edges, costed in km or
            // hours according to the mode.
            if (virtualEdges != null) {
                for (OverlayEdge oe : virtualEdges) {
                    if (wgbs[oe.getTargetId()] >= 0) { // not visited yet
                        double costs = pqrCostR + (findShortestPath ? oe.getKm() : oe.getH());
                        pqInsertOrUpdate(oe.getIdx(), costs, oe.getTargetId());
                    }
                }
            }
        }
        // The queue ran empty before every target was settled. Targets reached in one-to-many mode
        // remain in targetCostsMap.
        return false;

    }

    private void expandOverlayGraphVertex(int sourceId, double fromCost) {

        // Each unsettled target is relaxed along its overlay edge. The one-way test uses the
        // static edge behind that overlay edge.
        OverlayEdge [] outgoingOverlayEdges = graph.getOutgoingOverlayEdges(sourceId);

        if (null == outgoingOverlayEdges) {
            return;
        }

        Graph staticGraph = graph.getGraph();
        for (int i = 0; i < outgoingOverlayEdges.length; i++) {
            // @formatter:off
            OverlayEdge overlayEdge = outgoingOverlayEdges[i];
            int targetId = overlayEdge.getTargetId();
            if (wgbs[targetId] >= 0) {
                boolean mayTurn = true;
                if (!ignoreOneWays) {
                    mayTurn = (staticGraph.getEdgeIds()[overlayEdge.getEdgeIdx()] & 0x80000001) != 0x80000000;
                }
                if (mayTurn) {
                    double cost = fromCost + (findShortestPath ? overlayEdge.getKm() : overlayEdge.getH());
                    pqInsertOrUpdate(overlayEdge.getIdx(), cost, overlayEdge.getTargetId());
                }
            }
            // @formatter:on
        }

    }

    /**
     * Override this to provide a custom heuristic for the specified vertex
     * @param vertexId the vertex-id
     * @return the estimated costs to the target
     */
    protected double calcVertexCost(int vertexId) {
        // The estimate affects only the heap order through pqCostsH. Real costs stay in pqCostsR.
        double h = 0;
        if (heuristicFactor != 0) {
            float lat;
            float lon;
            if (vertexId < firstVirtualVertexId) {
                lat = lats[vertexId];
                lon = lons[vertexId];
            } else {
                OverlayNode node = graph.getOverlayNode(vertexId);
                lat = node.getLat();
                lon = node.getLon();
            }
            // The coarse Euclidean distance to the first target is scaled by heuristicFactor.
            h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, targetLat, targetLon);
            h *= heuristicFactor;
        }
        return h;
    }

    protected double calcEdgeCost(int edgeIdx) {
        // Indexed by static edge index into the array chosen for the mode. Subclasses may override
        // this.
        return edgeCosts[edgeIdx];
    }

    /**
     * Grows priority queue. Called from pqInsertOrUpdate(...)
     */
    private void pqGrow() {

        // All four heap arrays are grown together, so they always keep equal length.
        pqCapacity += PQ_INC;
        pqEdgeIdxs  = Arrays.copyOf(pqEdgeIdxs,  pqCapacity);
        pqCostsR    = Arrays.copyOf(pqCostsR,    pqCapacity);
        pqCostsH    = Arrays.copyOf(pqCostsH,    pqCapacity);
        pqTargetIds = Arrays.copyOf(pqTargetIds, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);

    }

    /**
     * Insert new hit to priority queue or update an existing one.
     * @param edgeIdx
     * @param costR
     * @param targetId
     */
    private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {

        // Callers pass only unsettled targets, so pqPos here is either 0 or a heap slot.
        int pqPos = wgbs[targetId];

        if (0 == pqPos) {

            // -----------------
            // Insert new hit.
            // -----------------
            pqPos = ++pqSize;
            // The heap is 1-based, so slot pqSize must be below the capacity. The 10000th insert
            // grows the capacity to 20000.
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs   [pqPos]  = edgeIdx;
            pqCostsR     [pqPos]  = costR;
            pqCostsH     [pqPos]  = costR + calcVertexCost(targetId);
            pqTargetIds  [pqPos]  = targetId;
            wgbs         [targetId]  = pqPos;

            
        } else if (pqCostsR [pqPos] > costR) {

            // -------------------
            // Update hit on heap
            // -------------------
            double costH = pqCostsH[pqPos] - pqCostsR[pqPos];
            // The heuristic part is kept, since the target has not changed. For example, R=10 with
            // H=14 has a heuristic part of 4, so a new R of 8 gives H=12.
            pqEdgeIdxs [pqPos]   = edgeIdx;
            pqCostsR   [pqPos]   = costR;
            pqCostsH   [pqPos]   = costR + costH;

        } else {
            // Equal or higher costs are ignored, so among equal-cost routes the first one queued
            // keeps the predecessor.
            return;
        }
        // Costs only ever decrease here, so moving the entry up restores the heap order.
        pqUpheap(pqPos);

    }

    /**
     * Removes the first entry from priority queue,
     * stores it's data into this.pqr... and re-order the queue.
     */
    private void pqRemove() {

        // Requires pqSize > 0. The root is copied out, the last entry takes its place, and it
        // sinks back down.
        pqrEdgeIdx    = pqEdgeIdxs[1];
        pqrTargetId   = pqTargetIds[1];
        pqrCostR      = pqCostsR[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);

    }

    private void pqSwap(int pos1, int pos2) {

        int edgeIdx1    = pqEdgeIdxs[pos1];
        int targetId1   = pqTargetIds[pos1];
        double costR1   = pqCostsR[pos1];
        double costH1   = pqCostsH[pos1];
        int edgeIdx2    = pqEdgeIdxs[pos2];
        int targetId2   = pqTargetIds[pos2];
        double costR2   = pqCostsR[pos2];
        double costH2   = pqCostsH[pos2];

        pqEdgeIdxs    [pos1]  = edgeIdx2;
        pqTargetIds   [pos1]  = targetId2;
        pqCostsR      [pos1]  = costR2;
        pqCostsH      [pos1]  = costH2;
        pqEdgeIdxs    [pos2]  = edgeIdx1;
        pqTargetIds   [pos2]  = targetId1;
        pqCostsR      [pos2]  = costR1;
        pqCostsH      [pos2]  = costH1;

        // Keeps the back-pointers in wgbs in step with the moved entries. pqInsertOrUpdate depends
        // on these positions.
        wgbs          [targetId1] = pos2;
        wgbs          [targetId2] = pos1;

    }

    private void pqUpheap(int pos) {

        int parentPos;
        while (pos != 1) {
            // The parent of slot 5 is slot 2. Entries with equal estimates keep swapping upward.
            parentPos = pos >> 1;
            if (pqCostsH[parentPos] < pqCostsH[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }

    }

    private void pqDownheap(int pos) {

        // The children of slot 3 are slots 6 and 7. The cheaper child is chosen, and the loop
        // stops once the current entry is strictly cheaper than it.
        int childPos = pos << 1;
        while (childPos <= pqSize) {
            int childRightPos = childPos + 1;
            if (childRightPos <= pqSize) {
                if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
                    childPos = childRightPos;
                }
            }
            if (pqCostsH[pos] < pqCostsH[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }

    }

}
