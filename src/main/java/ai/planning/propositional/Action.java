package ai.planning.propositional;

import ai.krr.NamedSymbol;
import ai.krr.propositions.Atom;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Title: Action</p>
 * <p>Description: A fully grounded operator of the known
 * STRIPS-style planning formalisms.
 */
public class Action implements ai.planning.Action<Atom> {

    // field variables
    /**
     * The label of this action. Is necessary to create distinct
     * actions, even though they have the same type.
     */
    protected NamedSymbol label = null;

    /**
     * The type of this action.
     */
    protected final ActionType type;

    /**
     * Basic constructor.
     *
     * @param type ActionType The type of this action.
     */
    public Action(ActionType type) {

        this.type = type;

    } // constructor

    /**
     * This class cannot be cloned.
     */
    protected Action clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    /**
     * Returns the type of this action.
     */
    public final ActionType getActionType() {

        return type;

    } // getActionType

    /**
     * @param s WorldState Queries whether the action is applicable
     *          in the given state.
     */
    public boolean isApplicableIn(ai.planning.WorldState<Atom> s){

        return s.entailsAll(type.preconds);

    } // isApplicableIn

    /**
     * @param s WorldState Returns the world state that will hold after
     *          this action is applied to the given state. The given state
     *          is unchanged.
     *          It is a precondition that isApplicableIn(s).
     */
    public WorldState applyIn(ai.planning.WorldState<Atom> s) {
        assert isApplicableIn(s);

        // Copies the atoms of the given state, so the state passed in stays unchanged. The cast
        // means only this package's WorldState is accepted.
        Set<Atom> result = new HashSet<Atom>(((WorldState) s).holding);
        // Deletes are applied before adds, so an atom in both lists would end up holding. The
        // ActionType constructor asserts the two lists are disjoint.
        for (Atom ne : type.negEffects)
            result.remove(ne);
        for (Atom pe : type.posEffects)
            result.add(pe);

        return new WorldState(result);

    } // applyIn

    /**
     * Set the label of this action to a new value.
     */
    public void setLabel(NamedSymbol label) {

        // A label may be set only once. hashCode and equals depend on the label, so changing it
        // while the action sits in a hash set would lose the action there.
        assert this.label == null;

        this.label = label;

    }

    /**
     * Return the label of this action.
     */
    public NamedSymbol getLabel() {

        return this.label;

    }

 	/*
	 * Two actions are equal if they have equal labels, or else
	 * are identical objects.
	 * Actions with the same label are expected to have the same type.
	 */
    public boolean equals(Object obj) {
        if (label == null) {
            if (this == obj)
                return true;
            else
                return false;
        } else {
            // Casting a non-Action argument throws ClassCastException. Actions that share a label
            // are asserted to share a type.
            assert (label != ((Action) obj).label || type == ((Action) obj).type);
            // Labels are compared by reference, not by equals.
            if (label == ((Action) obj).label)
                return true;
            else
                return false;
        }
    }

    /**
     * The hash code is the hashCode of the label, if there is one.
     */
    public int hashCode() {

        if (label != null)
            return label.hashCode();
        else
            return super.hashCode();

    }

    public String toString() {
        if (label != null)
            return new StringBuilder("<").append(label.toString()).append(' ').append(type.getName()).append('>').toString();

        // Drops the 32 characters of "ai.planning.propositional.Action" and keeps "@" plus the hex
        // hash, giving for example "<move@1b6d3586>".
        String addr = super.toString().substring(32);
        return new StringBuilder("<").append(type.getName()).append(addr).append('>').toString();
    }
}
