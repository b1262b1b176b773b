package ai.search.informed;

import ai.search.SearchEngine;
import ai.search.SearchStateForIntCostFn;

/**
 * A* search: best-first on f = g + h. With an admissible heuristic the first goal state found is
 * reached by a cheapest path (in GRAPH search the heuristic must also be consistent).
 */
public class AStarSearcherForIntCostFn<S extends SearchStateForIntCostFn> extends BestFirstSearcherForIntCostFn<S> {

	public AStarSearcherForIntCostFn(S initial, IntCostHeuristic<S> heuristic, long limit, SearchEngine.GraphType gType) {
		super(initial, heuristic, limit, gType);
	}

	protected int evaluate(int g, int h) {
		return g + h;
	}
}
