package ai.search;

/**
 * A search engine looks for a goal state from a start state.
 */
public interface SearchEngine {

	/**
	 * GRAPH search keeps a record of the states seen and expands each state once; TREE search
	 * keeps no such record.
	 */
	enum GraphType { GRAPH, TREE }

	/**
	 * Searches until a goal state is found, no state is left, or the search limit is reached. A
	 * further call goes on to the next goal state.
	 */
	void doSearch();

	boolean foundGoalState();

	long getNrOfGeneratedStates();
}
