package ai.planning.strips.graphplan;

import ai.krr.fol.Atom;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;
import ai.planning.strips.Action;
import ai.planning.strips.ActionType;
import ai.planning.strips.Goal;
import ai.planning.strips.Problem;
import ai.planning.strips.WorldState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Simple implementation of GraphPlan's planning graph.
 *
 */
public class PlanningGraph {

    /**
     * Action layer i holds the actions whose positive effects were added to state layer i. Both
     * lists keep the same length, and index 0 pairs null with the starting state.
     */
    protected List<ActionType> operators;
    protected List<Set<Action>> actionLayers = new ArrayList<Set<Action>>();
    protected List<WorldState> stateLayers = new ArrayList<WorldState>();
    protected boolean allowComplementaryEffects = false;
    private boolean fixedPoint = false; // the planning graph has reached a fixed point (no new nodes)
    private boolean goalSupported = false; //there is at least one layer that supports the goal of the problem

    /**
     * Expands the planning graph until a fixed point is reached or a level
     * that supports the goal is found.
     *
     * @param problem   The problem for which to build the planning graph.
     * @param allowComplements  Set to true if complementary effects are to be allowed.  Otherwise,
     * only actions without complementary effects are considered.
     */
    public PlanningGraph(final Problem problem, boolean allowComplements) {
        // The goal is tested before each expansion, so a goal already entailed by the initial
        // state yields a graph with zero layers after it.
        this.allowComplementaryEffects = allowComplements;
        this.operators = problem.getDomain().getOperators();

        // Graph initialization.  Note: There is no action layer 0.
        actionLayers.add(null);
        stateLayers.add(problem.getInitialState());

        // Expand the planning graph
        int lastLayerIdx;
        // Each state layer clones the previous one and only adds facts, so equal sizes mean
        // nothing new was added and any further layer would be identical. The loop therefore ends
        // at the first layer that adds nothing.
        do {
            assert(actionLayers.size() == stateLayers.size());
            lastLayerIdx = stateLayers.size() - 1;

            // Stop expansion if the goal is found in the last state layer
            if (containsPositiveGoal(stateLayers.get(lastLayerIdx), problem.getGoal())) {
                goalSupported = true;
                return;
            }

            // Expand the graph one layer
            expandGraph(lastLayerIdx);

            // Stop if no new effects were added, i.e., a fixed point was reached.
            // This also means that now the goal is not supported!
        } while (stateLayers.get(lastLayerIdx).size() != stateLayers.get(lastLayerIdx+1).size());

        // At a fixed point the goal test already failed on a layer equal to the new one, so the
        // goal is unreachable even with delete effects ignored.
        assert !containsPositiveGoal(stateLayers.get(lastLayerIdx), problem.getGoal());
        fixedPoint = true;
    }

    /**
     * This variant has no goal test. It always expands to a fixed point, leaving goalSupported
     * false, and the last layer then holds every fact reachable when deletes are ignored.
     */
    public PlanningGraph(final WorldState state, final List<ActionType> operators, boolean allowComplements) {
        this.allowComplementaryEffects = allowComplements;
        this.operators = operators;

        // Graph initialization.  Note: There is no action layer 0.
        actionLayers.add(null);
        stateLayers.add(state);

        // Expand the planning graph
        int lastLayerIdx;
        do {
            assert(actionLayers.size() == stateLayers.size());
            lastLayerIdx = stateLayers.size() - 1;

            // Expand the graph one layer
            expandGraph(lastLayerIdx);

            // Stop if no new effects were added, i.e., a fixed point was reached.
        } while (stateLayers.get(lastLayerIdx).size() != stateLayers.get(lastLayerIdx+1).size());
        fixedPoint = true;
        
    }

    /**
     * In case further expansion is cancelled, this is the fringe.
     * @return  null when called on a problem graph with just the initial state
     */
    public Set<Action> getLastActionLayer() {
        return actionLayers.get(actionLayers.size() - 1);
    }

    public boolean supportsGoal() {
        return goalSupported;
    }

    /**
     * Returns the number of state layers after the initial state layer.
     */
    public int nrOfLayers() {
        return stateLayers.size() - 1;
    }

    /**
     * Returns the lowest layer index that supports the given proposition.
     *
     * @param atom
     * @return 0 if atom is entailed by the initial state.
     * @throws IllegalStateException if no layer supports the atom
     */
    public int firstLayer(Atom atom) {
        // Layers are cumulative, so the first entailing layer is the earliest step at which the
        // atom can hold.
        int nrL = stateLayers.size();
        for (int i = 0; i < nrL; i++)
            if (stateLayers.get(i).entails(atom))
                return i;

        throw new IllegalStateException();
    }

