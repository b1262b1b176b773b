/*
 * Plans by A* search forward from a propositional problem's initial world state until every
 * positive goal atom holds. Each search state wraps one world state. Its successors come from
 * trying each operator of the domain, and each operator is wrapped once in a search action costing
 * 1, so path cost equals plan length. The heuristic counts the goal atoms that a state falsifies.
 * After the search, doPlanSearch turns the solution path back into a sequential plan of fresh
 * actions of the same types.
 */
package ai.planning.propositional.ssp;

import ai.krr.propositions.Atom;
import ai.planning.Planner;
import ai.planning.propositional.Action;
import ai.planning.propositional.ActionType;
import ai.planning.propositional.Goal;
import ai.planning.propositional.Problem;
import ai.planning.propositional.SequentialPlan;
import ai.planning.propositional.WorldState;
import ai.search.IntCostAction;
import ai.search.SearchEngine;
import ai.search.SearchStateForIntCostFn;
import ai.search.informed.AStarSearcherForIntCostFn;
import ai.search.informed.BestFirstSearcherForIntCostFn;
import ai.search.informed.IntCostHeuristic;

import inf.util.Pair;

import java.util.Iterator;
import java.util.List;

public class ForwardSearchPlanner implements Planner<Atom>
{

	/**
	 * Estimates the distance to the goal as the number of positive goal atoms the state falsifies;
	 * negative goals are not counted.
	 */
	private static class DefaultHeuristic extends IntCostHeuristic<FwdSearchState>
	{
		protected Goal goal;
		
		public DefaultHeuristic(Problem problem)
		{
			goal = problem.getGoal();
		} // #Constructor()
		
		public int goalDistance(FwdSearchState state)
		{
			WorldState s = state.state;
			int unsatisfied = 0;
			// For goals {a, b, c} and a state holding only a, this returns 2; a state satisfying
			// every positive goal gives 0.
			for (Atom atom : goal.getPositiveGoals())
				if (s.falsifies(atom))
					unsatisfied++;
			return unsatisfied;
		}
		
		public boolean isConsistent()
		{
			throw new AssertionError();
		}
		
	} // #Class(DefaultHeuristic)
	
	/**
	 * Non-static inner class, so it reads the enclosing planner's problem and allSearchActions.
	 */
	private class FwdSearchState implements SearchStateForIntCostFn
	{

		/**
		 * Walks allSearchActions from the last index down to 0 and yields one pair for each
		 * operator applicable in the wrapped state. hasNext does the work: it moves actidx to the
		 * next applicable action and computes its successor. next only reads those two fields, so
		 * each call to next must follow exactly one call to hasNext.
		 */
		private class SuccessorIterator implements Iterator<Pair<IntCostAction,SearchStateForIntCostFn>>
		{
			private int actidx = allSearchActions.length;
			
			private WorldState successor = null;
			
			public boolean hasNext()
			{
				Action act;
				// The pre-decrement starts at length-1 and leaves actidx below 0 once all actions
				// are tried, so later calls keep returning false.
				while (--actidx >= 0)
				{
					act = allSearchActions[actidx].action;
					if (act.isApplicableIn(state))
					{
						successor = act.applyIn(state);
						return true;
					} // if()
				} // while()
				
				return false;
			} // #hasNext()
			
			public Pair<IntCostAction, SearchStateForIntCostFn> next()
			{
				return new Pair<IntCostAction,SearchStateForIntCostFn>(allSearchActions[actidx], new FwdSearchState(successor));
			} // #next()
			
			public void remove()
			{
				throw new UnsupportedOperationException();
			} // #remove()
		}
		
		protected WorldState state;
		
		public FwdSearchState(WorldState state)
		{
			this.state = state;
		} // #Constructor()
		
		public Class<? extends IntCostAction> getActionClass()
		{
			return FwdSearchAction.class;
		} // #getActionClass()

		/**
		 * Same test the heuristic uses: only positive goals are checked, so this holds exactly
		 * when goalDistance would return 0.
		 */
		public boolean isGoalState()
		{
			for (Atom atom : problem.getGoal().getPositiveGoals())
				if (state.falsifies(atom))
					return false;
			return true;
		} // #isGoalState()		
		
