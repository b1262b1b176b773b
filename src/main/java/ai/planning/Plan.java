package ai.planning;

/**
 * A general interface for plans.
 * 
 * A plan is simply an execution function (and a pointer to the domain it is
 * defined for) that maps a world state to a different world state.
 * 
 */
public interface Plan<A> {
    /**
     * Method to turn a general plan into a sequential plan
     * 
     * @return a sequential plan equivalent to this plan
     */
    SequentialPlan<A> asSequentialPlan();

    /**
     * Method to query which domain a plan is defined for.
     * 
     * @return the domain this plan is defined for.
     */
    Domain<A> getDomain();

    /**
     * Method to apply this plan in some world state.
     * 
     * @param state a world state
     * 
     * @return the results of executing this plan in state
     */
    WorldState<A> applyIn(WorldState<A> state);

    /**
     * Method to test whether or not this plan solves a problem.
     * 
     * @param problem the problem to solve
     * 
     * @return true if this plan solves the problem, false otherwise.
     */
    boolean solves(Problem<A> problem);
}
