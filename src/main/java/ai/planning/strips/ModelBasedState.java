/*
 * Holds a planning world state as one model of ground, function-free atoms per relation. Fluent
 * relations, which add and retract may change, live in an open-addressed array.
 * computeBestHashSize picks the array's size, the constructor fills its slots by linear probing,
 * and getFluentModel finds a slot by the same probing. All other relations sit in a map of static
 * models, which clones share by reference. A clone copies only the fluent array and clones each
 * fluent model, whose copy-on-write set keeps the copy cheap until either side changes. Each add
 * or retract that really changes a model updates nrAtoms and resets hashValue to -1.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModelBasedState extends WorldState {

    /**
     * A store of atoms for one relation; in SetModel, falsifies is exactly the negation of
     * entails, so any atom not held counts as false.
     */
    public static interface RelationModel extends Iterable<Atom> {
        public abstract RelationModel clone();
        public abstract int size();
        public abstract boolean add(Atom atom);
        public abstract boolean retract(Atom atom);
        public abstract boolean entails(Atom atom);
        public abstract boolean falsifies(Atom atom);
        public abstract boolean equals(RelationModel model);
    }

    /**
     * A set-backed model with copy-on-write clones. A clone shares the set of its source, and
     * each of the two copies it before its own next add or retract.
     */
    protected static class SetModel implements RelationModel {

        protected SetModel() {
            holding = new HashSet<Atom>();
            isOriginal= true;
        }

        private SetModel(Set<Atom> atoms) {
            holding= atoms;
            isOriginal= false;
        }

        public RelationModel clone() {
            // Marking the source as shared too means the source and the clone both copy the set
            // before their next write, so neither sees the other's changes.
            isOriginal= false;
            return new SetModel(holding);
        }

        public int size() {
            return holding.size();
        }

        public boolean add(Atom atom) {
            // Copies the shared set first if this model is not its sole owner; the result is true
            // only when the atom was new, which ModelBasedState relies on to count atoms.
            if (!isOriginal) {
                makeOriginal();
            }
            return holding.add(atom);
        }

        public boolean retract(Atom atom) {
            if (!isOriginal) {
                makeOriginal();
            }
            return holding.remove(atom);
        }

        // Copies the shared set before the first modification after a clone
        private void makeOriginal() {
            // A capacity of size*3/2+1, e.g. 16 for 10 atoms, keeps the copy below HashSet's
            // default 0.75 load factor (threshold 12), so it does not rehash at once.
            Set<Atom> newHold= new HashSet<Atom>(holding.size() * 3 / 2 + 1);
            newHold.addAll(holding);
            holding= newHold;
            isOriginal= true;
        }

        public boolean entails(Atom atom) {
            return holding.contains(atom);
        }

        public boolean falsifies(Atom atom) {
            return !holding.contains(atom);
        }

        public Iterator<Atom> iterator() {
            return holding.iterator();
        }

        public boolean equals(Object obj) {
            if (obj instanceof RelationModel) {
                return this.equals((RelationModel)obj);
            }
            return false;
        }

        /**
         * Equal sizes plus every atom here being entailed by the other model means, for set-backed
         * models, exactly the same atoms.
         */
        public boolean equals(RelationModel model) {
            if (model == null || holding.size() != model.size()) {
                return false;
            }
            for (Atom atom : holding) {
                if (!model.entails(atom)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Consistent with equals between SetModels, since equal sets give equal hash codes.
         */
        public int hashCode() {
            return holding.hashCode();
        }

        protected Set<Atom> holding;
        private boolean isOriginal;
    }

    // CONSTRUCTORS
    public ModelBasedState(Set<Atom> atoms, Domain domain) {
        super(domain);
        assert(atoms != null && domain != null);
        statics= new HashMap<NamedSymbol,ModelBasedState.RelationModel>();
        // The slot layout is fixed here and reused by every clone, because clone shares fRelSys.
        int fArraySize= computeBestHashSize(domain.fluentRelations);
        fRelSys= new NamedSymbol[fArraySize];
        fluents= new RelationModel[fArraySize];
        for (NamedSymbol relation : domain.fluentRelations) {
            // Linear probing: a relation whose home slot is taken moves to the next free slot,
            // wrapping at the end. E.g. with 5 slots, hash codes 7 and 12 both map to slot 2, so
            // the second relation lands in slot 3; getFluentModel follows the same sequence.
            int ridx= relation.hashCode() % fRelSys.length;
            while (fRelSys[ridx] != null) {
                ridx= (ridx + 1) % fRelSys.length;
            }
            fRelSys[ridx]= relation;
            fluents[ridx]= new SetModel();
        }
        // Atoms of fluent relations go to their slot's model; any other atom goes to a static
        // model created on first use, so statics holds only relations that have at least one atom.
        for (Atom atom : atoms) {
            assert(atom.isFunctionFree() && atom.isGround());
            NamedSymbol relation= atom.getPredicate();
            if (domain.fluentRelations.contains(relation)) {
                this.getFluentModel(relation).add(atom);
            }else {
                RelationModel model= statics.get(relation);
                if (model == null) {
                    model= new SetModel();
                    statics.put(relation, model);
                }
                model.add(atom);
            }
        }
        // Counts static and fluent atoms together; atoms is a Set, so no atom is counted twice.
        nrAtoms= atoms.size();
        hashValue= -1;
    }

    /**
     * Leaves every field unset; clone fills them in right after.
     */
    private ModelBasedState(Domain domain) {
        super(domain);
    }

    @Override
    public ModelBasedState clone() {
        // The copy shares statics and fRelSys and gets its own fluent array of cloned models, so
        // add and retract on either state stay private to it while static models stay shared.
        ModelBasedState result= new ModelBasedState(domain);
        result.statics= statics;
        result.fRelSys= fRelSys;
        result.fluents= new RelationModel[fluents.length];
        for (int i= fluents.length-1; i >= 0; i--) {
            RelationModel mi= fluents[i];
            // Empty probe slots stay null in the copy.
            result.fluents[i]= (mi == null ? null : mi.clone());
        }
        result.nrAtoms= nrAtoms;
        result.hashValue= hashValue;
        return result;
    }

    public int size() {
        return nrAtoms;
    }

    /**
     * Gives 0 for a relation with no model, such as a static relation that had no atoms.
     */
    public int size(NamedSymbol relation) {
        RelationModel rmod= this.getModel(relation);
        return (rmod == null ? 0 : rmod.size());
    }

    /**
     * Only fluent relations may be added; the count and hash reset happen only when the atom was
     * new, so adding it twice leaves size unchanged.
     */
    public void add(Atom atom) {
        assert(atom.isFunctionFree() && atom.isGround());
        if (this.getFluentModel(atom.getPredicate()).add(atom)) {
            nrAtoms++;
            hashValue= -1;
        }
    }

    /**
     * Mirrors add: retracting an atom that is not held changes nothing.
     */
    public void retract(Atom atom) {
        assert(atom.isFunctionFree() && atom.isGround());
        if (this.getFluentModel(atom.getPredicate()).retract(atom)) {
            nrAtoms--;
            hashValue= -1;
        }
    }

    public boolean entails(Atom atom) {
        assert(atom.isFunctionFree() && atom.isGround());
        RelationModel rmod= this.getModel(atom.getPredicate());
        return (rmod == null ? false : rmod.entails(atom));
    }

    /**
     * With no model for the predicate the atom is taken as false, agreeing with entails returning
     * false there.
     */
    public boolean falsifies(Atom atom) {
        assert(atom.isFunctionFree() && atom.isGround());
        RelationModel rmod= this.getModel(atom.getPredicate());
        return (rmod == null ? true : rmod.falsifies(atom));
    }

    public Iterator<Atom> iterator() {
        return new HoldingIterator();
    }

    /**
     * A relation without a model yields an empty iterator instead of null.
     */
    public Iterator<Atom> iterator(NamedSymbol relation) {
        RelationModel model= this.getModel(relation);
        return (model == null ? new NoElementIterator<Atom>() : model.iterator());
    }

    /**
     * Fluent relations always resolve to their slot; a static relation yields null when none of
     * its atoms was given.
     */
    public RelationModel getModel(NamedSymbol relation) {
        if (domain.fluentRelations.contains(relation)) {
            return this.getFluentModel(relation);
        }
        return statics.get(relation);
    }

    // REPLACED METHODS

    public boolean equals(WorldState state) {
        if (state instanceof ModelBasedState) {
            return this.equals((ModelBasedState)state);
        }
        return super.equals(state);
    }

    /**
     * Slots are compared by index, which matches relation to relation because clones share fRelSys
     * and so the same slot layout.
     */
    public boolean equals(ModelBasedState state) {
        if (this == state) {
            return true;
        }
        // We assume that state has the same static models already by reference
        int i= fluents.length - 1;
        while (i >= 0) {
            RelationModel mi= fluents[i];
            // Null slots are empty probe positions and are skipped.
            if (mi != null && !mi.equals(state.fluents[i])) {
                return false;
            }
            i--;
        }
        return true;
    }

    public String toString() {
        String result= "{";
        for (Atom atom : this) {
            result+= atom.toString() + ' ';
        }
        result+= '}';
        return result;
    }

    // PROTECTED FIELDS
    protected Map<NamedSymbol,RelationModel> statics;
    /**
     * Probe table of fluent relations; index i names the relation whose model is fluents[i].
     */
    protected NamedSymbol[] fRelSys;
    /**
     * Parallel to fRelSys: a slot is null exactly where fRelSys is null.
     */
    protected RelationModel[] fluents;
    private int nrAtoms;

    // PRIVATE METHODS
    private class HoldingIterator implements Iterator<Atom> {
        HoldingIterator() {
            // The fluent slots come first, then the static models, so every counted atom is met.
            models= Arrays.copyOf(fluents, fluents.length + statics.size());
            int i= fluents.length;
            for (RelationModel model : statics.values()) {
                models[i++]= model;
            }
            // An empty state leaves atomI null, so hasNext is false at once; otherwise the loop
            // below skips empty probe slots to the first model, and findNext moves past models
            // with no atoms.
            if (nrAtoms == 0) {
                return;
            }
            while (models[modelI] == null) {
                modelI++;
            }
            atomI= models[modelI].iterator();
            if (!atomI.hasNext()) {
                this.findNext();
            }
        }

        /**
         * atomI is non-null only while it still has an atom to give, because the constructor and
         * next call findNext as soon as it runs dry.
         */
        public boolean hasNext() {
            if (atomI != null) {
                return true; // By assumption modelI must already be in the right place
            }
            return false;
        }

        public Atom next() {
            Atom result= atomI.next();
            if (!atomI.hasNext()) {
                this.findNext();
            }
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Steps forward over models, skipping null slots and empty models, and sets atomI to null
         * once past the last one; e.g. with models [A, null, B], when A runs dry the loop skips
         * the null slot and takes B's iterator.
         */
        private void findNext() {
            while (!atomI.hasNext()) {
                do {
                    modelI++;
                    if (modelI == models.length) {
                        atomI= null;
                        return;
                    }
                } while (models[modelI] == null);
                atomI= models[modelI].iterator();
            }
        }

        private RelationModel[] models;
        private int modelI= 0;
        private Iterator<Atom> atomI= null;
    }

    /**
     * Repeats the constructor's probe sequence, comparing by reference, so relation must be one of
     * the domain's fluent relations.
     */
    private RelationModel getFluentModel(NamedSymbol relation) {
        assert(domain.fluentRelations.contains(relation));
        int idx= (relation.hashCode() % fRelSys.length);
        while (fRelSys[idx] != relation) {
            idx++;
            if (idx == fRelSys.length) {
                idx= 0;
            }
        }
        assert(fluents[idx] != null);
        return fluents[idx];
    }

    /**
     * Tries every table length from 2n+1 down to n+1, counting pairs of fluent relations whose
     * hash codes share a slot, and keeps the length with the fewest clashes. Because a tie at zero
     * is also accepted, the smallest clash-free length wins, while among non-zero ties the larger
     * length found first stays. E.g. n=3 tries 7, 6, 5 and 4; with no fluents only length 1 is
     * tried.
     */
    private static int computeBestHashSize(Set<NamedSymbol> fluents) {
        NamedSymbol[] fpreds= new NamedSymbol[fluents.size()];
        fluents.toArray(fpreds);
        int bestc= Integer.MAX_VALUE;
        int bestHashSize= Integer.MAX_VALUE;
        for (int alen= 2*fpreds.length + 1; alen > fpreds.length; alen--) {
            int nrClashes= 0;
            for (int fp1= fpreds.length - 1; fp1 >= 0; fp1--) {
                for (int fp2 = fp1 - 1; fp2 >= 0; fp2--) {
                    if ((fpreds[fp1].hashCode() % alen) == (fpreds[fp2].hashCode() % alen)) {
                        nrClashes++;
                    }
                }
            }
            if (nrClashes < bestc || nrClashes == 0) {
                bestHashSize= alen;
                bestc= nrClashes;
            }
        }
        assert(bestHashSize < Integer.MAX_VALUE);
        return bestHashSize;
    }
}
