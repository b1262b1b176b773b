package ai.krr.fol;

import ai.krr.NamedSymbol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An atomic formula: a predicate applied to terms. Atoms are equal when their predicates and
 * arguments are.
 */
public class Atom {

	protected final NamedSymbol predicate;
	protected final Term[] arguments;
	private final int hashValue;

	/**
	 * The argument array is kept, not copied.
	 */
	public Atom(NamedSymbol predicate, Term[] arguments) {
		this.predicate = predicate;
		this.arguments = arguments;
		this.hashValue = (predicate.hashCode() * 31 + Arrays.hashCode(arguments)) & Integer.MAX_VALUE;
	}

	public NamedSymbol getPredicate() {
		return predicate;
	}

	public Term[] getArguments() {
		return arguments;
	}

	public boolean isGround() {
		for (Term arg : arguments)
			if (arg instanceof Variable)
				return false;
		return true;
	}

	/**
	 * Terms are constants or variables, so every atom is function-free.
	 */
	public boolean isFunctionFree() {
		return true;
	}

	public Set<Variable> getFreeVariables() {
		Set<Variable> result = new HashSet<Variable>();
		for (Term arg : arguments)
			if (arg instanceof Variable)
				result.add((Variable) arg);
		return result;
	}

	/**
	 * Binds the variables of this atom to the arguments of the given atom through the
	 * substitution. Bindings made before a failure stay in the substitution.
	 *
	 * @return true if both atoms are equal under the extended substitution
	 */
	public boolean unify(Atom atom, Substitution s) {
		if (predicate != atom.predicate || arguments.length != atom.arguments.length)
			return false;
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] instanceof Variable) {
				if (!s.unify((Variable) arguments[i], atom.arguments[i]))
					return false;
			} else if (!arguments[i].equals(atom.arguments[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a new atom with the bound variables replaced by their values
	 */
	public Atom clone(Substitution s) {
		Term[] args = new Term[arguments.length];
		for (int i = 0; i < args.length; i++) {
			Term value = (arguments[i] instanceof Variable) ? s.getValue((Variable) arguments[i]) : null;
			args[i] = (value == null) ? arguments[i] : value;
		}
		return new Atom(predicate, args);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Atom))
			return false;
		Atom other = (Atom) obj;
		return predicate == other.predicate && Arrays.equals(arguments, other.arguments);
	}

	public int hashCode() {
		return hashValue;
	}

	public String toString() {
		StringBuilder result = new StringBuilder("(").append(predicate);
		for (Term arg : arguments)
			result.append(' ').append(arg);
		return result.append(')').toString();
	}
}
