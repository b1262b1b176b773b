/*
 * Finds a plan by forward search over ground world states, with each action costing 1. SearchState
 * wraps a WorldState and gets its successors from StateSuccessorIterator, which walks the domain's
 * operators and yields each applicable ground action with the state it leads to. The constructors
 * build a best-first searcher rooted at the initial state: A* with DefaultHeuristic by default, or
 * classes created by reflection. nextPlan runs that searcher and turns its solution path into a
 * SequentialPlan. main reads every domain file first, then solves and prints each problem file in
 * turn.
 */
package ai.planning.strips.ssp;

import ai.krr.fol.Atom;
import ai.planning.strips.Action;
import ai.planning.strips.ActionType;
import ai.planning.strips.Domain;
import ai.planning.strips.Goal;
import ai.planning.strips.PddlDomainAdaptor;
import ai.planning.strips.PddlPlanAdaptor;
import ai.planning.strips.PddlProblemAdaptor;
import ai.planning.strips.Problem;
import ai.planning.strips.SequentialPlan;
import ai.planning.strips.WorldState;
import ai.search.IntCostAction;
import ai.search.SearchEngine;
import ai.search.SearchStateForIntCostFn;
import ai.search.informed.AStarSearcherForIntCostFn;
import ai.search.informed.BestFirstSearcherForIntCostFn;
import ai.search.informed.IntCostHeuristic;

import inf.util.Pair;

import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;

public class GndFwdSearchPlanner {
	
	/**
	 * Estimates the goal distance as the number of unmet positive goals divided by the largest
	 * count of positive effects of any operator. The division rounds down: with 5 unmet goals and
	 * at most 2 positive effects per action, the estimate is 2.
	 */
	public static class DefaultHeuristic extends IntCostHeuristic<SearchState> { 
		
		private int maxPosEffects;
		private Goal goal;
		
		public DefaultHeuristic(Problem problem) { 
			this.goal = problem.getGoal();
			this.maxPosEffects = 0;
			for (ActionType at : problem.getDomain().getOperators()) { 
				int pes = at.getPositiveEffects().length;
				if (pes > maxPosEffects)
					maxPosEffects = pes;
			}
			// Guards goalDistance against division by zero when no operator has a positive effect.
			assert(maxPosEffects > 0);
		}
		
		public int goalDistance(SearchState state) { 
			int unachieved = 0;
			for (Atom atom : goal.getPositiveGoals())
				if (!state.state.entails(atom))
					unachieved++;
			return unachieved / maxPosEffects;
		}
		
		public boolean isConsistent() { 
			return true;
		}
	}
	
	/**
	 * Not static because successors and isGoalState read the planner's problem and
	 * allowComplementaryEffects.
	 */
	private class SearchState implements SearchStateForIntCostFn { 
		
		protected WorldState state;
		
		protected SearchState(WorldState state) { 
			this.state = state;
		}
		
		public Object clone() throws CloneNotSupportedException { 
			throw new CloneNotSupportedException();
		}
		
		public Class<? extends IntCostAction> getActionClass() {
			return SearchAction.class;
		}
		
		public Iterator<Pair<IntCostAction,SearchStateForIntCostFn>> successors() {
			return new StateSuccessorIterator(state, problem.getDomain());
		}
		
		public boolean isApplicable(IntCostAction action) {
			Action act =((SearchAction)action).action;
			return act.isApplicableIn(state);
		}
		
		public SearchStateForIntCostFn  apply(IntCostAction action) {
			Action act =((SearchAction)action).action;
			return new SearchState(act.applyIn(state));
		}
		
		public boolean isGoalState() {
			return problem.getGoal().satisfiedIn(state);
		}
		
		/**
		 * Equality and hash follow the wrapped world state, so a repeated state can be recognised
		 * however it was reached.
		 */
		public boolean equals(Object obj) {
			return state.equals(((SearchState)obj).state);
		}
		
		public int hashCode() {
			return state.hashCode();
		}
		
		public String toString() {
			return state.toString();
		}
	}
	
	/**
	 * equals and hashCode always throw, so these objects must never be compared or kept in hashed
	 * collections.
	 */
	private static class SearchAction implements IntCostAction
	{
		protected Action action;
		
		protected SearchAction(Action action) {
			this.action = action;
		}
		
