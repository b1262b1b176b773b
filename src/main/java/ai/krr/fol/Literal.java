/*
 * Pairs an atom with a sign; isPositive tells whether it stands negated, and the predicate and
 * arguments are read straight from the atom.
 */
package ai.krr.fol;

import ai.krr.NamedSymbol;

/**
 * An atom or its negation.
 */
public class Literal {

	private final Atom atom;
	private final boolean positive;

	public Literal(Atom atom, boolean positive) {
		this.atom = atom;
		this.positive = positive;
	}

	public boolean isPositive() {
		return positive;
	}

	public NamedSymbol getPredicate() {
		return atom.getPredicate();
	}

	public Term[] getArguments() {
		return atom.getArguments();
	}
}
