package ai.planning.propositional;

import ai.krr.NamedSymbol;
import ai.krr.fol.Variable;
import ai.krr.propositions.Atom;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>Title: ActionType</p>
 * <p>Description: A <i>propositional</i> operator on propositions.
 * They describe actions according to the propositional planning paradigms
 * (see {@link ai.planning}).
 */
	public class ActionType implements ai.planning.ActionType<Atom> {

	// field variables
	protected final NamedSymbol name;

	protected final Atom[] preconds;

	protected final Atom[] negEffects;

	protected final Atom[] posEffects;

	private final int hashValue;

	/**
	 * The basic constructor of this class. A set of
	 * positive preconditions is given as well as sets of
	 * positive effects and negative effects. Note that adding
	 * negative preconditions is not possible.<br>This class takes
	 * care of converting the sets into arrays for efficiency.
	 *
	 * @param name NamedSymbol the name of this planning operator
	 * @param pre Atoms the positive preconditions of the operator
	 * @param negE Atoms the negative effects of the operator
	 * @param posE Atoms the positive effects of the operator
	 */
	public ActionType(NamedSymbol name, Set<Atom> pre, Set<Atom> negE, Set<Atom> posE) {

		this.name = name;

		// The arrays come from sets, so no array holds the same atom twice. Their order follows
		// the set's iteration order.
		preconds = pre.toArray(new Atom[pre.size()]);
		negEffects = negE.toArray(new Atom[negE.size()]);
		posEffects = posE.toArray(new Atom[posE.size()]);

		// The check runs only when assertions are enabled. It costs the product of the two list
		// lengths.
		assert disjoint(negEffects, posEffects); // can be commented out for speed up

		// Arrays.hashCode of an empty array is 1, so an operator with no negative effects still
		// mixes in the positive-effects hash. Both hashing and equals depend on element order, so
		// the same atoms in a different order give an unequal operator.
		hashValue = Arrays.hashCode(preconds) + (Arrays.hashCode(negEffects) * Arrays.hashCode(posEffects));

	} // constructor

	/**
	 * This is a more efficient basic constructor. The arrays are given
	 * directly.
	 */
	protected ActionType(NamedSymbol name, Atom[] pre, Atom[] negE, Atom[] posE) {

		this.name = name;

		// The arrays are kept without copying and the hash is precomputed from them, so the caller
		// must not change them afterwards.
		preconds = pre;
		negEffects = negE;
		posEffects = posE;

		assert disjoint(negEffects, posEffects); // can be commented out for speed up

		hashValue = Arrays.hashCode(preconds) + (Arrays.hashCode(negEffects) * Arrays.hashCode(posEffects));

	} // constructor

	/**
	 * This class cannot be cloned.
	 */

	protected ActionType clone() throws CloneNotSupportedException {

		throw new CloneNotSupportedException();
	}

	/**
	 * Returns the name of this operator.
	 */
	public final NamedSymbol getName() {

		return name;

	} // getName

	/**
	 * The parameters of the operator. This method always throws
	 * an UnsupportedOperationException, as the
	 * description language does not have parameters.
	 */
	public Variable[] getParameters()
	throws UnsupportedOperationException {

		throw new UnsupportedOperationException();

	} // parameters

	/**
	 * The negative preconditions of the operator. This method always throws
	 * an UnsupportedOperationException, as the
	 * description language does not have negative preconditions.
	 */
	public Atom[] getNegativePreconditions()
	throws UnsupportedOperationException {

		throw new UnsupportedOperationException();

	} // negativePreconditions

	/**
	 * The positive preconditions of this operator. This may be the
	 * empty list.
	 */
	public final Atom[] getPositivePreconditions() {

		// Returns the internal array. Writing into it changes the operator and leaves hashValue
		// stale.
		return preconds;

	} // positivePreconditions

	/**
	 * The negative effects of this operator, which describe
	 * what doesn't hold in the world after performing this operator.
	 */
	public final Atom[] getNegativeEffects() {

		return negEffects;

	} // negativeEffects

	/**
	 * The positive effects of this operator, which describe
	 * what holds in the world after performing this operator.
	 */
	public final Atom[] getPositiveEffects() {

		return posEffects;

	} // positiveEffects

	/**
	 * Two operators are equal if their preconditions and
	 * effects are.
	 */
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		// The name is not compared, so differently named operators with equal atoms are equal. A
		// non-ActionType argument throws ClassCastException.
		ActionType other = (ActionType)obj;

		if (Arrays.equals(preconds, other.preconds)
			 &&	Arrays.equals(negEffects, other.negEffects)
			 && Arrays.equals(posEffects, other.posEffects))
			return true;
		else
			return false;

	} // equals()

	/**
	 * Operator objects are immutable. The hash value is precomputed.
	 */
	public final int hashCode() {

		return hashValue;

	} // hashCode()

	/**
	 * A pretty-print of this operator. Not easily parseable.
	 */
	public String toString() {

		return new StringBuilder("<").append(name).append(": ")
				.append(Arrays.toString(preconds))
				.append(" - ").append(Arrays.toString(negEffects))
				.append(" + ").append(Arrays.toString(posEffects))
				.append(">").toString();

	} // toString()


	/**
	 * Two operators are dependent, if the negative effects of either
	 * is in the preconditions or the positive effects of the other.
	 */
	public static boolean dependent(ActionType op1, ActionType op2) {

		// Both directions are checked, so the result does not depend on argument order.
		for (Atom ne1: op1.negEffects) {

			for (Atom pe2: op2.posEffects)
				if (pe2.equals(ne1))
					return true;

			for (Atom pc2: op2.preconds)
				if (pc2.equals(ne1))
					return true;

		}

		for (Atom ne2: op2.negEffects) {

			for (Atom pe1: op1.posEffects)
				if (pe1.equals(ne2))
					return true;

			for (Atom pc1: op1.preconds)
				if (pc1.equals(ne2))
					return true;

		}

		return false;

	} // dependent

	/**
	 * Tests the intersection of two lists of atoms for
	 * emptiness.
	 */
	private static boolean disjoint(Atom[] aList1, Atom[] aList2) {

		// Returns true whenever either list is empty.
		for (Atom a1: aList1)
			for (Atom a2: aList2)
				if (a1.equals(a2))
					return false;

		return true;

	} // disjoint

}
