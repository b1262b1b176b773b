package ai.krr.fol;

import ai.krr.Symbol;

/**
 * A constant term, naming an object by a symbol.
 */
public class Constant extends Term {

	private final Symbol symbol;

	public Constant(Symbol symbol) {
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Symbols are interned, so constants are equal when they hold the same symbol object.
	 */
	public boolean equals(Object obj) {
		return obj instanceof Constant && ((Constant) obj).symbol == symbol;
	}

	public int hashCode() {
		return symbol.hashCode();
	}

	public String toString() {
		return symbol.toString();
	}
}
