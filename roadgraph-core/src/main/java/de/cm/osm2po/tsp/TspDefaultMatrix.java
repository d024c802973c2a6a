/*
 * Builds a dense cost matrix between a list of graph vertices for tour solving, running one
 * bounded one-to-many search per row on a VertexRouter or an OverlayVertexRouter. Both rows and
 * columns are positions in the given vertexIds array, and costs are stored per direction, so the
 * matrix may be asymmetric. After construction the tour helpers read the same two arrays:
 * createFullMatrixTour produces an order of indices, calcTourCosts sums the legs of such an order
 * and getTourPaths returns the stored vertex path of each leg.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayVertexRouter;
import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.TargetCostsAware;
import de.cm.osm2po.routing.VertexRouter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;

public class TspDefaultMatrix<G> implements TspMatrix {

	
	/**
	 * matrixCosts[y][x] is the cost from vertexIds[y] to vertexIds[x]: 0 on the diagonal, NaN if
	 * unreachable.
	 */
	protected float[][] matrixCosts;
	/**
	 * matrixPaths[y][x] holds router.makePath output; diagonal and unreachable cells stay null.
	 */
	protected int[][][] matrixPaths;
	
	
	/**
	 * Leaves both arrays null, so getCosts returns null and prettyPrintCsv returns null.
	 */
	public TspDefaultMatrix() {}
	
	public TspDefaultMatrix(G graph, int[] vertexIds,  float maxCost, Log log, Properties params) throws Exception {
		
		// G is unbounded, so the graph type is checked at runtime; a null graph throws
		// NullPointerException on getClass.
		if (!(graph instanceof Graph) && !(graph instanceof OverlayGraph )) {
			throw new IllegalArgumentException(graph.getClass().getSimpleName() + " not accepted as valid graph");
		}
		
		buildInternal(graph, vertexIds, maxCost, log, params);
	}
	
	@SuppressWarnings("unchecked")
	private void buildInternal(G graph, int[] vertexIds,  float maxCost, Log log, Properties params) throws Exception { 

		if (null == log) {
			log = new Log();
		}
		
		final int n = vertexIds.length;
	
		
		// Quadratic pairwise check; with a repeated id the source would also appear in its own
		// target list.
		for (int i = 0; i < n - 1; i++) {
			for (int j = i + 1; j < n; j++) {
				if (vertexIds[i] == vertexIds[j]) {
					throw new IllegalArgumentException("Intermediate Points must be differently");
				}
			}
		}
			
		// The copy is reordered row by row, while vertexIds keeps the column order used for
		// lookups.
		final int[] cpVertexIds = Arrays.copyOf(vertexIds, n);
		this.matrixCosts = new float[n][n];
		this.matrixPaths = new int[n][n][];
				
		AbstractRouter<?> router;
		final boolean ovlMode = graph instanceof OverlayGraph;
		 
		if (ovlMode) {
			router = AbstractRouter.newRouter(OverlayVertexRouter.class, (OverlayGraph)graph, log);
		} else {
			router = AbstractRouter.newRouter(VertexRouter.class, (Graph)graph, log);
		}
			
		for (int y = 0; y < n; y++) {
			
			// Target omits Source!
			int swap = cpVertexIds[0];
			// Moves the row's vertex to the front, and the swaps accumulate: for [a,b,c,d], row 1
			// gives [b,a,c,d], row 2 [c,a,b,d] and row 3 [d,a,b,c], so index 0 is always
			// vertexIds[y] and the other slots hold every other id.
			cpVertexIds[0] = cpVertexIds[y];
			cpVertexIds[y] = swap;
			
			final int sourceId = cpVertexIds[0];
			final int[] targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);
			
			log.progress("Populating Matrix Row [" + y + "] from SourceId " + sourceId);
			
			// maxCost bounds the search; targets beyond it remain unvisited and become NaN below.
			router.traverse(sourceId, new RouterConstraints(maxCost, targetIds), new RouterParameters(params));
			TargetCostsAware tca = (TargetCostsAware)router; // all Routers implementing 'TargetCostsAware'
			
			
			for (int z = 0; z < n; z++) {
				
				// Columns are visited starting at the diagonal and wrapping around, e.g. for n=4
				// and y=2 the order is x=2,3,0,1, so each column is filled once.
				int x = z + y;
				
				if (x >= n) {
					x -= n;
				}
				
				if (x == y) {
					
					matrixCosts[y][x] = 0;
					
				} else {
				
					if (router.isVisited(vertexIds[x])) {
						
						// The router's double cost is narrowed to float.
						matrixCosts[y][x] = (float) tca.getTargetCost(vertexIds[x]);
						matrixPaths[y][x] = router.makePath(vertexIds[x]);

					} else {
						
						// calcTourCosts treats a NaN leg as impassable and rejects the whole tour.
						matrixCosts[y][x] = Float.NaN;
						log.warn("Matrix [" + y + "][" + x + "] unreachable!");
					}
					
				}
			}
		}
	}
	
	/**
	 * Loops through arbitrary vertices, calculates and returns the maximum geographical
	 * distance between each pair of them.
	 * This value can be used as maximum total-costs for an 'one-to-many' search (the matrix). 
	 */
	public static float calcMaxGeoDistance(Graph graph, int[] vertexIds) {
		// The coordinate arrays are indexed directly by vertex id.
		float[] lats = graph.getLats();
		float[] lons = graph.getLons();
		
		double maxDist = 0;
		int n = vertexIds.length;
		
		// Returns 0 when there are fewer than two vertices; otherwise the largest pairwise
		// GeoUtils.calcDistance, in that method's unit.
		for (int i = 0; i < n - 1; i++) {
			for (int j = i + 1; j < n; j++) {
				float lat1 = lats[vertexIds[i]];
				float lon1 = lons[vertexIds[i]];
				float lat2 = lats[vertexIds[j]];
				float lon2 = lons[vertexIds[j]];
				
				double dist = GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
				if (dist > maxDist) {
					maxDist = dist;
				}
			}
		}
		
		return (float)maxDist;
	}
	
	@Override
	public final float[][] getCosts() {
		return matrixCosts;
	}
	
	public final int[][][] getPaths() {
		return matrixPaths;
	}
	
	@Override
	public final int[] createFullMatrixTour(boolean asRing) {
		// Identity order over the matrix indices; as a ring the start is repeated at the end, e.g.
		// 3 vertices give [0,1,2,0].
		int n = matrixCosts.length;
		if (asRing) {
			n++;
		}
		
		final int[] tour = new int[n];
		
		for (int i = 0; i < n; i++) {
			tour[i] = i;
		}

		if (asRing) {
			tour[n-1] = 0;
		}
		
		return tour;
	}
	
	
	public final int[][] getTourPaths(int[] tour) {
		
		// One path per consecutive pair of the tour; a leg between equal indices or to an
		// unreachable target is null.
		final int n = tour.length - 1; 
		final int[][] paths = new int[n][];
		
		for (int i = 0; i < n; i++) {
			
			final int sourceIdx = tour[i];
			final int targetIdx = tour[i+1]; 
			
			paths[i] = matrixPaths[sourceIdx][targetIdx];
		}
		
		return paths;
	}

	/**
	 * Sums up the matrix costs of the tour legs between the tour positions
	 * <code>x</code> and <code>y</code>.
	 * Returns NaN if a leg is unreachable or the sum reaches <code>costLimit</code>.
	 */
	@Override
	public final float calcTourCosts(int[] tour, int x, int y, float costLimit) {

		// Sums the legs from position x up to y, e.g. tour [0,2,1] with x=0 and y=2 adds
		// costs[0][2] and costs[2][1]; x >= y returns 0. The limit is tested after each addition,
		// so a sum exactly equal to costLimit already yields NaN.
		float costSum = 0; 
		
		for (int i = x; i < y; i++) {
			
			float cost = matrixCosts[tour[i]][tour[i+1]];
			
			if (Float.isNaN(cost)) {
				return Float.NaN;
			} else {
				costSum += cost;
				if (costSum >= costLimit) { 
					return Float.NaN;
				}
			}
		}
		
		return costSum; 
	}
	
	@Override
	public String toString() {
		return prettyPrintCsv();
	}
	
	
	/**
	 * Despite the name, cells are tab-separated and rows newline-separated, with three decimals
	 * and grouping; NaN cells print as DecimalFormat's NaN symbol.
	 */
	public String prettyPrintCsv() {
		
		if (null == matrixCosts ) {
			return null;
		}
		
		final int n = matrixCosts.length;
		
		// Capacity assumes about ten characters per cell.
		final StringBuilder sb = new StringBuilder(n*n*10);
		final NumberFormat nf = new DecimalFormat("#,##0.000"); 
		
		for (int y = 0; y < n; y++) {
			if (y > 0) {
				sb.append('\n');
			}
			
			for (int x = 0; x < n; x++) {
				if (x > 0) {
					sb.append('\t');
				}
				String c = nf.format(matrixCosts[y][x]);
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
