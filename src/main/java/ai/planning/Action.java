package ai.planning;

/**
 * Interface Action for propositional planning
 * 
 */
public interface Action<A> {
    /**
     * @return the action type of this action instance
     */
    ActionType<A> getActionType();

    /**
     * Test for action applicability in given world state.
     * 
     * @param state a world state
     * 
     * @return true if this action is applicable in the given world state, false
     *         otherwise
     */
    boolean isApplicableIn(WorldState<A> state);

    /**
     * Method to apply an action in a world state.
     * 
     * @param state the world state
     * 
     * @return a world state representing the result of the action application
     */
    WorldState<A> applyIn(WorldState<A> state);
}