		public SearchStateForIntCostFn apply(IntCostAction action)
		{
			return new FwdSearchState(((FwdSearchAction)action).action.applyIn(state));
		} // #apply()

		public boolean isApplicable(IntCostAction action)
		{
			return ((FwdSearchAction)action).action.isApplicableIn(state);
		} // #isApplicable()		
		
		public Iterator<Pair<IntCostAction,SearchStateForIntCostFn>> successors()
		{
			return new SuccessorIterator();
		} // #successors()
		
		public String toString()
		{
			return state.toString();
		} // #toString()
		
		/**
		 * Equality and hash follow the wrapped world state, so two search states reached by
		 * different paths to the same world state compare equal and hash alike.
		 */
		public boolean equals(Object obj)
		{
			return state.equals(((FwdSearchState)obj).state);
		} // #equals()		
		
		public int hashCode()
		{
			return state.hashCode();
		} // #hashCode()
	
	} // #Class(FwdSearchState)	
	
    /**
     * Wraps one operator as a search action with unit cost, so A* minimises the number of plan
     * steps.
     */
    private static class FwdSearchAction implements IntCostAction
    {
        protected Action action;
        
        public FwdSearchAction(ActionType type)
        {
        	action = new Action(type);
        } // #Constructor()
        
        public int getCost(SearchStateForIntCostFn state)
        {
        	return 1;
        } // #getCost()
        
		public Class<? extends SearchStateForIntCostFn> getStateClass()
		{
			return FwdSearchState.class;
		} // #getStateClass()		
        
        public String toString()
        {
        	return action.toString();
        } // #toString()
        
        public boolean equals(Object obj)
        {
        	throw new AssertionError();
        } // #equals()
        
        public int hashCode()
        {
        	throw new AssertionError();
        } // #hashCode()
        
    } // #Class(FwdSearchAction)
    
	
    protected final Problem problem;
    
    private final BestFirstSearcherForIntCostFn<FwdSearchState> searcher;
    
    private final FwdSearchAction[] allSearchActions;
        
    public ForwardSearchPlanner(Problem problem)
    {
        assert problem != null;
        this.problem = problem;
        
        // The search starts at the problem's initial state. Successor generation reads
        // allSearchActions, which is filled below, so that array must be complete before doSearch
        // runs.
        searcher = new AStarSearcherForIntCostFn<FwdSearchState>(
        		new FwdSearchState(problem.getInitialState()),
        		new DefaultHeuristic(problem), Long.MAX_VALUE, SearchEngine.GraphType.GRAPH);
        
        List<ActionType> ops = problem.getDomain().getOperators();
        allSearchActions = new FwdSearchAction[ops.size()];
        int aidx = 0;
        for (ActionType type : ops)
        	allSearchActions[aidx++] = new FwdSearchAction(type);
    } // #Constructor()
    
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
    	throw new CloneNotSupportedException();
    } // #clone()
    
    @Override
    public SequentialPlan doPlanSearch()
    {
    	searcher.doSearch();
    	
    	// Returns null rather than a plan when no goal state was found, so callers must check for
    	// null.
    	if (!searcher.foundGoalState())
    		return null;
    	
    	// Steps with a null action are skipped; each other step adds a new Action of the same
    	// type, not the one used during the search.
    	List<Pair<IntCostAction,FwdSearchState>> path = searcher.getSolutionPath();
    	
    	SequentialPlan plan = new SequentialPlan(problem.getDomain());
    	for (Pair<IntCostAction,FwdSearchState> step : path)
    	{
    		if (step.comp1 != null)
    			plan.addLast(new Action(((FwdSearchAction)step.comp1).action.getActionType()));
    	}
    	
    	return plan;
    } // #doPlanSearch()
    
	/**
	 * Exposes the underlying search engine for inspection.
	 *
	 * @return The search engine used for planning, e.g. allowing inspection of
	 *         the search tree after planning.
	 */
	public BestFirstSearcherForIntCostFn getSearchEngine()
	{
		return searcher;
	}
    
    public int hashCode()
    {
        return problem.hashCode();
    } // #hashCode()
    
    
} // #class(ForwardSearchPlanner)
