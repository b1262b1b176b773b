package ai.planning;

import ai.krr.NamedSymbol;
import ai.krr.fol.Variable;

/**
 * Interface ActionType for propositional planning.
 * 
 */
public interface ActionType<A> {
    /**
     * @return the name of this operator.
     */
    NamedSymbol getName();

    /**
     * @return the parameters of this operator.
     */
    Variable[] getParameters();

    /**
     * @return the negative preconditions of this operator.
     */
    A[] getNegativePreconditions();

    /**
     * @return the positive preconditions of this operator.
     */
    A[] getPositivePreconditions();

    /**
     * @return the negative effects of this operator.
     */
    A[] getNegativeEffects();

    /**
     * @return the positive effects of this operator.
     */
    A[] getPositiveEffects();
}
