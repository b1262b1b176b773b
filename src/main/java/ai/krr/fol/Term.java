package ai.krr.fol;

/**
 * A term of first-order logic. Terms here are constants and variables; there are no function
 * terms.
 */
public abstract class Term {
}
