/*
 * Declares a goal as positive and negative atom sets, checked against actions and world states.
 */
package ai.planning;

import java.util.Set;

public interface Goal<A> {
    Set<A> getPositiveGoals();

    Set<A> getNegativeGoals();

    boolean isRelevant(Action<A> act);

    Goal<A> regress(Action<A> act);

    boolean satisfiedIn(WorldState<A> state);
}
