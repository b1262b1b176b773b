package ai.krr;

/**
 * A symbol of a knowledge representation language. Named symbols are the kind in use.
 */
public abstract class Symbol {
}
