/*
 * Abstract substitution that binds variables only to constants: both unify overloads that would
 * bind a variable to a term or to another variable always return false.
 */
package ai.planning.strips;

import ai.krr.fol.Constant;
import ai.krr.fol.Substitution;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;

import java.util.Set;

public abstract class Grounding implements Substitution {

    public abstract int size();

    public abstract Set<Variable> getVars();

    public abstract Constant getValue(Variable var);

    public boolean unify(Term term, Variable var) {
        return false;
    }

    public boolean unify(Variable var1, Variable var2) {
        return false;
    }

    public abstract boolean equals(Grounding grnd);
            
}
