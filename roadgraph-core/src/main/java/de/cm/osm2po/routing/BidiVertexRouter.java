package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;

/**
 * A bidirectional Dijkstra algorithm to find the shortest or fastest
 * route between two vertices. A forward search from the source and a
 * reverse search from the target run alternately until no path can beat
 * the cheapest one found where they meet.
 * <p>
 * Turn restrictions are given per edge as bits of allowed transitions.
 * </p>
 * <p>
 * Only a single target is supported.
 * </p> 
 */
public class BidiVertexRouter extends AbstractRouter<Graph> implements VisitedVerticesAware {

  /**
   * A value of i.e. a {@link #fwdWgbs} entry < 0 indicates, that this cell is settled.  
   */
  private static final int FLAG_SETTLED = 0x80_00_00_00;
  private static final int PQ_INITIAL_CAPACITY = 10000;  
  
  /**
   * Each candidate for the priority queue is inserted into a min heap,
   * sorted by ascending cost. Position 0 is unused. 
   */
  private int fwdPqSize;
  private int revPqSize;
  private int fwdPqCapacity;
  private int revPqCapacity;
  private int[] fwdPqEdgeIdxs;
  private int[] revPqEdgeIdxs;
  private double[] fwdPqCost;
  private double[] revPqCost;  
  private int fwdPqrEdgeIdx;
  private int revPqrEdgeIdx;
  private double fwdPqrCost;
  private double revPqrCost;
  /**
   * Vertex-structure indexed by vertexId, holding the flagged edgeIdx the vertex
   * was settled by, or its PQ-Position 
   */
  private int[] fwdWgbs;
  private int[] revWgbs;
  /**
   * Vertex-structure indexed by vertexId, holding the cost a vertex was settled with
   */
  private double[] fwdCosts;
  private double[] revCosts;
  // The following variables are 'just' aliases to data fetched from the graph.
  private int[] edgeSourceIds;
  private int[] edgeTargetIds;
  private int[] edgeIds;
  private int[] edgeEntries;
  private int[] edgeIdxsR;
  private int[] edgeEntriesR;
  private byte[] edgeNoTurnBits;
  private byte[] edgeNoTurnBitsR;
  private float edgeCosts[];
  //
  private boolean ignoreOneWays;
  private boolean findShortestPath;
  private boolean ignoreRestrictions;
  private int junctionVertexId;
  /**
   * The cheapest edge found so far from a forward settled to a reverse settled vertex, and the
   * cost of the path through it
   */
  private int junctionEdgeIdx;
  private double junctionCost;
  private int singleTargetId;

  @Override
  public <R extends AbstractRouter<Graph>> R init(Graph graph, Log log) {
    // Both the reverse edge index and the reverse turn bits are needed by expandRev, so a graph
    // lacking reverse support is rejected before any array is fetched.
    if (!(graph.isSupported(Graph.SUPPORT_REVERSE))) {
      throw new IllegalStateException("Graph does not support Reverse-Routing");
    }
    this.edgeIds = graph.getEdgeIds();
    this.edgeEntries = graph.getEdgeEntries();
    this.edgeSourceIds = graph.getEdgeSourceIds();
    this.edgeTargetIds = graph.getEdgeTargetIds();
    this.edgeNoTurnBits = graph.getEdgeNoTurnBits();
    this.edgeEntriesR = graph.getEdgeEntriesR();
    this.edgeIdxsR = graph.getEdgeIdxsR();
    this.edgeNoTurnBitsR = graph.getEdgeNoTurnBitsR();
    return super.init(graph, log);
  }

  private void initParams(RouterParameters params) {
    if (null == params) {
      params = new RouterParameters();
    }
    findShortestPath = params.isFindShortestPath();
    ignoreRestrictions = params.isIgnoreRestrictions();
    ignoreOneWays = params.isIgnoreOneWays();
    if (findShortestPath) {
      // Costs are switched per query, so the same router instance can answer shortest and fastest
      // queries alternately.
      this.edgeCosts = graph.getEdgeCostsKm();
    } else {
      this.edgeCosts = graph.getEdgeCostsH();
    }
  }

