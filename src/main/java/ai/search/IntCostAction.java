package ai.search;

/**
 * An action between search states with an integer cost.
 */
public interface IntCostAction {

	Class<? extends SearchStateForIntCostFn> getStateClass();

	/**
	 * @param state the state the action is applied in
	 */
	int getCost(SearchStateForIntCostFn state);
}
