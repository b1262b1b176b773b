package ai.krr.fol;

/**
 * A set of bindings of variables to terms.
 */
public interface Substitution {

	/**
	 * Binds var to term, or tests an existing binding of var against term.
	 *
	 * @return false if var is bound to something else
	 */
	boolean unify(Variable var, Term term);

	boolean unify(Term term, Variable var);

	boolean unify(Variable var1, Variable var2);

	boolean contains(Variable var);

	/**
	 * @return the term var is bound to, or null if it is unbound
	 */
	Term getValue(Variable var);
}
