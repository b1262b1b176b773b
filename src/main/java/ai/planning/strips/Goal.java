/*
 * A STRIPS goal held as two sets of ground, function-free atoms: those that must be true and those
 * that must be false. During backward search, isRelevant tests whether an action achieves some
 * goal atom without undoing another one, and regress then swaps the achieved atoms for the
 * action's preconditions. getPartialSubGoals works on an unground operator instead: it unifies the
 * operator's effects with goal atoms to get partial groundings. The inner UgConditions class then
 * binds the remaining variables against the initial state, dropping bindings that clash with that
 * state or with the goal. The hash is cached on first use and never reset, so changing the sets
 * returned by the getters after that leaves a stale hash.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Goal implements ai.planning.Goal<Atom> {

    /**
     * Atoms that must hold in a state that satisfies the goal.
     */
    protected Set<Atom> positiveGoals;

    /**
     * Atoms that must not hold in a state that satisfies the goal.
     */
    protected Set<Atom> negativeGoals;

    /**
     * -1 means not yet computed; hashCode masks its result to be non-negative, so a cached value
     * is never confused with this marker.
     */
    private int hashValue = -1;

    /************************************** Constructors **************************************/

    public Goal(Set<Atom> posG, Set<Atom> negG) {
        assert posG != null && negG != null;
        // The sets are stored as given, so the caller's sets and this goal see each other's
        // changes.
        this.positiveGoals = posG;
        this.negativeGoals = negG;
        // isValid only runs when assertions are enabled; it checks that every atom is ground and
        // function-free.
        assert this.isValid();
    }

    public Goal(Collection<Literal> goalLits) {
        // Literals are split by sign. For example, {on(a,b), not clear(a)} gives positive
        // {on(a,b)} and negative {clear(a)}.
        this(Goal.extractAtoms(goalLits, true), Goal.extractAtoms(goalLits, false));
    }

    /************************************** Goal Interface **************************************/

    public Goal clone() {
        Goal result = new Goal(new HashSet<Atom>(this.positiveGoals), new HashSet<Atom>(this.negativeGoals));
        // Both copies have equal sets, so the cached hash stays valid for the clone.
        result.hashValue = this.hashValue;
        return result;
    }

    /**
     * Clashes are checked first. An action that makes a negative goal true or a positive goal
     * false is irrelevant. Otherwise it is relevant only if it adds a positive goal or deletes a
     * negative one. Goal +{p} -{q}: an action adding p and deleting r gives true, and one adding q
     * gives false.
     */
    public boolean isRelevant(ai.planning.Action<Atom> action) {
        // Only STRIPS actions are supported, so any other Action implementation fails here with a
        // ClassCastException.
        Atom[] posEffects = ((ai.planning.strips.Action) action).getPositiveEffects();
        if (!this.negativeGoals.isEmpty()) for (Atom peffect: posEffects)
            if (this.negativeGoals.contains(peffect)) return false;
        Atom[] negEffects = ((ai.planning.strips.Action) action).getNegativeEffects();
        for (Atom neffect: negEffects)
            if (this.positiveGoals.contains(neffect)) return false;
        for (Atom peffect: posEffects)
            if (this.positiveGoals.contains(peffect)) return true;
        if (!this.negativeGoals.isEmpty()) {
            for (Atom neffect: negEffects)
                if (this.negativeGoals.contains(neffect)) return true;
        }
        return false;
    }

    public ai.planning.Goal<Atom> regress(ai.planning.Action<Atom> action) {
        assert this.isRelevant(action);
        // Removal comes before adding preconditions. A precondition that equals an achieved effect
        // therefore stays in the result. Goal +{p,s} regressed through an action that adds p and
        // requires r gives +{s,r}.
        Goal result = new Goal(new HashSet<Atom>(this.positiveGoals), new HashSet<Atom>(this.negativeGoals));
        for (Atom peffect: ((ai.planning.strips.Action) action).getPositiveEffects())
            result.positiveGoals.remove(peffect);
        if (!result.negativeGoals.isEmpty()) for (Atom neffect: ((ai.planning.strips.Action) action).getNegativeEffects())
            result.negativeGoals.remove(neffect);
        for (Atom pprec: ((ai.planning.strips.Action) action).getPositivePreconditions())
            result.positiveGoals.add(pprec);
        for (Atom nprec: ((ai.planning.strips.Action) action).getNegativePreconditions())
            result.negativeGoals.add(nprec);
        return result;
    }

    public boolean satisfiedIn(ai.planning.WorldState<Atom> state) {
        for (Atom atom: this.positiveGoals)
            if (state.falsifies(atom)) return false;
        for (Atom atom: this.negativeGoals)
            if (state.entails(atom)) return false;
        return true;
    }

    public Set<Atom> getPositiveGoals() {
        return this.positiveGoals;
    }

    public Set<Atom> getNegativeGoals() {
        return this.negativeGoals;
    }

    /************************************** specialized methods **************************************/

    public Goal regress(Action action, Domain domain) {
        // Works like the generic regress, except that only preconditions on the domain's fluent
        // relations enter the result. Preconditions on static relations are left out of the
        // regressed goal.
        assert this.isRelevant(action);
        Goal result = new Goal(new HashSet<Atom>(this.positiveGoals), new HashSet<Atom>(this.negativeGoals));
        for (Atom peffect: action.getPositiveEffects())
            result.positiveGoals.remove(peffect);
        if (!result.negativeGoals.isEmpty()) for (Atom neffect: action.getNegativeEffects())
            result.negativeGoals.remove(neffect);
        for (Atom pprec: action.getPositivePreconditions()) {
            if (domain.fluentRelations.contains(pprec.getPredicate()))
                result.positiveGoals.add(pprec);
        }
        for (Atom nprec: action.getNegativePreconditions()) {
            if (domain.fluentRelations.contains(nprec.getPredicate()))
                result.negativeGoals.add(nprec);
        }
        return result;
    }

    public Set<UgConditions> getPartialSubGoals(ActionType op, ai.planning.strips.Problem p) {
        ActionType.ArrayGrounding g;
        Set<ActionType.ArrayGrounding> gnds = new HashSet<ActionType.ArrayGrounding>();
        // Predicates are compared by identity. Each match gets a fresh grounding sized to the
        // operator's parameter count, and it is kept only if the effect unifies with the ground
        // goal atom.
        for (Atom pgoal: this.positiveGoals) for (Atom peff: op.positiveEffects) {
            if (pgoal.getPredicate() == peff.getPredicate()) {
                g = new ActionType.ArrayGrounding(op.params.length);
                if (peff.unify(pgoal, g)) gnds.add(g);
            }
        }
        for (Atom ngoal: this.negativeGoals) for (Atom neff: op.negativeEffects) {
            if (ngoal.getPredicate() == neff.getPredicate()) {
                g = new ActionType.ArrayGrounding(op.params.length);
                if (neff.unify(ngoal, g)) gnds.add(g);
            }
        }
        if (gnds.isEmpty()) return new HashSet<UgConditions>(1); // no effect of the operator unifies with any goal
        // Template with a null grounding that holds the operator's static preconditions and any
        // effects that could clash with the goal; each grounding below works on its own copy.
        UgConditions allconds = new UgConditions(null, op, p.domain.staticRelations);
        Set<UgConditions> result = new HashSet<UgConditions>();
        for (ActionType.ArrayGrounding gnd: gnds) {
            UgConditions gndconds = new UgConditions(gnd, allconds);
            // Groundings whose fully bound conditions already contradict the initial state or the
            // goal are skipped.
            if (!gndconds.filterFullyGrounds(p.initialState)) continue;
            // Each surviving grounding is extended by matching its remaining static positive
            // preconditions against the initial state; every complete extension lands in result.
            gndconds.filterPositivePrecs(p.initialState, result);
        }
        return result;
    }

    /**
     * Conditions of an operator that are not yet fully bound under a grounding. Equality and
     * hashing use the grounding alone, so entries in a result set with the same bindings count as
     * one.
     */
    protected class UgConditions {
        protected ActionType.ArrayGrounding grounding;
        protected List<Atom> ugpprecs;
        protected List<Atom> ugnprecs;
        protected List<Atom> ugpeffs;
        protected List<Atom> ugneffs;
        public UgConditions(ActionType.ArrayGrounding gnd, ActionType op,  Set<NamedSymbol> statRels) {
            this.grounding = gnd;
            this.ugpprecs = new LinkedList<Atom>();
            for (Atom cond: op.positivePreconds)
                if (statRels.contains(cond.getPredicate())) this.ugpprecs.add(cond);
            this.ugnprecs = new LinkedList<Atom>();
            for (Atom cond: op.negativePreconds)
                if (statRels.contains(cond.getPredicate())) this.ugnprecs.add(cond);
            this.ugpeffs = new LinkedList<Atom>();
            // A positive effect can only clash with a negative goal, so the effects are kept only
            // when such goals exist. Negative effects below follow the same rule with positive
            // goals.
            if (!Goal.this.negativeGoals.isEmpty()) for (Atom peff: op.positiveEffects)
                this.ugpeffs.add(peff);
            this.ugneffs = new LinkedList<Atom>();
            if (!Goal.this.positiveGoals.isEmpty()) for (Atom neff: op.negativeEffects)
                this.ugneffs.add(neff);
        }
        /**
         * The lists are copied but the grounding object is shared, which is why
         * filterPositivePrecs clones it before storing a result.
         */
        public UgConditions(ActionType.ArrayGrounding gnd, UgConditions src) {
            this.grounding = gnd;
            this.ugpprecs = new LinkedList<Atom>(src.ugpprecs);
            this.ugnprecs = new LinkedList<Atom>(src.ugnprecs);
            this.ugpeffs = new LinkedList<Atom>(src.ugpeffs);
            this.ugneffs = new LinkedList<Atom>(src.ugneffs);
        }
        /**
         * Each condition that the grounding fully binds is checked once and then removed. A
         * positive precondition must not be falsified by the state, a negative one must not be
         * entailed, a positive effect must not be a negative goal, and a negative effect must not
         * be a positive goal. The method returns false on the first clash, leaving the lists
         * partly filtered.
         */
        public boolean filterFullyGrounds(WorldState state) {
            for (Iterator<Atom> ppreci = this.ugpprecs.iterator(); ppreci.hasNext();) {
                Atom pprec = ppreci.next();
                if (ActionType.fullyGrounded(pprec, this.grounding)) {
                    if (state.falsifies(pprec.clone(this.grounding))) return false;
                    ppreci.remove();
                }
            }
            for (Iterator<Atom> npreci = this.ugnprecs.iterator(); npreci.hasNext();) {
                Atom nprec = npreci.next();
                if (ActionType.fullyGrounded(nprec, this.grounding)) {
                    if (state.entails(nprec.clone(this.grounding))) return false;
                    npreci.remove();
                }
            }
            for (Iterator<Atom> peffi = this.ugpeffs.iterator(); peffi.hasNext();) {
                Atom peff = peffi.next();
                if (ActionType.fullyGrounded(peff, this.grounding)) {
                    if (Goal.this.negativeGoals.contains(peff.clone(this.grounding))) return false;
                    peffi.remove();
                }
            }
            for (Iterator<Atom> neffi = this.ugneffs.iterator(); neffi.hasNext();) {
                Atom neff = neffi.next();
                if (ActionType.fullyGrounded(neff, this.grounding)) {
                    if (Goal.this.positiveGoals.contains(neff.clone(this.grounding))) return false;
                    neffi.remove();
                }
            }
            return true;
        }
        public void filterPositivePrecs(WorldState state, Set<UgConditions> pgnds) {
            // Nothing left to bind. The grounding is cloned because callers revert the shared
            // object after this returns; without the clone the stored entry would change.
            if (this.ugpprecs.isEmpty()) {
                this.grounding = this.grounding.clone();
                pgnds.add(this);
                return;
            }
            Atom nprec = null;
            int bestugv = Integer.MAX_VALUE;
            // Picks the precondition with the fewest unbound variables, taking the first on ties.
            // With ?x bound, adj(?x,?y) (one unbound) is chosen over type(?z,?w) (two unbound).
            for (Atom pprec: this.ugpprecs) {
                int ugvars = ActionType.nrVarsUnground(pprec, this.grounding);
                if (ugvars < bestugv) {
                    bestugv = ugvars;
                    nprec = pprec;
                }
            }
            assert nprec != null;
            // Removed before the copies at the loop are made, so deeper calls never match it
            // again.
            this.ugpprecs.remove(nprec);
            // The grounding size before trying a state atom; revertTo brings the shared grounding
            // back to it after each attempt, whether it failed or finished.
            int gndsize = this.grounding.size();
            for (Iterator<Atom> wsit = state.iterator(nprec.getPredicate()); wsit.hasNext();) {
                Atom wsatom = wsit.next();
                if (!nprec.unify(wsatom, this.grounding)) {
                    this.grounding.revertTo(gndsize);
                    continue;
                }
                // The copy shares the extended grounding; its newly bound conditions are checked
                // before the search goes deeper.
                UgConditions modconds = new UgConditions(this.grounding, this);
                if (!modconds.filterFullyGrounds(state)) {
                    this.grounding.revertTo(gndsize);
                    continue;
                }
                modconds.filterPositivePrecs(state, pgnds);
                this.grounding.revertTo(gndsize);
            }
        }
        public boolean equals(Object ugcs) {
            return ugcs instanceof UgConditions && this.grounding.equals(((UgConditions)ugcs).grounding);
        }
        public int hashCode() {
            return this.grounding.hashCode();
        }
        public String toString() {
            return new StringBuilder("gnd-").append(this.grounding).
                    append("-spp:").append(this.ugpprecs).append("-snp:").append(this.ugnprecs).
                    append("-pe:").append(this.ugpeffs).append("-ne:").append(this.ugneffs).
                    toString();
        }
    }

    /************************************** equals, hashcode and toString **************************************/

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Goal)) return false;
        return this.equals((Goal) obj);
    }

    /**
     * Equal when both atom sets are equal; the cached hash is not consulted.
     */
    public boolean equals(Goal goal) {
        if (this.positiveGoals.equals(goal.positiveGoals) && this.negativeGoals.equals(goal.negativeGoals)) return true;
        return false;
    }

    public int hashCode() {
        // A cached 0 is reused too, since only negative values mean "not computed".
        if (this.hashValue >= 0) return this.hashValue;
        // The sum may overflow or be negative; the mask clears the sign bit, e.g. -5 becomes
        // 2147483643.
        return this.hashValue = (this.positiveGoals.hashCode() + this.negativeGoals.hashCode()) & Integer.MAX_VALUE;
    }

    public String toString() {
        return new StringBuilder("<Goal: +").append(this.positiveGoals.toString()).
                append("; -").append(this.negativeGoals.toString()).
                append('>').toString();
    }

    /************************************** assertion helper methods **************************************/

    private boolean isValid() {
        // Every check is an assert, so this returns true and fails only by AssertionError when
        // assertions are enabled.
        assert allFunctionFree(this.positiveGoals);
        assert allGround(this.positiveGoals);
        assert allFunctionFree(this.negativeGoals);
        assert allGround(this.negativeGoals);
        return true;
    }

    private static boolean allFunctionFree(Set<Atom> atoms) {
        for (Atom atom: atoms) if (!atom.isFunctionFree()) return false;
        return true;
    }

    private static boolean allGround(Set<Atom> atoms) {
        for (Atom atom: atoms) if (!atom.isGround()) return false;
        return true;
    }

    /************************************** static utility methods **************************************/

    private static Set<Atom> extractAtoms(Collection<Literal> lits, boolean sign) {
        // A capacity of twice the literal count plus one keeps all atoms under the default load
        // factor without rehashing.
        Set<Atom> result = new HashSet<Atom>(lits.size() * 2 + 1);
        for (Literal lit: lits) {
            // The sign is dropped; the atom keeps only the literal's predicate and arguments.
            if (lit.isPositive() == sign) result.add(new Atom(lit.getPredicate(), lit.getArguments()));
        }
        return result;
    }

}