    /**
     * Only positive goals are checked, matching the expansion, which drops negative effects.
     */
    private boolean containsPositiveGoal(final WorldState pLayer, final Goal g) {
        for (Atom gPlus : g.getPositiveGoals()) {
            if (!pLayer.entails(gPlus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the graph one more step by creating a new action and state layer.
     *
     * @param lastLayerIdx The index of the last state layer.
     */
    private void expandGraph(int lastLayerIdx) {
        // Expanding after a fixed point would only repeat the last layer.
        assert !fixedPoint;
        WorldState lastStateLayer = stateLayers.get(lastLayerIdx);
        Set<Action> lastActionLayer = actionLayers.get(lastLayerIdx);

        // The next state layer has all facts of the last one
        WorldState newStateLayer = lastStateLayer.clone();
        // The next action layer has all actions of the last one
        Set<Action> newActionLayer = new HashSet<Action>();
        // Earlier actions are carried over, so action layers are cumulative. Layer 0 holds null,
        // so nothing is copied on the first expansion.
        if (lastActionLayer != null) newActionLayer.addAll(lastActionLayer);

        // Get all actions applicable in last state layer
        for (ActionType op: operators)
        {
            // Applicability is tested against the previous layer, not the one being filled. An
            // action enabled only by this step's effects therefore enters the next layer.
            for (Action act: getApplicableActions(op, lastStateLayer, allowComplementaryEffects))
            {
                // Effects of actions already present are in the cloned state, so only new actions
                // add facts.
                if (!newActionLayer.contains(act)) { //no duplicates please
                    newActionLayer.add(act);

                    //add the effects to the new state layer
                    for (Atom effect : act.getPositiveEffects())
                        newStateLayer.add(effect);
                    // ignore negative effects
                }
            }
        }


        // Add the new action and state layers to the planning graph
        actionLayers.add(newActionLayer);
        stateLayers.add(newStateLayer);
    }

    /**
     * Returns all actions of the given operator that are preconditioned in the given state.
     * The number of actions is exponential in the number of arguments of the operator.
     * Use this with caution.
     *
     * @param op   An operator
     * @param state The state w.r.t. which the actions are returned.
     * @return      A list containing all actions of the operator that are applicable in the state.
     */
    protected static List<Action> getApplicableActions(final ActionType op, final WorldState state, final boolean allowComplements)
    {
        //quick test to avoid some work
        for (Atom pprec : op.getPositivePreconditions())
            if (state.size(pprec.getPredicate()) == 0)
                return new ArrayList<Action>(0);

        //first use subsets of the arguments (free variables) that can be filled
        //with single binding.  The rest must be filled any way the preconditions
        //entail.

        //The preconditions used to ground free variables
        boolean[] precsUsed = new boolean[op.getPositivePreconditions().length];
        // An empty list is returned when any positive precondition's predicate has no atom in the
        // state.
        ActionType.ArrayGrounding g = addNecessaryBindings(op, state, precsUsed);
        if (g == null) return new ArrayList<Action>(0);

        // order the remaining preconditions
        Atom[] precsToDo = getOrderedPreconditions(op, precsUsed, g.getVars(), state);

        List<Action> result = new LinkedList<Action>();
        // A leading null means every precondition was consumed while building g, so at most the
        // one action for g remains.
        if (precsToDo[0] == null) {
            // all preconditions were used
            if (allowComplements || ActionType.disjoint(op.getPositiveEffects(),op.getNegativeEffects(),g))
                result.add(new Action(op, g, allowComplements));
        }
        else {
        // instantiate actions that match preconditions
        addApplicableActions(op, g, precsToDo,0, state, allowComplements, result);
        }

        return result;
    }

    /**
     * Returns the initial grounding with bindings deduced from preconditions
     * whose predicate has exactly one atom in the state, or null if the
     * preconditions cannot be satisfied.
     */
    private static ActionType.ArrayGrounding addNecessaryBindings(final ActionType op, final WorldState state,
            final boolean[] precsUsed){
        // A precondition whose predicate has exactly one atom in the state can only match that
        // atom, so its bindings are forced. A failed unification means no action of op applies.
        ActionType.ArrayGrounding g = new ActionType.ArrayGrounding(op.getParameters().length);

        // Grounding variables with matched preconditions.
        for (int i=op.getPositivePreconditions().length -1; i>=0; i--) {
            if (state.size(op.getPositivePreconditions()[i].getPredicate()) == 1) {
                precsUsed[i] = true;
                if (!op.getPositivePreconditions()[i].unify(state.iterator(op.getPositivePreconditions()[i].getPredicate()).next(), g))
                    // apparently there is an argument mismatch
                    return null;
            }
        }

        // Mark fully grounded preconditions that are entailed as used.
        for (int i=op.getPositivePreconditions().length -1; i>=0; i--) {
            // This pass runs after the forced bindings, so it also catches preconditions those
            // bindings grounded completely.
            if (!precsUsed[i] && ActionType.fullyGrounded(op.getPositivePreconditions()[i], g)) {
                if (!state.entails(op.getPositivePreconditions()[i].clone(g)))
                    // the grounded precondition is not entailed
                    return null;
                else
                    // yes these fully ground preconditions are indeed entailed so mark them
                    // as used.
                    precsUsed[i] = true;
            }
        }

        return g;
    }


    /**
     * Returns the remaining preconditions ordered in groups, each group followed by a
     * null separator.  An additional null marks the end of the preconditions.
     */
    private static Atom[] getOrderedPreconditions(final ActionType op, final boolean[] precsUsed,
            final Set<Variable> bound, final WorldState state) {
        // order the preconditions
        final Atom[] precsToDo = new Atom[2*op.getPositivePreconditions().length +1];
        //each group holds at least one precondition and is followed by a null
        //separator, plus the final null, so the max is length * 2 + 1.
        int nextPTD = 0;

         while(true) {
            // Find most restrictive precondition
            int besth = java.lang.Integer.MAX_VALUE;
            // The unused precondition whose predicate has the fewest atoms is picked, so
            // enumeration branches as little as possible. Ties go to the highest index, since the
            // scan counts down and uses a strict comparison.
            int bestp = -1;
            for (int i=op.getPositivePreconditions().length -1; i>=0; i--) {
                if (!precsUsed[i]) {
                    int hp = state.size(op.getPositivePreconditions()[i].getPredicate());
                    if (hp < besth) {
                        besth = hp;
                        bestp = i;
                    }
                }
            }

            //finish the preconditions
            if (bestp < 0) {
                precsToDo[nextPTD++] = null;
                return precsToDo;
            }

        // first next precondition
        precsToDo[nextPTD++] = op.getPositivePreconditions()[bestp];
        precsUsed[bestp] = true;

        // the arguments of this precondition become bound
        for (Term arg: op.getPositivePreconditions()[bestp].getArguments()) {
            // Operator precondition arguments are expected to be variables; any other term fails
            // this cast.
            bound.add((Variable)arg);
        }
        
        // include any predicates that have all their argument variables bound
        for (int i=op.getPositivePreconditions().length -1; i>=0; i--) {
            // Preconditions whose free variables are all bound join the current group. They are
            // checked by entailment rather than enumerated.
            if (!precsUsed[i] && bound.containsAll(op.getPositivePreconditions()[i].getFreeVariables())) {
                precsToDo[nextPTD++] = op.getPositivePreconditions()[i];
                precsUsed[i] = true;
            }
        }
        // finish a group
        precsToDo[nextPTD++] = null;
       }
    }


    /**
     * For precs [p1, p2, null, p3, null, null], each state atom unifying with p1 is tried, p2 is
     * checked by entailment, and the method recurses on p3. At the double null an action is built
     * from the full grounding.
     */
    private static void addApplicableActions(final ActionType op,
            final ActionType.ArrayGrounding g, final Atom[] precs, final int idx,
            final WorldState state, final boolean allowComplements, final List<Action> acts)
    {
        assert precs[idx] != null;

        // Before each candidate atom, bindings beyond this count are undone, so bindings from the
        // previous candidate and from deeper recursion do not leak.
        int varsBound = g.size();

        Iterator<Atom> atomI = state
                .iterator(precs[idx].getPredicate());
        while (atomI.hasNext()) {
            Atom atom = atomI.next();

            // reset bindings made after the first varsBound ones
            g.revertTo(varsBound);

            if (!precs[idx].unify(atom, g))
                // cannot unify the precondition with the given literal
                continue;

            // check the entailment of the preconditions that follow the
            // current preconditions since other preconditions might have got
            // variables

            int j = idx +1;
            while (true) {
                //scan for non-null precondition
                if (precs[j] != null) {
                    if (state.entails(precs[j].clone(g)))
                        j++;
                    else
                        break;
                }
                else {
                    // A null right after a separator is the terminating null, which means every
                    // group has been satisfied.
                    j++;
                
                    if (precs[j] != null) {
                        // the next precondition to ground is different
                        // depending on how we unified idx
                        addApplicableActions(op, g, precs, j, state, allowComplements, acts);
                    } else {
                        // we are now done with the preconditions.
                        if (allowComplements || ActionType.disjoint(op.getPositiveEffects(),op.getNegativeEffects(),g)) { // no complementary effects!
                            // g is cloned because it is reverted and reused for the remaining
                            // candidates.
                            Action newAct = new Action(op, g.clone(), allowComplements);
                            assert !acts.contains(newAct);
                            acts.add(newAct);
                        }
                    }
                    break;
                }
            }
        }
    }

}
