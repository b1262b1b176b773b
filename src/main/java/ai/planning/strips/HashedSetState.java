/*
 * A world state whose ground atoms sit in two maps of per-predicate sets, one for the domain's
 * fluent relations and one for its static relations. Only fluent atoms can be added or retracted.
 * clone deep-copies the fluent map but shares the static map. nrAtoms counts distinct atoms of
 * both kinds, while equality and toString look at fluents only. Each change resets the inherited
 * cached hash to -1.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashedSetState extends WorldState {

    protected Map<NamedSymbol, Set<Atom>> fluents;

    protected Map<NamedSymbol, Set<Atom>> statics;

    /**
     * Increased only when a set reports a new atom, so duplicates in the input are counted once.
     */
    private int nrAtoms = 0;

    /************************************** Constructors **************************************/

    public HashedSetState(Set<Atom> atoms, Domain domain) {
        super(domain);
        assert domain != null && atoms != null;
        this.fluents = new HashMap<NamedSymbol, Set<Atom>>();
        this.statics = new HashMap<NamedSymbol, Set<Atom>>();
        for (Atom atom: atoms) {
            // The map is chosen by whether the predicate is a fluent relation of the domain.
            if (add(atom, (domain.fluentRelations.contains(atom.getPredicate())) ? this.fluents : this.statics))
                this.nrAtoms++;
        }
        // Marks the hash field inherited from WorldState as not yet computed.
        this.hashValue = -1;
    }

    private HashedSetState(Domain domain) {
        super(domain);
    }

    /************************************** WorldState Interface **************************************/

    public WorldState clone() {
        HashedSetState result = new HashedSetState(this.domain);
        // A capacity of count*3/2+1 keeps the copy under the default load factor, e.g. 4
        // predicates give 7.
        result.fluents = new HashMap<NamedSymbol, Set<Atom>>(this.fluents.size() * 3 / 2 + 1);
        for (NamedSymbol predicate: this.fluents.keySet()) {
            Set<Atom> pAtoms = this.fluents.get(predicate);
            Set<Atom> copyAtoms = new HashSet<Atom>(pAtoms.size() * 3 / 2 + 1);
            copyAtoms.addAll(pAtoms);
            result.fluents.put(predicate, copyAtoms);
        }
        // Shared, not copied: no method here changes statics after construction.
        result.statics = this.statics;
        result.nrAtoms = this.nrAtoms;
        result.hashValue = this.hashValue;
        return result;
    }

    public int size() {
        return this.nrAtoms;
    }

    public int size(NamedSymbol relation) {
        Set<Atom> pAtoms = this.getAtoms(relation);
        // A relation with no atoms has no set and counts as 0.
        return pAtoms == null ? 0 : pAtoms.size();
    }

    public void add(Atom atom) {
        // Only fluent atoms may be added; static atoms are fixed when the state is built.
        assert this.domain.fluentRelations.contains(atom.getPredicate());
        if (add(atom, this.fluents)) this.nrAtoms++;
        this.hashValue = -1;
    }

    public void retract(Atom atom) {
        assert atom.isFunctionFree() && atom.isGround();
        assert this.domain.fluentRelations.contains(atom.getPredicate());
        Set<Atom> pAtoms = this.fluents.get(atom.getPredicate());
        if (pAtoms == null) return;
        // The count drops only if the atom was present.
        if (pAtoms.remove(atom)) this.nrAtoms--;
        // An emptied set is dropped, so equal atoms give equal maps.
        if (pAtoms.isEmpty()) this.fluents.remove(atom.getPredicate());
        this.hashValue = -1;
    }

    public boolean entails(Atom atom) {
        assert atom.isFunctionFree() && atom.isGround();
        Set<Atom> pAtoms = this.getAtoms(atom.getPredicate());
        // Closed world: an atom is entailed only if it is stored.
        if (pAtoms != null && pAtoms.contains(atom)) return true;
        return false;
    }

    public boolean falsifies(Atom atom) {
        assert atom.isFunctionFree() && atom.isGround();
        Set<Atom> pAtoms = this.getAtoms(atom.getPredicate());
        // Exact negation of entails: any atom that is not stored is false.
        if (pAtoms != null && pAtoms.contains(atom)) return false;
        return true;
    }

    public Iterator<Atom> iterator() {
        // Covers fluent and static atoms, the ones size() counts.
        List<Set<Atom>> all = new ArrayList<Set<Atom>>(this.fluents.values());
        all.addAll(this.statics.values());
        return new MetaIterator<Atom>(all);
    }

    public Iterator<Atom> iterator(NamedSymbol relation) {
        Set<Atom> atoms = this.getAtoms(relation);
        // An unknown relation yields an empty iterator instead of null.
        return atoms == null ? new NoElementIterator<Atom>() : atoms.iterator();
    }

    /************************************** specialized methods **************************************/

    public Set<Atom> getAtoms(NamedSymbol predicate) {
        // Returns the live set or null; the map is chosen by the fluent test, so a predicate is
        // looked up only among atoms of its own kind.
        return this.domain.fluentRelations.contains(predicate) ? this.fluents.get(predicate) : this.statics.get(predicate);
    }

    /************************************** equals, hashCode and toString **************************************/

    public boolean equals(WorldState state) {
        // Another HashedSetState is compared by its fluents; any other WorldState is left to the
        // superclass.
        if (state instanceof HashedSetState) return equals((HashedSetState) state);
        return super.equals(state);
    }

    public boolean equals(HashedSetState state) {
        if (this == state) return true;
        // Static atoms are not compared, so two states that differ only in static atoms are equal.
        return fluents.equals(state.fluents);
    }

    public String toString() {
        return this.fluents.toString();
    }

    /************************************** private helper methods **************************************/

    private static boolean add(Atom atom, Map<NamedSymbol, Set<Atom>> holding) {
        // Creates a predicate's set on first use and returns whether the atom was new.
        assert atom.isFunctionFree() && atom.isGround();
        Set<Atom> pAtoms = holding.get(atom.getPredicate());
        if (pAtoms == null) {
            pAtoms = new HashSet<Atom>();
            holding.put(atom.getPredicate(), pAtoms);
        }
        return pAtoms.add(atom);
    }

}
