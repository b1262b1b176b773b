package ai.planning;

/**
 * Simple interface for representing world states
 * 
 */
public interface WorldState<A> extends Iterable<A> {
    /**
     * @return the number of atoms that are true in this world state
     */
    int size();

    /**
     * Add an atom to this world state.
     * 
     * @param atom the atom to add
     */
    void add(A atom);

    /**
     * Atoms in the array are added to this world state.
     * 
     * @param atoms the array of atoms to add
     */
    void addAll(A[] atoms);

    /**
     * The atom atom is retracted from this world state
     * 
     * @param atom the atom to retract
     */
    void retract(A atom);

    /**
     * All atoms that occur in the array atoms are retracted
     * 
     * @param atoms the array of atoms to retract
     */
    void retractAll(A[] atoms);

    /**
     * Test if atom is true in this world state.
     * 
     * @param atom the atom to query
     * @return true it this world state entails atom, false otherwise
     * 
     */
    boolean entails(A atom);

    /**
     * Test if all atoms in atoms are true in this world state, i.e. each of
     * the atoms in atoms is entailed by this world state.
     * 
     * @param atoms as array of atoms to test
     * 
     * @return true if this world state entails all atoms in atoms
     */
    boolean entailsAll(A[] atoms);

    /**
     * Entailment test for the logical negation of an atom.
     * 
     * @param atom an atom to test
     * 
     * @return true iff atom is not true in this world state
     */
    boolean falsifies(A atom);
}