  private void initPqAndWgb() {
    // edgeEntries has one slot per vertexId, so its length sizes both wgb arrays.
    int nVertices = edgeEntries.length;

    fwdPqSize =   0;
    fwdPqCapacity =   PQ_INITIAL_CAPACITY;
    fwdPqEdgeIdxs = new int[fwdPqCapacity]; 
    fwdPqCost = new double[fwdPqCapacity];
    fwdPqrEdgeIdx =  0; // no previous edge before the first expansion
    fwdPqrCost = 0d;
    fwdWgbs = new int[nVertices];
    // Marking vertex 0 settled keeps it out of both queues, since vertexIds start at 1 and 0 also
    // means "not on the pq".
    fwdWgbs[0] = FLAG_SETTLED; // dummy entry, vertexId 0 is unused
    fwdCosts = new double[nVertices];

    revPqSize =   0;
    revPqCapacity =   PQ_INITIAL_CAPACITY;
    revPqEdgeIdxs = new int[revPqCapacity]; 
    revPqCost = new double[revPqCapacity];
    revPqrEdgeIdx =  0; // no previous edge before the first expansion
    revPqrCost = 0d;
    revWgbs = new int[nVertices];
    revWgbs[0] = FLAG_SETTLED; // dummy entry, vertexId 0 is unused
    revCosts = new double[nVertices];

    junctionEdgeIdx = 0; // edge 0 is a sentinel, so 0 means "not met yet"
    junctionCost = Double.POSITIVE_INFINITY;
  }
  
  public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
    // An empty targetIds array fails at index 0 below with an ArrayIndexOutOfBoundsException.
    if (constraints.targetIds.length > 1) {
      throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
    }
    this.singleTargetId = constraints.targetIds[0];
    
