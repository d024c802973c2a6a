package de.cm.osm2po.tsp;

/**
 * Costs between the points of a travelling-salesman tour. A tour is an array of matrix indexes.
 */
public interface TspMatrix {

	/**
	 * @return costs[from][to], NaN where the target is unreachable
	 */
	float[][] getCosts();

	/**
	 * @return the tour 0, 1, ..., n-1, closed by a final 0 when asRing
	 */
	int[] createFullMatrixTour(boolean asRing);

	/**
	 * Sums the legs from tour position x to y; NaN on an unreachable leg or when the sum reaches
	 * costLimit.
	 */
	float calcTourCosts(int[] tour, int x, int y, float costLimit);
}
