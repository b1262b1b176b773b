/*
 * Declares a planner whose one search method returns a plan over atoms of type A.
 */
package ai.planning;

public interface Planner<A> {
    Plan<A> doPlanSearch();
}