    initParams(params);
    initPqAndWgb();
    this.junctionVertexId = traverseInternal(sourceId, singleTargetId, constraints.maxCost);
    // 0 is the "no path" return of traverseInternal, so only positive junction ids count as found.
    return this.junctionVertexId > 0;
  }

  @Override
  public boolean isVisited(int vertexId) {
    // Only the single target of the last successful query counts as visited; other settled
    // vertices report false here.
    return junctionVertexId > 0 && singleTargetId == vertexId;
  }
  
  @Override
  public int[] makePath(int vertexId) {
    if (!isVisited(vertexId)) {
      return null;
    }
    // The junction is settled in both searches; its forward edges lead back to the source, its
    // reverse edges on to the target, so concatenation gives source to target.
    int[] fwdPath = makePath(junctionVertexId, false);
    int[] revPath = makePath(junctionVertexId, true);
    int[] path = new int[fwdPath.length + revPath.length];
    System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
    System.arraycopy(revPath, 0, path, fwdPath.length, revPath.length);
    return path;
  }
  
  /**
   * Traverses from sourceId to targetId.
   * @return id of the vertex, where forward and reverse traversal 'meet', or 0 if no path was found
   */
  private int traverseInternal(int sourceId, int targetId, double maxCost) {
    // in search of the source vertex
    fwdWgbs[sourceId] = FLAG_SETTLED;

    // in search of the target vertex
    revWgbs[targetId] = FLAG_SETTLED;

    // define the 'start' vertices on the priority-queue
    expandFwd(sourceId);
    expandRev(targetId);

    // Written as a negation so a NaN sum keeps the loop running. Stops once the two radii together
    // exceed maxCost, e.g. 4.0 + 3.5 > 7.0, or reach the cost of the cheapest junction, which then
    // no path through unsettled vertices can beat.
    while (!(maxCost < fwdPqrCost + revPqrCost) && !(junctionCost <= fwdPqrCost + revPqrCost)) {
      // Expands whichever side is cheaper so both frontiers grow evenly; ties favour forward.
      if (fwdPqrCost <= revPqrCost) {
        if (0 == fwdPqSize) {
          break;
        }
        pqRemoveFwd();
        int settledTargetId = edgeTargetIds[fwdPqrEdgeIdx];
        // The settled flag is the sign bit and the low 31 bits keep the settling edgeIdx, which
        // replaces the pq position stored before.
        fwdWgbs[settledTargetId] = FLAG_SETTLED | fwdPqrEdgeIdx;
        fwdCosts[settledTargetId] = fwdPqrCost;
        expandFwd(settledTargetId);
      } else {
        if (0 == revPqSize) {
          break;
        }
        pqRemoveRev();
        int settledSourceId = edgeSourceIds[revPqrEdgeIdx];
        revWgbs[settledSourceId] = FLAG_SETTLED | revPqrEdgeIdx;
        revCosts[settledSourceId] = revPqrCost;
        expandRev(settledSourceId);
      } 
    }
    if (0 == junctionEdgeIdx || maxCost < junctionCost) {
      return 0; // no path found
    }
    // The target of the junction edge is settled in reverse; leading the forward side over the
    // junction edge into it lets makePath join both halves there.
    int junctionId = edgeTargetIds[junctionEdgeIdx];
    fwdWgbs[junctionId] = FLAG_SETTLED | junctionEdgeIdx;
    return junctionId;
  }

  private int expandFwd(final int sourceId) {
    final int fromEdgeIdx = fwdPqrEdgeIdx;
    // Before the first expansion fromEdgeIdx is 0, so edge 0's turn bits apply to the start
    // vertex.
    final int noTurnBits =  this.edgeNoTurnBits[fromEdgeIdx];
    int noTurnBit = 1;
    // Outgoing edges of a vertex are contiguous from edgeEntries[sourceId]; the do-while assumes
    // at least one and stops when the source id changes.
    int edgeIdx = edgeEntries[sourceId];
    do {
      final int targetId = edgeTargetIds[edgeIdx];
      if (0 == (FLAG_SETTLED & fwdWgbs[targetId])) {
        boolean mayTurn = true;
        if ((0 != noTurnBits) && !ignoreRestrictions) {
          // Bit k of the previous edge's bits forbids the k-th outgoing edge of this vertex, e.g.
          // bits 0b0100 block the third one.
          mayTurn &= (0 == (noTurnBits & noTurnBit));
        }
        if (!ignoreOneWays) {
          // An edgeId with the high bit set but bit 0 cleared is not passable.
          mayTurn  &= (0x80_00_00_01 & edgeIds[edgeIdx]) != 0x80_00_00_00;
        }
        if (mayTurn) {
          double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, fwdPqrCost, false);
          // A negative cost from an override blocks the edge.
          if (cost >= 0){
            pqInsertOrUpdateFwd(edgeIdx, fwdPqrCost + cost, targetId);
            if (0 != (FLAG_SETTLED & revWgbs[targetId]) && fwdPqrCost + cost + revCosts[targetId] < junctionCost
                && mayJoin(edgeIdx, revWgbs[targetId] & ~FLAG_SETTLED)) {
              junctionCost = fwdPqrCost + cost + revCosts[targetId];
              junctionEdgeIdx = edgeIdx;
            }
          }
        }
      }
      edgeIdx++;
      noTurnBit <<= 1;
    } while (sourceId == edgeSourceIds[edgeIdx]);
    return 0;
  }
  
  private int expandRev(final int targetId) {
    final int fromEdgeIdx = revPqrEdgeIdx;
    final int noTurnBits =  this.edgeNoTurnBitsR[fromEdgeIdx];
    int noTurnBit = 1;
    // Incoming edges are found indirectly: edgeEntriesR points into edgeIdxsR, which lists
    // edgeIdxs ending at targetId.
    int edgeIdxIdx = edgeEntriesR[targetId];
    int edgeIdx = edgeIdxsR[edgeIdxIdx];
    do {
      final int sourceId = edgeSourceIds[edgeIdx];
      if (0 == (FLAG_SETTLED & revWgbs[sourceId])) {
        boolean mayTurn = true;
        if ((0 != noTurnBits) && !ignoreRestrictions) {
          mayTurn &= (0 == (noTurnBits & noTurnBit));
        }
        if (!ignoreOneWays) {
          // An edgeId with the high bit set but bit 0 cleared is not passable.
          mayTurn  &= (0x80_00_00_01 & edgeIds[edgeIdx]) != 0x80_00_00_00;
        }
        if (mayTurn) {
          double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, revPqrCost, true);
          if (cost >= 0){
            pqInsertOrUpdateRev(edgeIdx, revPqrCost + cost, sourceId);
            if (0 != (FLAG_SETTLED & fwdWgbs[sourceId]) && fwdCosts[sourceId] + cost + revPqrCost < junctionCost
                && mayJoin(fwdWgbs[sourceId] & ~FLAG_SETTLED, edgeIdx)) {
              junctionCost = fwdCosts[sourceId] + cost + revPqrCost;
              junctionEdgeIdx = edgeIdx;
            }
          }
        }
      }
      edgeIdx = edgeIdxsR[++edgeIdxIdx];
      noTurnBit <<= 1; 
    } while (targetId == edgeTargetIds[edgeIdx]);
    return 0;
  }

  /**
   * Checks the turn from one edge into the next where the two searches join; edgeIdx 0 stands for
   * a search start, which has no edge before or after it.
   */
  private boolean mayJoin(int fromEdgeIdx, int toEdgeIdx) {
    return 0 == fromEdgeIdx || 0 == toEdgeIdx || ignoreRestrictions
        || 0 == (edgeNoTurnBits[fromEdgeIdx] & (1 << (toEdgeIdx - edgeEntries[edgeSourceIds[toEdgeIdx]])));
  }

  private final int[] makePath(int junctionId, boolean reverse) {
    final int[] edgeVertexIds = reverse ? edgeTargetIds : edgeSourceIds;
    final int[] wgbs = reverse ? revWgbs : fwdWgbs;

    final int INITIAL_CAPACITY = 1000;
    int[] pathIds = new int[INITIAL_CAPACITY];
    int n = 0;

    for (;;) {
      if (pathIds.length == n) {
        pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
      }
      // Clearing the flag leaves the settling edgeIdx; 0 marks the search start, since start
      // vertices get only the flag.
      final int edgeIdx = wgbs[junctionId] & ~FLAG_SETTLED;
      if (0 == edgeIdx) {
        break;
      }
      junctionId = edgeVertexIds[edgeIdx];
      pathIds[n++] = edgeIdx;
    }
    pathIds = Arrays.copyOf(pathIds, n);

    if (!reverse) {
      // The forward path was collected from the junction back to the source.
      for (int i = 0, j = n - 1; i < j; i++, j--) {
        int z = pathIds[i];
        pathIds[i] = pathIds[j];
        pathIds[j] = z;
      }
    }
    return pathIds;
  }
  
  /**
   * Returns the forward visited vertexIds followed by the reverse visited vertexIds.
   * @return vertexIds of visited vertices.
   */
  public final int[] getVisited() {
    final int[] fwdVisited = getVisited(false);
    final int[] revVisited = getVisited(true);
    final int[] visited = new int[fwdVisited.length + revVisited.length];
    System.arraycopy(fwdVisited, 0, visited, 0, fwdVisited.length);
    System.arraycopy(revVisited, 0, visited, fwdVisited.length, revVisited.length);
    return visited;
  }
  
  private final int[] getVisited(boolean reverse) {
    final int[] wgbs = reverse ? revWgbs : fwdWgbs;
    final int len = wgbs.length;
    // Starts at half the vertex count and grows by 1.5 when the next vertexId would not fit.
    int[] buffer = new int[len / 2]; // initial guess, grows if needed
    int n = 0, vertexId, edgeIdx;
    for (vertexId = 1; vertexId < len; vertexId++){
      edgeIdx = wgbs[vertexId];
      // Negative means the sign flag is set, i.e. settled; pq positions are positive.
      if (edgeIdx < 0){
        if (buffer.length < vertexId){
          buffer = Arrays.copyOf(buffer, (int)(buffer.length * 1.5));
        }
        buffer[n++] = vertexId;
      }
    }
    return Arrays.copyOf(buffer, n);
  }
  
  /**
   * Calculates edge costs. This implementation just returns the cached
   * value from the 'edgeCosts' member. Subclasses may override this method
   * to calculate edge costs depending on from/to properties.
   * A negative result blocks the edge.
   *
   * @param edgeIdx            The Way to examine costs for 
   * @param fromEdgeIdx       Previously traversed Way
   * @param reachCost         Actual cost from source
   * @param reverse true if called from the reverse search
   * @return     trip costs for edge
   */
  protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx, double reachCost, boolean reverse) {
    return edgeCosts[edgeIdx];
  }  

  private void pqGrowFwd() {
    fwdPqCapacity += PQ_INITIAL_CAPACITY;
    fwdPqEdgeIdxs = Arrays.copyOf(fwdPqEdgeIdxs, fwdPqCapacity);
    fwdPqCost = Arrays.copyOf(fwdPqCost, fwdPqCapacity);
    log.debug("Forward priority queue capacity increased to " + fwdPqCapacity);
  }

  private void pqInsertOrUpdateFwd(int edgeIdx, double cost, int targetId) {
    int pqPos = fwdWgbs[targetId];
    if (0 == pqPos) {
      // vertex is not on the pq, insert it on the end and upheap it
      pqPos = ++fwdPqSize;
      // Position 0 is unused, so the last usable slot is capacity - 1; growing at >= keeps pqPos
      // in range.
      if (fwdPqSize >= fwdPqCapacity) {
        pqGrowFwd();
      }
      fwdPqEdgeIdxs[pqPos] = edgeIdx;
      fwdPqCost[pqPos] = cost;
      fwdWgbs[targetId] = pqPos;
    } else if (!(fwdPqCost[pqPos] > cost)) {
      return;
    } else {
      // vertex is on the pq, update it and upheap it
      fwdPqEdgeIdxs[pqPos] = edgeIdx;
      fwdPqCost[pqPos] = cost;
    }
    pqUpheapFwd(pqPos);
  }

  private void pqRemoveFwd() {
    fwdPqrEdgeIdx = fwdPqEdgeIdxs[1]; // remove the first vertex
    fwdPqrCost = fwdPqCost[1];
    // With a size of 1 this swaps slot 1 with itself.
    pqSwapFwd(1, fwdPqSize); // and put the last vertex on top
    fwdPqSize--; // decrease heap-size
    pqDownheapFwd(1); // and correct the order-structure
  }

  private void pqSwapFwd(int pos1, int pos2) {
    // swap the edgeIdxs
    final int edgeIdx1 = fwdPqEdgeIdxs[pos1], edgeIdx2 = fwdPqEdgeIdxs[pos2];
    // swap the costs
    final double cost1 = fwdPqCost[pos1], cost2 = fwdPqCost[pos2]; 
    //
    fwdPqEdgeIdxs[pos1] = edgeIdx2;
    fwdPqCost[pos1] = cost2;
    fwdPqEdgeIdxs[pos2] = edgeIdx1;
    fwdPqCost[pos2] = cost1; 
    //
    // correct the pq-positions of the vertices
    final int targetId1 = edgeTargetIds[edgeIdx1], targetId2 = edgeTargetIds[edgeIdx2];
    // Keeps fwdWgbs pointing at each vertex's current heap slot; a vertex is identified by its
    // edge's target in forward direction.
    fwdWgbs[targetId1] = pos2;
    fwdWgbs[targetId2] = pos1;
  }

  private void pqUpheapFwd(int pos) {
    while (pos != 1) {
      int parentPos = pos >> 1;
      // Stops only when the parent is strictly cheaper, so equal costs still swap upward.
      if (fwdPqCost[parentPos] < fwdPqCost[pos]) {
        break;
      }
      pqSwapFwd(pos, parentPos);
      pos = parentPos;
    }
  }

  private void pqDownheapFwd(int pos) {
    int childPos = pos << 1;
    while (childPos <= fwdPqSize) {      
      int childRightPos = childPos + 1;
      if (childRightPos <= fwdPqSize 
          && fwdPqCost[childRightPos] < fwdPqCost[childPos]) {
        childPos = childRightPos;
      }
      if (fwdPqCost[pos] < fwdPqCost[childPos]) {
        break;
      }
      pqSwapFwd(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }
  }
  
  private void pqGrowRev() {
    revPqCapacity += PQ_INITIAL_CAPACITY;
    revPqEdgeIdxs = Arrays.copyOf(revPqEdgeIdxs, revPqCapacity);
    revPqCost = Arrays.copyOf(revPqCost, revPqCapacity);
    log.debug("Reverse priority queue capacity increased to " + revPqCapacity);
  }

  private void pqInsertOrUpdateRev(int edgeIdx, double cost, int sourceId) {
    int pqPos = revWgbs[sourceId];
    if (0 == pqPos) {
      // vertex is not on the pq, insert it on the end and upheap it
      pqPos = ++revPqSize;
      if (revPqSize >= revPqCapacity) {
        pqGrowRev();
      }
      revPqEdgeIdxs[pqPos] = edgeIdx;
      revPqCost[pqPos] = cost;
      revWgbs[sourceId] = pqPos;
    } else if (!(revPqCost[pqPos] > cost)) {
      return;
    } else {
      // vertex is on the pq, update it and upheap it
      revPqEdgeIdxs[pqPos] = edgeIdx;
      revPqCost[pqPos] = cost;
    }
    pqUpheapRev(pqPos);
  }

  private void pqRemoveRev() {
    revPqrEdgeIdx = revPqEdgeIdxs[1]; // remove the first vertex
    revPqrCost = revPqCost[1];
    pqSwapRev(1, revPqSize); // and put the last vertex on top
    revPqSize--; // decrease heap-size
    pqDownheapRev(1); // and correct the order-structure
  }

  private void pqSwapRev(int pos1, int pos2) {
    // swap the edgeIdxs
    final int edgeIdx1 = revPqEdgeIdxs[pos1], edgeIdx2 = revPqEdgeIdxs[pos2];
    // swap the costs
    final double cost1 = revPqCost[pos1], cost2 = revPqCost[pos2]; 
    //
    revPqEdgeIdxs[pos1] = edgeIdx2;
    revPqCost[pos1] = cost2;
    revPqEdgeIdxs[pos2] = edgeIdx1;
    revPqCost[pos2] = cost1; 
    //
    // correct the pq-positions of the vertices
    final int sourceId1 = edgeSourceIds[edgeIdx1], sourceId2 = edgeSourceIds[edgeIdx2];
    revWgbs[sourceId1] = pos2;
    revWgbs[sourceId2] = pos1;
  }

  private void pqUpheapRev(int pos) {
    while (pos != 1) {
      int parentPos = pos >> 1;
      if (revPqCost[parentPos] < revPqCost[pos]) {
        break;
      }
      pqSwapRev(pos, parentPos);
      pos = parentPos;
    }
  }

  private void pqDownheapRev(int pos) {
    int childPos = pos << 1;
    while (childPos <= revPqSize) {      
      int childRightPos = childPos + 1;
      if (childRightPos <= revPqSize 
          && revPqCost[childRightPos] < revPqCost[childPos]) {
        childPos = childRightPos;
      }
      if (revPqCost[pos] < revPqCost[childPos]) {
        break;
      }
      pqSwapRev(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }
  }

}