		@Override
		public Object clone() {
			throw new AssertionError();
		}
		
		public Class<? extends SearchStateForIntCostFn> getStateClass() {
			return SearchState.class;
		}
		
		/**
		 * A cost of 1 makes the cost of a solution path equal its number of actions.
		 */
		public int getCost(SearchStateForIntCostFn state) {
			return 1;
		}
		
		public boolean equals(Object o)
		{ throw new AssertionError(); }
		
		public int hashCode()
		{ throw new AssertionError(); }
		
		public String toString() {
			return action.toString();
		}
		
	}
	
	/**
	 * Iterates over the applicable actions in the given state and the states they lead to.
	 *
	 */
	private class StateSuccessorIterator implements Iterator<Pair<IntCostAction,SearchStateForIntCostFn>>
	{
		/**
		 * Holds the actions of one operator while that operator is being drained. It is null
		 * between operators, and it is set to null as soon as it runs out, so the next call goes
		 * back to searching the operators.
		 */
		WorldState state;
		Iterator<ActionType> operatorI;
		Iterator<Action> actionI;
		/**
		 * Fetched one step ahead. hasNext only checks this field, and null marks the end.
		 */
		Action nextAction;
		
		StateSuccessorIterator(WorldState state, Domain domain) {
			this.state = state;
			operatorI = domain.getOperators().iterator();
			actionI = null;
			setNextAction();
		}
		
		public boolean hasNext() {
			if (nextAction != null)
				return true;
			else
				return false;
		}
		
		/**
		 * Moves on to the following action before building the result. The successor state is
		 * computed right away by applying the action to this state.
		 */
		public Pair<IntCostAction,SearchStateForIntCostFn> next() {
			Action result = nextAction;
			setNextAction();
			return new Pair<IntCostAction,SearchStateForIntCostFn>
			(new SearchAction(result),
					new SearchState(result.applyIn(state)));
		}
		
		public void remove() {
			throw new AssertionError();
		}
		
		/**
		 * With operators A (actions a1 and a2), B (no applicable actions) and C (action c1), the
		 * constructor picks a1 and keeps actionI. The next call picks a2 and clears actionI. The
		 * call after that skips B and picks c1, and the last call finds no operators left and sets
		 * nextAction to null.
		 */
		private void setNextAction() {
			if (actionI != null) {
				// we're in the middle of a run
				nextAction = actionI.next();
				if (!actionI.hasNext()) actionI = null;
			} else {
				//find the next nonempty run
				while (true) {
					if (actionI != null) {
						//return the first action from this run
						nextAction = actionI.next();
						if (!actionI.hasNext())
							actionI = null;
						break;
					} else if (!operatorI.hasNext()) {
						nextAction = null;
						break;
					} else {
						//set actionI
						actionI = operatorI.next().getApplicableActions(state, allowComplementaryEffects).iterator();
						// A non-empty run goes round the loop once more so that the first branch
						// takes its first action.
						if (actionI.hasNext())
							continue; // let the case above handle it
						//otherwise go on with the next operator
						actionI = null;
					}
				}
			}
		}
	}
	
	// the current planning problem
	protected Problem problem;
	
	protected boolean allowComplementaryEffects = false;
	
	protected BestFirstSearcherForIntCostFn<SearchState> searcher;
	
	public GndFwdSearchPlanner(Problem problem) {
		this.problem = problem;
		// Uses A* on the search graph, with the limit set to the largest long value.
		this.searcher = new AStarSearcherForIntCostFn<SearchState>(new SearchState(problem.getInitialState()), new DefaultHeuristic(problem),
				Long.MAX_VALUE, SearchEngine.GraphType.GRAPH); 
	}
	
	/**
	 * The searcher class needs a constructor taking (SearchStateForIntCostFn, IntCostHeuristic,
	 * long, GraphType), and the heuristic class needs one taking a Problem. Any reflection failure
	 * is passed on to the caller.
	 */
	public GndFwdSearchPlanner(Problem problem, Class<? extends BestFirstSearcherForIntCostFn> seClass, Class<? extends IntCostHeuristic> hClass, SearchEngine.GraphType gType, long limit) 
	throws IllegalArgumentException, SecurityException, InstantiationException,  IllegalAccessException, InvocationTargetException, NoSuchMethodException { 
		this.problem = problem;
		IntCostHeuristic heuristic = hClass.getConstructor(Problem.class).newInstance(problem);
		this.searcher = seClass.getConstructor(SearchStateForIntCostFn.class, IntCostHeuristic.class, long.class, SearchEngine.GraphType.class).newInstance(new SearchState(problem.getInitialState()), heuristic, limit, gType);
		
	}

