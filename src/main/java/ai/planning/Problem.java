package ai.planning;

/**
 * Interface Problem for propositional planning. A planning problem
 * <P, O, s, g> is a tuple where P is a finite set of propositions, O is a finite
 * set of operators over P (the planning domain), s is an initial state and g
 * partially describes a set of goal states.
 * 
 */
public interface Problem<A> {
    /* Return the domain for this problem. */
    Domain<A> getDomain();

    /* Return the initial state for this problem. */
    WorldState<A> getInitialState();

    /* Return the goal for this problem. */
    Goal<A> getGoal();
}
