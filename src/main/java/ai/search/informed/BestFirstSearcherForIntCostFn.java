package ai.search.informed;

import ai.search.IntCostAction;
import ai.search.SearchEngine;
import ai.search.SearchStateForIntCostFn;

import inf.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Best-first search: the open node with the lowest value is expanded next, ties going to the
 * deeper node, then to the older one. Goal states are recognised when they are expanded. Actions
 * are never compared or hashed, and each successor is read with one hasNext() before its next().
 */
public abstract class BestFirstSearcherForIntCostFn<S extends SearchStateForIntCostFn> implements SearchEngine {

	private class Node implements Comparable<Node> {

		final S state;
		final Node parent;
		final IntCostAction action;
		final int g;
		final int f;
		final long order;

		Node(S state, Node parent, IntCostAction action, int g) {
			this.state = state;
			this.parent = parent;
			this.action = action;
			this.g = g;
			this.f = evaluate(g, heuristic.goalDistance(state));
			this.order = nrGenerated;
		}

		public int compareTo(Node other) {
			if (f != other.f)
				return Integer.compare(f, other.f);
			if (g != other.g)
				return Integer.compare(other.g, g);
			return Long.compare(order, other.order);
		}
	}

	protected final IntCostHeuristic<S> heuristic;
	protected final long limit;

	private final PriorityQueue<Node> open = new PriorityQueue<Node>();
	/** The states expanded so far, in GRAPH search only. */
	private final Set<S> closed;
	private long nrGenerated = 0;
	private Node goalNode = null;

	/**
	 * @param limit the number of generated states after which the search stops
	 */
	public BestFirstSearcherForIntCostFn(S initial, IntCostHeuristic<S> heuristic, long limit, SearchEngine.GraphType gType) {
		this.heuristic = heuristic;
		this.limit = limit;
		this.closed = (gType == SearchEngine.GraphType.GRAPH) ? new HashSet<S>() : null;
		open.add(new Node(initial, null, null, 0));
		nrGenerated = 1;
	}

	/**
	 * @return the value a node is ordered by, from its path cost g and heuristic estimate h
	 */
	protected abstract int evaluate(int g, int h);

	@SuppressWarnings("unchecked")
	public void doSearch() {
		goalNode = null;
		while (!open.isEmpty()) {
			Node node = open.poll();
			if (closed != null && !closed.add(node.state))
				continue;
			if (node.state.isGoalState()) {
				goalNode = node;
				return;
			}
			Iterator<Pair<IntCostAction,SearchStateForIntCostFn>> successors = node.state.successors();
			while (nrGenerated < limit && successors.hasNext()) {
				Pair<IntCostAction,SearchStateForIntCostFn> step = successors.next();
				nrGenerated++;
				S state = (S) step.comp2;
				if (closed == null || !closed.contains(state))
					open.add(new Node(state, node, step.comp1, node.g + step.comp1.getCost(node.state)));
			}
			if (nrGenerated >= limit)
				return;
		}
	}

	public boolean foundGoalState() {
		return goalNode != null;
	}

	public long getNrOfGeneratedStates() {
		return nrGenerated;
	}

	/**
	 * @return the steps from the pair (null, initial state) to the goal state found last, or null
	 *         if the last search found none
	 */
	public List<Pair<IntCostAction,S>> getSolutionPath() {
		if (goalNode == null)
			return null;
		List<Pair<IntCostAction,S>> result = new ArrayList<Pair<IntCostAction,S>>();
		for (Node node = goalNode; node != null; node = node.parent)
			result.add(new Pair<IntCostAction,S>(node.action, node.state));
		Collections.reverse(result);
		return result;
	}
}
