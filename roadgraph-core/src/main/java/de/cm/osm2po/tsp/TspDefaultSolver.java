/*
 * Improves a tour of matrix indices in place, either with a fixed strategy or with the sequence of
 * steps named in the tspChain parameter. Without tspChain, small tours go to brute force, and
 * larger ones run through two local-search pipelines from the same start, keeping the cheaper
 * result.
 */
package de.cm.osm2po.tsp;

import java.util.Arrays;

public class TspDefaultSolver extends TspSolverBase {
	
	@Override
	public boolean solveTour(int[] tour) {
		
		final int n = tour.length;
		boolean anyImproved = false;
		
		String tspChain = params.getProperty("tspChain"); 
		
		if (null == tspChain) {

			boolean isRing = tour[0] == tour[n-1];
			// A ring repeats its start at the end, so 13 entries as a ring and 12 as an open tour
			// both hold 12 distinct stops.
			boolean useBruteForce = isRing ? n <= 13 : n <= 12;
			
			if (useBruteForce) {
				
				log.note("Applying BruteForce");
				return improveBruteForce(tour);
				
			} else {
				
				log.note("Applying naive 2-Opts");
			
				final int[] tour1 = Arrays.copyOf(tour, n);
				final int[] tour2 = Arrays.copyOf(tour, n);
				
				improveGreedy(tour1);
				// Repeats until a pass finds nothing; because of short-circuiting, improveMove
				// runs only when improveTwoOpt made no change in that pass.
				while (improveTwoOpt(tour1) || improveMove(tour1)) {}
				float cost1 = calcTourCosts(tour1, Float.MAX_VALUE);
				// NaN marks a tour with an unreachable leg; mapping it to MAX_VALUE keeps the
				// comparison below meaningful.
				if (Float.isNaN(cost1)) {
					cost1 = Float.MAX_VALUE;
				}
			
				improveMove(tour2);
				while (improveTwoOpt(tour2) || improveMove(tour2)) {}
				float cost2 = calcTourCosts(tour2, Float.MAX_VALUE);
				if (Float.isNaN(cost2)) {
					cost2 = Float.MAX_VALUE;
				}
			
				// On a tie tour2 is taken; if both are unreachable the tour is left as it was and
				// false is returned.
				if (cost1 < cost2) {
					System.arraycopy(tour1, 0, tour, 0, n);
					anyImproved = true;
				} else if (cost2 < Float.MAX_VALUE) {
					System.arraycopy(tour2, 0, tour, 0, n);
					anyImproved = true;
				}
			}
		} else {
			
			tspChain = tspChain.toLowerCase();
			
			// Characters are applied in order, so repeating a letter reruns that step on the tour
			// it just produced.
			for (int i = 0; i < tspChain.length(); i++) {
				
				char c = tspChain.charAt(i);
				
				boolean improved = improve(tour, c);
				if (!improved) {
					log.debug("Tour not improved");
				} else {
					anyImproved = true;
					log.debug("Improved Tour Costs: " + calcTourCosts(tour, Float.MAX_VALUE) + " Order:" + Arrays.toString(tour));
				}
			}
		} 
		
		return anyImproved;
	}
}
