/*
 * Represents a grounded STRIPS action: an action type plus a grounding that binds each of the
 * type's parameters to a constant. The precondition and effect getters instantiate the type's atom
 * templates through that grounding. isApplicableIn and applyIn use those instantiated atoms to
 * test and transform a world state. The generic-interface overloads cast to the STRIPS world state
 * and delegate.
 */
package ai.planning.strips;

import ai.krr.fol.Atom;
import ai.krr.fol.Constant;

import java.util.List;

public class Action implements ai.planning.Action<Atom>
{

    protected ActionType actionType;
    
    protected Grounding params;
    
    /**
     * Binds parameters to constants by position, so params must list one constant per type
     * parameter, in the same order. Unless allowComplements is true, an assertion requires the
     * grounded negative and positive effects to be disjoint.
     */
    public Action(ActionType type, List<Constant> params, boolean allowComplements)
    {
        assert type.params.length == params.size();
        actionType = type;
        this.params = new ActionType.ArrayGrounding(type.params.length);
        int pi = 0;
        for (Constant ct : params)
            this.params.unify(type.params[pi++], ct);
        assert allowComplements || ActionType.disjoint(type.negativeEffects, type.positiveEffects, this.params);
    } // #Constructor()
    
    /**
     * Stores the given grounding itself, so later changes to g show through this action.
     */
    public Action(ActionType type, Grounding g, boolean allowComplements)
    {
        assert type.params.length == g.size();
        actionType = type;
        this.params = g;
    	assert allowComplements || ActionType.disjoint(type.negativeEffects, type.positiveEffects, params);
    } // #Constructor()
    
    
    public Action clone()
    {
        // The clone shares this action's grounding and skips the disjointness check.
        return new Action(actionType, params, true);
    } // #clone()
    
    public boolean isApplicableIn(ai.planning.WorldState<Atom> state)
    {
    	return isApplicableIn((WorldState)state);
    } // #isApplicableIn()
    
    public ai.planning.WorldState<Atom> applyIn(ai.planning.WorldState<Atom> state)
    {
    	return applyIn((WorldState)state);
    } // #applyIn()    
    
    public ActionType getActionType()
    {
    	return actionType;
    } // #getActionType()
    
    public Atom[] getNegativePreconditions()
    {
        // Each call builds a new array of atoms instantiated from the type's templates under the
        // grounding; the other three getters work the same way.
        Atom[] result = new Atom[actionType.negativePreconds.length];
        for (int i=result.length-1; i>=0; i--)
            result[i] = actionType.negativePreconds[i].clone(params);
        return result;
    } // #getNegativePreconditions()

    public Atom[] getPositivePreconditions()
    {
        Atom[] result = new Atom[actionType.positivePreconds.length];
        for (int i=result.length-1; i>=0; i--)
            result[i] = actionType.positivePreconds[i].clone(params);
        return result;
    } // #getPositivePreconditions()
    
    public Atom[] getNegativeEffects()
    {
        Atom[] result = new Atom[actionType.negativeEffects.length];
        for (int i=result.length-1; i>=0; i--)
            result[i] = actionType.negativeEffects[i].clone(params);
        return result;
    } // #getNegativeEffects()

    public Atom[] getPositiveEffects()
    {
        Atom[] result = new Atom[actionType.positiveEffects.length];
        for (int i=result.length-1; i>=0; i--)
            result[i] = actionType.positiveEffects[i].clone(params);
        return result;
    } // #getPositiveEffects()

    
    public boolean isApplicableIn(WorldState state)
    {
        // The action is applicable when no positive precondition is falsified and no negative
        // precondition is entailed.
        for (Atom atom : getPositivePreconditions())
            if (state.falsifies(atom))
                return false;
        
        for (Atom atom : getNegativePreconditions())
            if (state.entails(atom))
                return false;
        
        return true;    
    } // #isApplicableIn()
    
    public WorldState applyIn(WorldState state)
    {
        assert isApplicableIn(state);
        
        // Works on a copy, so the given state is left unchanged.
        WorldState result = state.clone();
        
        // Deletions run before additions, so an atom that is both a negative and a positive effect
        // ends up true: with effects -p and +p, p holds afterwards.
        for (Atom atom : getNegativeEffects())
            result.retract(atom);
        
        for (Atom atom : getPositiveEffects())
            result.add(atom);
        
        return result;
    } // #applyIn()
    
    protected String addrString()
    {
    	return super.toString().substring(25);
    } // #addrString()
    
    public boolean equals(Object obj)
    {
    	if (obj instanceof Action)
    		return equals((Action)obj);
    	else
    		return false;
    } // #equals()
    
    public boolean equals(Action other)
    {
        // Action types are compared by identity, groundings by equals.
        if (actionType == other.actionType && params.equals(other.params))
            return true;
        else
            return false;
    } // #equals()

    public int hashCode()
    {
        return actionType.hashCode() + params.hashCode();
    } // #hashCode()

    public String toString()
    {
        // Prints the type name, then the grounded value of each parameter in declaration order,
        // separated by spaces inside parentheses.
        String result = actionType.name.toString() + addrString() + "( ";
        
        for (int i=0; i<actionType.params.length; i++)
            result += params.getValue(actionType.params[i]).toString()+' ';
        
        return result+')';
    } // #toString()
    
} // #class(Action)
