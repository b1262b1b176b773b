package ai.planning.propositional;

import ai.krr.propositions.Atom;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**Instances of this class represent states in world models, for standard planning systems.
 * 
 * @see ai.planning.WorldState
 */
public class WorldState implements ai.planning.WorldState<Atom> {
	protected Set<Atom> holding;
	/**
	 * Cached hash code, where -1 means not yet computed. hashCode masks the sign bit, so a
	 * computed value is never -1 and cannot be mistaken for the marker.
	 */
	private int hashValue = -1;

	/**Constructs an initially empty world state.
	 */
	public WorldState() {
		holding = new HashSet<Atom>();
	}
	
	/**Constructs a world state comprising the specified set of atoms.
	 * Note that the set should only contain <i>positive</i> atoms, i.e. atoms that are true in this state.
	 * 
	 * @param atoms The set of proposition atoms to include in this initial state.
	 */
	public WorldState(Set<Atom> atoms) {
		assert atoms != null;
		// The set is kept, not copied. Changing it afterwards bypasses the cache reset in add and
		// retract, so modify the state only through its methods.
		holding = atoms;
	}

	/**Constructs a world state comprising the specified series of atoms.
	 * Note that the set should only contain <i>positive</i> atoms, i.e. atoms that are true in this state.
	 * 
	 * @param atoms The proposition atoms to include in this initial state.
	 */
	public WorldState(Atom... atoms) {
		// A capacity of about twice the atom count keeps the set under the default 0.75 load
		// factor, so filling it does not resize; 10 atoms ask for 21. Duplicates collapse into one
		// element.
		holding = new HashSet<Atom>(atoms.length*2+1);
		for (int i = atoms.length-1; i>=0; i--) {
			holding.add(atoms[i]);
		}
	}
	
	/**Clones this world state.
	 * 
	 * @return A clone of this world state.
	 */
	@Override
	public WorldState clone() {
		WorldState result = new WorldState(new HashSet<Atom>(holding));
		// Copying the cached hash is valid because the copy holds an equal set of atoms.
		result.hashValue = hashValue;
		return result;
	}
	
	/**Returns the number of atoms holding in this world state.
	 * 
	 * @return The number of atoms holding in this world state.
	 */
	public int size() {
		return holding.size();
	}
	
	/**Adds an atom to this world state.
	 * 
	 * @param atom The new atom that was added.
	 */
	public void add(Atom atom) {
		assert atom != null;
		if (holding.add(atom))
			hashValue = -1;
	}

	/**Adds a set of atoms to this world state.
	 * 
	 * @param atoms The atoms that were added.
	 */
	public void addAll(Atom[] atoms) {
		assert atoms != null;
		for (Atom atom : atoms) {
			assert atom != null;
			holding.add(atom);
		}
		// Reset unconditionally, even if no atom was new.
		hashValue = -1;
	}
	
	/**Removes an atom from this world state.
	 * 
	 * @param atom The atom that was retracted.
	 */
	public void retract(Atom atom) {
		assert atom != null;
		if (holding.remove(atom))
			hashValue = -1;
	}

	/**Removes a set of atoms from this world state.
	 * 
	 * @param atoms The atoms that were retracted.
	 */
	public void retractAll(Atom[] atoms) {
		assert atoms != null;
		for (Atom atom : atoms) {
			assert atom != null;
			holding.remove(atom);
		}
		hashValue = -1;
	}
	
	/**Logically verifies whether an atom is <i>true</i> in this world state.
	 * 
	 * @param atom The atom to check.
	 * @return <tt>true</tt> iff the atom holds in this world state.
	 */
	public boolean entails(Atom atom) {
		return holding.contains(atom);
	}

	/**Logically verifies whether a set of atoms are <i>true</i> in this world state.
	 * Precondition: <tt>atoms</tt> does <b>not</b> contain negations.
	 * 
	 * @param atoms The atoms to check.
	 * @return <tt>true</tt> iff <b>all</b> atoms hold in this world state.
	 */
	public boolean entailsAll(Atom[] atoms) {
		for (Atom atom : atoms) {
			if (!holding.contains(atom))
				return false;
		}
		return true;
	}

	/**Logically verifies whether an atom is <i>false</i> in this world state.
	 * 
	 * @param atom The atom to check.
	 * @return <tt>true</tt> iff the atom does <b>not</b> holds in this world state.
	 */
	public boolean falsifies(Atom atom) {
		// Closed-world reading: any atom not in the set counts as false.
		return !holding.contains(atom);
	}
	
	/**Returns an iterator to iterate through the atoms that hold in this world state.
	 * 
	 * @return An iterator to iterate through the atoms that hold in this world state.
	 */
	public Iterator<Atom> iterator() {
		return holding.iterator();
	}

	/**Compares this world state with another object for equality.
	 * 
	 * @param obj The object to compare with.
	 * @return <tt>true</tt> iff <tt>obj</tt> is a <tt>WorldState</tt> instance and it contains the same set of atoms as this world state.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WorldState))
			return false;
		return holding.equals(((WorldState)obj).holding);
	}

	/**Returns the hash-code for this world state.
	 * The hash-code is the hash-code of the set of all holding atoms in this world state.
	 * 
	 * @return The hash-code of this world state.
	 */
	@Override
	public int hashCode() {
		// E.g. a set hash of -5 masks to 2147483643.
		if (hashValue >= 0)
			return hashValue;
		else
			return hashValue = holding.hashCode() & 0x7FFFFFFF;
	}
	
	/**Returns a string representation of this world state.
	 * The string representation is simply a list of all holding atoms in this
	 * world state.
	 * 
	 * @return A string representation of this world state.
	 */
	@Override
	public String toString() {
		return holding.toString();
	}
}
