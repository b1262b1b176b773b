/*
 * Holds an ordered list of STRIPS actions over one domain. applyIn passes a state through the
 * actions in turn, and solves applies the plan to a problem's initial state and tests the goal on
 * the result. append, prepend and concatenate grow the list in place. Equality, hashing and
 * toString depend only on the action list, not on the domain or the name.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;

import inf.compilers.ExpressivenessException;
import inf.compilers.SyntaxAdaptable;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SequentialPlan implements ai.planning.SequentialPlan<Atom>, SyntaxAdaptable {
	
	protected Domain domain;
	protected List<Action> actions;
	
	/* optional fields */
	protected NamedSymbol name = null;
	
	public SequentialPlan(Domain domain) {
		this.domain = domain;
		this.actions = new LinkedList<Action>();
	}
	
	public SequentialPlan(Domain domain, List<Action> acts) {
		this.domain = domain;
		// The given list is used as is, so the caller's later changes to it show in the plan.
		this.actions = acts;
	}
	
	/**
	 * The copy has its own list but shares the domain and the Action objects.
	 */
	public SequentialPlan clone() {
		return new SequentialPlan(this.domain, new LinkedList<Action>(this.actions));
	}
	
	public ai.planning.SequentialPlan<Atom> asSequentialPlan() {
		return this;
	}
	
	public ai.planning.Domain<Atom> getDomain() {
		return this.domain;
	}
	
	/**
	 * Stops and returns null at the first action that is not applicable. With three actions where
	 * the second fails, null is returned and the third is never tried. An empty plan returns the
	 * input state.
	 */
	public ai.planning.WorldState<Atom> applyIn(ai.planning.WorldState<Atom> istate) {
		WorldState cstate = (WorldState)istate;
		assert this.domain.equals(cstate.getDomain());
		
		Action act;
		for (int i = 0; i < this.actions.size(); i++) {
			act = this.actions.get(i);
			if (!act.isApplicableIn(cstate))
				return null;
			cstate = act.applyIn(cstate);
		}
		
		return cstate;
	}
	
	public boolean solves(ai.planning.Problem<Atom> p) {
		assert this.domain.equals(p.getDomain());
		// When the plan is not applicable, the null from applyIn is passed to satisfiedIn.
		return p.getGoal().satisfiedIn(this.applyIn(p.getInitialState()));
	}
	
	public List<ai.planning.Action<Atom>> getActionSequence() {
		// Returns the internal list itself, so changes made through it change the plan.
		return (List<ai.planning.Action<Atom>>)(List)this.actions;
	}
	
	public void concatenate(ai.planning.SequentialPlan<Atom> plan) {
		// The raw-type cast does not check the elements, which this plan's list then holds as
		// Action.
		this.actions.addAll((List<Action>)(List)plan.getActionSequence());
	}
	
	public int length() {
		return this.actions.size();
	}
	
	public void write(java.io.Writer w, inf.compilers.SyntaxAdaptor sa)
			throws ExpressivenessException, IOException {
		sa.write(this, w);
	}
	
	public void prettyPrint(int indent, java.io.Writer w, inf.compilers.SyntaxAdaptor sa)
			throws inf.compilers.ExpressivenessException, IOException {
		sa.prettyPrint(indent, this, w);
	}
	
	public void append(Action act) {
		this.actions.add(act);
	}
	
	public void prepend(Action act) {
		this.actions.add(0, act);
	}
	
	protected String objectString() {
		return super.toString();
	}
	
	/**
	 * Delegates to the typed overload, so only the action lists are compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SequentialPlan)
			return this.equals((SequentialPlan)obj);
		return false;
	}
	
	public boolean equals(SequentialPlan other) {
		return this.actions.equals(other.actions);
	}
	
	public int hashCode() {
		return this.actions.hashCode();
	}
	
	public String toString() {
		return this.actions.toString();
	}
	
	public static SequentialPlan read(java.io.Reader r,
			inf.compilers.SyntaxAdaptor<SequentialPlan> sa) throws ExpressivenessException, ParseException, IOException {
		return sa.read(r);
	}
}
