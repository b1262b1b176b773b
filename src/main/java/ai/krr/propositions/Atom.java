package ai.krr.propositions;

import ai.krr.NamedSymbol;

/**
 * A propositional atom, named by a symbol. Atoms with the same symbol are equal.
 */
public class Atom {

	private final NamedSymbol symbol;

	public Atom(NamedSymbol symbol) {
		this.symbol = symbol;
	}

	public NamedSymbol getSymbol() {
		return symbol;
	}

	public boolean equals(Object obj) {
		return obj instanceof Atom && ((Atom) obj).symbol == symbol;
	}

	public int hashCode() {
		return symbol.hashCode();
	}

	public String toString() {
		return symbol.toString();
	}
}
