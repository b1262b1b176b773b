package ai.planning;

import java.util.List;

/**
 * A sequential plan is an action sequence that defines how a plan is executed
 * if no exogenous actions occur.
 * 
 */
public interface SequentialPlan<A> extends Plan<A> {
    /**
     * Return the action sequence that this plan consists of.
     * 
     * @return this plan's action sequence
     */
    List<Action<A>> getActionSequence();

    /**
     * Add another sequential plan to the end of this plan.
     * 
     * @param plan a sequential plan
     */
    void concatenate(SequentialPlan<A> plan);

    /**
     * Return the length of this plan, i.e. the number of actions in the action
     * sequence.
     * 
     * @return the length of this action sequence.
     */
    int length();
}
