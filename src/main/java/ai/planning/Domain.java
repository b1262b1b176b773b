package ai.planning;

import ai.krr.NamedSymbol;

import java.util.List;

/**
 * Simple interface for a planning domain.
 * 
 */
public interface Domain<A> {

    /**
     * Returns the name of this domain.
     * 
     * @return the domain name
     */
    NamedSymbol getName();

    /**
     * Returns a list containing all operators defined in this domain.
     * 
     * @return a list of operators
     */
    List<? extends ActionType<A>> getOperators();

    /**
     * Returns the operator of this domain with the given name.
     * 
     * @param op the operator's name
     * @return a operator matching the name argument
     */
    ActionType<A> getOperator(NamedSymbol op);

}
