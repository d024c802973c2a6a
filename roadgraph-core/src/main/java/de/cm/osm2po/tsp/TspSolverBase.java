package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Base of tour solvers. Each improve step works in place, keeps tour[0] (and the last position
 * when the tour is a ring) and returns true when the tour got cheaper. An unreachable leg (NaN)
 * is worse than any cost.
 */
public abstract class TspSolverBase {

	protected TspMatrix matrix;
	protected Properties params;
	protected Log log;

	public void init(TspMatrix matrix, Properties params, Log log) {
		this.matrix = matrix;
		// Null params or log are replaced by defaults, so solvers never check them.
		this.params = null == params ? new Properties() : params;
		this.log = null == log ? new Log() : log;
	}

	/**
	 * Reorders the tour in place towards lower costs.
	 * @return true if the solver took a new order
	 */
	public abstract boolean solveTour(int[] tour);

	/**
	 * @return the costs of the whole tour, NaN on an unreachable leg or when reaching limit
	 */
	public float calcTourCosts(int[] tour, float limit) {
		return matrix.calcTourCosts(tour, 0, tour.length - 1, limit);
	}

	/**
	 * Runs one step: b brute force, g greedy, t 2-opt, m move.
	 */
	public boolean improve(int[] tour, char step) {
		switch (step) {
			case 'b': return improveBruteForce(tour);
			case 'g': return improveGreedy(tour);
			case 't': return improveTwoOpt(tour);
			case 'm': return improveMove(tour);
			default: throw new IllegalArgumentException("Unknown tsp step '" + step + "'");
		}
	}

	/** Costs with NaN as worse than any cost. */
	private float costOf(int[] tour) {
		float cost = calcTourCosts(tour, Float.MAX_VALUE);
		// Mapping NaN to infinity ranks unreachable tours last, and one unreachable tour never
		// replaces another.
		return Float.isNaN(cost) ? Float.POSITIVE_INFINITY : cost;
	}

	/** The last position that may move. */
	private static int lastFree(int[] tour) {
		int n = tour.length;
		// A ring keeps its last position fixed: 0,2,1,0 gives 2, and the open tour 0,2,1 also
		// gives 2.
		return n > 1 && tour[0] == tour[n - 1] ? n - 2 : n - 1;
	}

	/**
	 * Tries every order of the free positions.
	 */
	protected boolean improveBruteForce(int[] tour) {
		float startCost = costOf(tour);
		int[] best = Arrays.copyOf(tour, tour.length);
		float[] bestCost = {startCost};
		// Permutes a copy over positions 1 to lastFree, so tour[0] never moves.
		permute(Arrays.copyOf(tour, tour.length), 1, lastFree(tour), best, bestCost);
		if (bestCost[0] < startCost) {
			System.arraycopy(best, 0, tour, 0, tour.length);
			return true;
		}
		return false;
	}

	private void permute(int[] tour, int k, int last, int[] best, float[] bestCost) {
		// prunes an order whose first k legs already reach the best costs
		if (k > 1 && Float.isNaN(matrix.calcTourCosts(tour, 0, k - 1, bestCost[0]))) {
			return;
		}
		// With k at last only one order remains for the final free position.
		if (k >= last) {
			float cost = costOf(tour);
			if (cost < bestCost[0]) {
				bestCost[0] = cost;
				System.arraycopy(tour, 0, best, 0, tour.length);
			}
			return;
		}
		for (int i = k; i <= last; i++) {
			swap(tour, k, i);
			permute(tour, k + 1, last, best, bestCost);
			// Swapping back restores the order for the next i.
			swap(tour, k, i);
		}
	}

	private static void swap(int[] tour, int i, int j) {
		int z = tour[i];
		tour[i] = tour[j];
		tour[j] = z;
	}

	/**
	 * Nearest neighbour: from tour[0] always on to the cheapest reachable point not yet visited.
	 */
	protected boolean improveGreedy(int[] tour) {
		float[][] costs = matrix.getCosts();
		int[] greedy = Arrays.copyOf(tour, tour.length);
		int last = lastFree(tour);
		for (int k = 1; k <= last; k++) {
			// An unreachable candidate stays at k unless a reachable one is found. Reachable
			// always beats NaN.
			int bestIdx = k;
			for (int i = k + 1; i <= last; i++) {
				float c = costs[greedy[k - 1]][greedy[i]];
				float b = costs[greedy[k - 1]][greedy[bestIdx]];
				if (!Float.isNaN(c) && (Float.isNaN(b) || c < b)) {
					bestIdx = i;
				}
			}
			swap(greedy, k, bestIdx);
		}
		// The greedy order is kept only when it is cheaper than the given tour.
		return takeIfCheaper(tour, greedy);
	}

	/**
	 * 2-opt: reverses the part between two free positions while that makes the tour cheaper.
	 */
	protected boolean improveTwoOpt(int[] tour) {
		boolean improved = false;
		int last = lastFree(tour);
		for (boolean again = true; again; ) {
			again = false;
			// Each pair is compared against the current tour, which may already have changed in
			// this pass. Passes repeat until one brings no gain.
			for (int i = 1; i < last; i++) {
				for (int j = i + 1; j <= last; j++) {
					int[] candidate = Arrays.copyOf(tour, tour.length);
					for (int a = i, b = j; a < b; a++, b--) {
						swap(candidate, a, b);
					}
					if (takeIfCheaper(tour, candidate)) {
						improved = again = true;
					}
				}
			}
		}
		return improved;
	}

	/**
	 * Moves single points to another free position while that makes the tour cheaper.
	 */
	protected boolean improveMove(int[] tour) {
		boolean improved = false;
		int last = lastFree(tour);
		for (boolean again = true; again; ) {
			again = false;
			for (int from = 1; from <= last; from++) {
				for (int to = 1; to <= last; to++) {
					if (to == from) continue;
					int[] candidate = Arrays.copyOf(tour, tour.length);
					int point = candidate[from];
					if (from < to) {
						// from < to shifts the points after from one step left, then puts the
						// point at to. E.g. from 1 to 3 turns 0,a,b,c into 0,b,c,a.
						System.arraycopy(candidate, from + 1, candidate, from, to - from);
					} else {
						System.arraycopy(candidate, to, candidate, to + 1, from - to);
					}
					candidate[to] = point;
					if (takeIfCheaper(tour, candidate)) {
						improved = again = true;
					}
				}
			}
		}
		return improved;
	}

	private boolean takeIfCheaper(int[] tour, int[] candidate) {
		if (costOf(candidate) < costOf(tour)) {
			System.arraycopy(candidate, 0, tour, 0, tour.length);
			return true;
		}
		return false;
	}
}
