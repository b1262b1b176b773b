package ai.search;

import inf.util.Pair;

import java.util.Iterator;

/**
 * A search state whose actions have integer costs. Graph search compares states with equals and
 * hashCode.
 */
public interface SearchStateForIntCostFn {

	Class<? extends IntCostAction> getActionClass();

	/**
	 * @return the applicable actions, each with the state it leads to
	 */
	Iterator<Pair<IntCostAction,SearchStateForIntCostFn>> successors();

	boolean isApplicable(IntCostAction action);

	SearchStateForIntCostFn apply(IntCostAction action);

	boolean isGoalState();
}
