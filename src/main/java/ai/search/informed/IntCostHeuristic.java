package ai.search.informed;

import ai.search.SearchStateForIntCostFn;

/**
 * Estimates the cost from a search state to the nearest goal state.
 */
public abstract class IntCostHeuristic<S extends SearchStateForIntCostFn> {

	public abstract int goalDistance(S state);

	/**
	 * @return true if the estimate never drops by more than the cost of an action
	 */
	public abstract boolean isConsistent();
}
