package ai.planning.graphplan;

import ai.planning.propositional.Problem;

/**
 * Reducer for propositional problem statements.
 * 
 */
public class ProblemStatementReducer {
    /*
     * The non-reduced input problem statement.
     */
    protected Problem fullProblem;

    /*
     * The reduced output problem statement.
     */
    protected Problem reducedProblem;

    /**
     * Constructor for ProblemStatementReducer
     */
    public ProblemStatementReducer(Problem problem) {
    }

}
