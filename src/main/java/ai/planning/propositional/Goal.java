package ai.planning.propositional;

import ai.krr.propositions.Atom;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>Title: Goal</p>
 * <p>Description: The partial goal state for backward planning using
 * STRIPS.</p>
 */
public class Goal implements ai.planning.Goal<Atom> {

	// field variables
	protected final Set<Atom> goals;

	/**
	 * -1 marks a hash not yet computed. Computed values have the sign bit cleared, so they never
	 * collide with the marker.
	 */
	private int hashValue = -1;


	/**
	 * The basic constructor. The given set is used directly.
	 */
	public Goal(Set<Atom> atoms) {
		assert atoms != null;

		// The set is shared, not copied. Changing it after hashCode has been cached leaves the
		// hash stale.
		goals = atoms;

	} // basic constructor


	/**
	 * A convenience constructor, putting the goal together from
	 * the given atoms.
	 */
	public Goal(Atom... atoms) {
		assert atoms != null;

		// A capacity of 2n+1 stays under the default 0.75 load factor, so filling the set never
		// triggers a rehash.
		goals = new HashSet<Atom>(2 * atoms.length + 1);

		for (Atom atom: atoms)
			goals.add(atom);

	} // constructor


	/**
	 * Clones the goal. The set of atoms is copied, the atoms
	 * themselves are shared.
	 */
	public Goal clone() {

		Goal result = new Goal(new HashSet<Atom>(goals));

		// The cached hash stays valid because the copy holds the same atoms.
		result.hashValue = hashValue;

		return result;

	} // clone

	/**
	 * Return the unquantified positive goals.
	 */
	public final Set<Atom> getPositiveGoals() {

		return goals;

	} // positiveGoals

	/**
	 * Return the unquantified negative goals. This always
	 * throws an exception, because propositional planning does not
	 * have negative goals.
	 */
	public Set<Atom> getNegativeGoals()
			throws UnsupportedOperationException {

		throw new UnsupportedOperationException();

	} // negativeGoals


	/**
	 * This goal is relevant for the action if the action achieves at
	 * least one of the goal atoms and deletes none of them.
	 *
	 * @param action the action
	 * @return boolean truth value
	 */
	public boolean isRelevant(ai.planning.Action<Atom> action)
	{
		/*
		 * If any of the negative effects is in this set of goal atoms, then
		 * by using this action would undo the effects of this goal
		 */
		for (Atom ne: action.getActionType().getNegativeEffects())
			if (goals.contains(ne))
				return false;

		/*
		 * If any of the positive effects is in this set of goal atoms, then
		 * by using this action one goal would be satisfied
		 */
		for (Atom pe: action.getActionType().getPositiveEffects())
			if (goals.contains(pe))
				return true;

		// No positive effect is a goal atom. An empty goal is therefore never relevant to any
		// action.
		return false;

	} // isRelevant



	/**
	 * Regress this goal over the given action. It is a
	 * precondition that isRelevant(action)
	 *
	 * @param action the action to regress over
	 * @return Goal the new regressed goal
	 */
	public Goal regress(ai.planning.Action<Atom> action)
	{
		assert isRelevant(action);

		// Regression gives (goal minus positive effects) plus preconditions. For example, goal
		// {a,b} over pre {c}, add {a} gives {b,c}.
		Set<Atom> result = new HashSet<Atom>(goals);

		/*
		 * Create the new positive goals
		 */
		for (Atom pe: action.getActionType().getPositiveEffects())
			result.remove(pe);
		// Preconditions are added after removal, so a precondition that is also a positive effect
		// stays in the goal.
		for (Atom pc: action.getActionType().getPositivePreconditions())
			result.add(pc);

		return new Goal(result);

	} // regress


	/**
	 * It is satisfied, if all positive goals are true in the current state.
	 * Negative subgoals are not possible in strips.
	 */
	public boolean satisfiedIn(ai.planning.WorldState<Atom> state) {

		// An empty goal is satisfied in every state.
		for (Atom goal: goals)
			if (!state.entails(goal))
				return false;

		return true;

	} // satisfiedIn

	/**
	 * Two goals are equal if they have the same atoms.
	 */
	public boolean equals(Object o) {

		if (this == o)
			return true;

		// A non-Goal argument throws ClassCastException.
		Goal other = (Goal)o;

		return goals.equals(other.goals);

	} // equals


	/**
	 * The hash code is the same as that of the wrapped Set, making sure that
	 * it is not negative and only recomputing it if necessary.
	 */
	public int hashCode() {

		if (hashValue >= 0)
			return hashValue;
		else
			return hashValue = goals.hashCode() & Integer.MAX_VALUE;

	} // hashCode


	/**
	 * The string representation of this object is relayed to the set contained.
	 */
	public String toString() {

		return goals.toString();

	} // toString()


} // class Goal