	protected GndFwdSearchPlanner clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public BestFirstSearcherForIntCostFn getSearcher() {
		return searcher;
	}
	
	/**
	 * Returns null when the search ends without reaching a goal state.
	 */
	public SequentialPlan nextPlan() 
	{ 
		searcher.doSearch();
		
		if (searcher.foundGoalState()) { 
			SequentialPlan result = new SequentialPlan(problem.getDomain());
			// Steps whose action is null, such as the starting state, add nothing to the plan.
			for (Pair<IntCostAction,SearchState> pstep : searcher.getSolutionPath())
				if (pstep.comp1 != null)
					result.append(((SearchAction)pstep.comp1).action);
			return result;
		} else {
			return null;
		}
	}
	
	public static void main(String[] args) {
		
		String[] domains = new String[] { 
				"I:\\work\\pddl\\dwr\\operators.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\movie-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\gripper-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\logistics-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\mystery-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\mprime-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\grid-strips.pddl"
		};
		
		String[] problems = new String[] { 
				"I:\\work\\pddl\\dwr\\trivial0.pddl", 
				"I:\\work\\pddl\\dwr\\trivial1.pddl",
				"I:\\work\\pddl\\dwr\\trivial2.pddl",
				"I:\\work\\pddl\\dwr\\simple1.pddl",
				"I:\\work\\pddl\\dwr\\simple2.pddl",
				"I:\\work\\pddl\\aipscomp98\\round1\\movie\\strips\\prob01.pddl",
				"I:\\work\\pddl\\aipscomp98\\round1\\movie\\strips\\prob30.pddl",
				"I:\\work\\pddl\\aipscomp98\\round1\\gripper\\strips\\prob01.pddl",
				"I:\\work\\pddl\\aipscomp98\\round1\\gripper\\strips\\prob02.pddl",
				"I:\\work\\pddl\\aipscomp98\\round1\\gripper\\strips\\prob03.pddl"
		};
		
		// Given arguments replace the lists: the domain file first, then the problem files.
		if (args.length > 0) {
			// Given arguments mean a single domain file and zero or more problem files.
			domains = new String[] { args[0] };
			problems = Arrays.copyOfRange(args, 1, args.length);
		}
		
		try { 
			Reader in;
			
			for (String domain : domains) { 
				System.out.println("reading domain " + domain);
				in = new FileReader(domain);
				PddlDomainAdaptor pda = new PddlDomainAdaptor();
				// Closing in finally releases the file even when parsing throws. The value read is
				// not kept here.
				try {
					pda.read(in);
				} finally {
					in.close();
				}
			}
			
			for (String problem : problems) { 
				System.out.println("reading problem " + problem);
				in = new FileReader(problem);
				PddlProblemAdaptor ppa = new PddlProblemAdaptor();
				Problem p;
				try {
					p = ppa.read(in);
				} finally {
					in.close();
				}
				
				System.out.println("domain: " + p.getDomain().getName());
				System.out.println("initial state: " + p.getInitialState());
				System.out.println("goal: " + p.getGoal());
				GndFwdSearchPlanner planner = new GndFwdSearchPlanner(p);
				System.out.println("searching for a plan ...");
				SequentialPlan plan = planner.nextPlan();
				System.out.println("done: " + planner.getSearcher().getNrOfGeneratedStates() + " states generated.");
				if (plan == null) 
					System.out.println("no plan found.");
				else {
					System.out.println("plan (" + plan.length() + " actions):");
					PddlPlanAdaptor pa = new PddlPlanAdaptor();
					// The writer is flushed but not closed, because closing it would also close
					// System.out.
					OutputStreamWriter sysout = new OutputStreamWriter(System.out);
					pa.prettyPrint(1, plan, sysout);
					sysout.write('\n');
					sysout.flush();
				}
			}
			
		} catch (Exception e) { 
			// Any exception stops all remaining problems, not just the one that failed.
			e.printStackTrace();
		}
	} 
	
}
