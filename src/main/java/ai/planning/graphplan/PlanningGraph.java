package ai.planning.graphplan;

import ai.krr.propositions.Atom;
import ai.planning.propositional.ActionType;
import ai.planning.propositional.Problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The planning graph realizes the graphplan search algorithm for
 * propositional planning.
 * 
 */
public class PlanningGraph {
    /**
     * The planning problem this graph is created for.
     */
    protected Problem problem;

    /**
     * List of incremental action layers. Layer 0 is null, layer i (i>0) contains
     * the operators that first become applicable in layer i.
     */
    protected List<Set<ActionType>> incActionLayers;

    /**
     * List of incremental state layers. State layer 0 contains all atoms that are
     * true in the initial state. For i>0, layer i contains the atoms that first
     * become achievable in layer i.
     */
    protected List<Set<Atom>> incStateLayers;

    /**
     * List of mutex relations between actions. mutexActions(0) is set to null.
     * act2 is in mutexActions.get(i).get(act1) iff act1 and act2 are mutex in
     * layer i.
     */
    protected List<Map<ActionType, Set<ActionType>>> mutexActions;

    /**
     * List of mutex relations between state literals. mutexStates(0) is the empty map.
     * a2 is in mutexStates.get(i).get(a1) iff a1 and a2 are mutex in layer i.
     */
    protected List<Map<Atom, Set<Atom>>> mutexStates;

    /**
     * Helper data structure for backward plan extraction. producers.get(a1) is the set
     * of all operators that have a1 as a positive effect.
     */
    protected Map<Atom, Set<ActionType>> producers;

    /**
     * List of nogoods. nogoods.get(i) is the set of all goal sets in layer i that
     * cannot be connected with the initial state. nogoods.get(0) is null.
     */
    protected List<Set<Set<Atom>>> nogoods;

    /**
     * Index of last layer.
     */
    private int lastLayer = 0;

    /**
     * Set to true if a fixed point is found.
     */
    private boolean fixedPoint = false;

    /**
     * Set to true if the goal is guaranteed to be satisfiable somwhere in the graph.
     */
    private boolean goalSupported = false;

    /**
     * Creates a new planning graph for the planning problem passed as argument. The
     * graphplan algorithm is immediately executed.
     * 
     * @param problem the planning problem.
     */
    public PlanningGraph(Problem problem) {
        this.incActionLayers = new ArrayList<Set<ActionType>>();
        this.incStateLayers = new ArrayList<Set<Atom>>();
        this.mutexActions = new ArrayList<Map<ActionType, Set<ActionType>>>();
        this.mutexStates = new ArrayList<Map<Atom, Set<Atom>>>();
        this.producers = new HashMap<Atom, Set<ActionType>>();
        this.nogoods = new ArrayList<Set<Set<Atom>>>();
        // Every per-layer list gets a layer-0 entry so list index equals layer number. The action,
        // action-mutex and nogood entries for layer 0 are null because layer 0 holds no actions
        // and extraction returns at layer 0 before reading nogoods.
        this.problem = problem;
        // initialize action layer
        incActionLayers.add(null);
        // initialize state layer
        {
            Set<Atom> init = new HashSet<Atom>();
            for (Atom atom : problem.getInitialState()) {
                init.add(atom);
            }
            incStateLayers.add(init);
            System.out.println("p-layer 0: " + getStateLayer(0));
        }
        // initialize mutex action relation
        mutexActions.add(null);
        // initialize mutex state relation
        mutexStates.add(new HashMap<Atom, Set<Atom>>());
        // initialize nogood layer
        nogoods.add(null);
        // build planning graph until fixed point or goal state is reached
        List<ActionType> remainActs = new LinkedList<ActionType>();
        // expandGraph removes each operator from this list once it enters a layer. Both loops
        // below share the list, so each operator lands in exactly one incremental action layer.
        remainActs.addAll(problem.getDomain().getOperators());
        do {
            assert (incActionLayers.size() == incStateLayers.size());
            // Goal support is tested before each expansion, so goals already true in the initial
            // state need no expansion. Only positive goals are considered.
            Atom[] goalAtoms = problem.getGoal().getPositiveGoals().toArray(new Atom[0]);
            if (allAchievable(goalAtoms, lastLayer)) {
                this.goalSupported = true;
                break;
            }
            expandGraph(remainActs);
            // Expansion stops once the graph no longer changes; if the goal is unsupported by
            // then, the constructor gives up below.
            if (fixedPointReached()) {
                fixedPoint = true;
                break;
            }
        } while (true);
        if (!goalSupported) {
            System.out.println("goal not achievable!");
            return;
        }
        // search for a plan
        do {
            System.out.println("searching for plan ...");
            // Each failed attempt adds one more layer and retries. Nogoods recorded by earlier
            // attempts are kept and prune the retry. A found plan is only printed, not stored.
            List<Set<ActionType>> lPlan = extractPlan(problem.getGoal().getPositiveGoals(), lastLayer);
            if (lPlan != null) {
                // lPlan.get(0) holds the actions of layer 1, because extraction appends layers in
                // ascending order.
                int layer = 1;
                for (Set<ActionType> planLayer : lPlan) {
                    System.out.println("===== layer " + layer++);
                    for (ActionType act : planLayer) {
                        System.out.println(act.getName());
                    }
                }
                return;
            } else {
                System.out.println("no plan found.");
                expandGraph(remainActs);
                if (fixedPointReached()) {
                    fixedPoint = true;
                }
            }
        } while (true);
    }

    /**
     * Return the state layer with index layer.
     * 
     * @param layer the index of the requested state layer
     * 
     * @return the state layer with index layer
     */
    protected Set<Atom> getStateLayer(int layer) {
        // Indices past lastLayer are only expected after a fixed point, when the graph no longer
        // changes, so they map to the newest stored layer.
        if (layer > lastLayer) {
            assert (fixedPoint);
            return incStateLayers.get(incStateLayers.size() - 1);
        } else {
            assert (layer >= 0);
            return incStateLayers.get(layer);
        }
    }

    /**
     * Return the action layer with index layer.
     * 
     * @param layer the index of the requested action layer
     * 
     * @return the action layer with index layer
     */
    protected Set<ActionType> getActionLayer(int layer) {
        // Layer 0 holds no actions, so only indices from 1 are valid here.
        if (layer > lastLayer) {
            assert (fixedPoint);
            return incActionLayers.get(incActionLayers.size() - 1);
        } else {
            assert (layer > 0);
            return incActionLayers.get(layer);
        }
    }

    /**
     * Return the mutex state relation with (maximal) index layer.
     * 
     * @param layer the index of the requested mutex state relation
     * 
     * @return the mutex state relation with index layer
     */
    protected Map<Atom, Set<Atom>> getMutexStates(int layer) {
        if (layer > lastLayer) {
            assert (fixedPoint);
            return mutexStates.get(mutexStates.size() - 1);
        } else {
            assert (layer >= 0);
            return mutexStates.get(layer);
        }
    }

    /**
     * Return the mutex action relation with (maximal) index layer.
     * 
     * @param layer the index of the requested mutex action relation
     * 
     * @return the mutex action relation with index layer
     */
    protected Map<ActionType, Set<ActionType>> getMutexActions(int layer) {
        // mutexActions.get(0) is null, so index 0 is rejected.
        if (layer > lastLayer) {
            assert (fixedPoint);
            return mutexActions.get(mutexActions.size() - 1);
        } else {
            assert (layer > 0);
            return mutexActions.get(layer);
        }
    }

    private boolean fixedPointReached() {
        // Only called after an expansion, so lastLayer is at least 1. A fixed point means the
        // newest incremental layer added no atoms and the count of state mutex pairs is unchanged;
        // the action mutex count must then be unchanged too.
        if (getStateLayer(lastLayer).size() != 0) {
            return false;
        }
        if (nrMutexStates(lastLayer) != nrMutexStates(lastLayer - 1)) {
            return false;
        }
        assert (nrMutexActions(lastLayer) == nrMutexActions(lastLayer - 1));
        return true;
    }

    /**
     * Each atom must appear in some layer up to layer, and no two may be mutex in layer. An empty
     * array passes. Negative preconditions and goals are never checked here.
     */
    private boolean allAchievable(Atom[] atoms, int layer) {
        for (int i = atoms.length - 1; i >= 0; i--) {
            Atom atomi = atoms[i];
            if (!achievable(atomi, layer))
                return false;
            for (int j = i - 1; j >= 0; j--) {
                Atom atomj = atoms[j];
                if (mutex(atomi, atomj, layer)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean achievable(Atom atom, int layer) {
        // State layers hold only newly added atoms, so every layer from layer down to 0 must be
        // searched.
        for (int i = layer; i >= 0; i--) {
            Set<Atom> sLayer = getStateLayer(i);
            if (sLayer.contains(atom))
                return true;
        }
        return false;
    }

    private boolean applicable(ActionType act, int layer) {
        // Starts at 1 because layer 0 holds no actions.
        for (int i = layer; i > 0; i--) {
            Set<ActionType> aLayer = getActionLayer(i);
            if (aLayer.contains(act))
                return true;
        }
        return false;
    }

    /**
     * Test of mutex relation between state literals.
     * 
     * @param a1    an atom
     * @param a2    another atom
     * @param layer a layer index
     * 
     * @return true iff a1 and a2 are mutex in the (maximal) layer with index layer
     */
    public boolean mutex(Atom a1, Atom a2, int layer) {
        Map<Atom, Set<Atom>> mutexes = getMutexStates(layer);
        // One lookup suffices because addMutexStates always records both directions.
        Set<Atom> ma1 = mutexes.get(a1);
        if (ma1 != null && ma1.contains(a2)) {
            return true;
        }
        return false;
    }

    /**
     * Test of mutex relation between actions.
     * 
     * @param a1    an action
     * @param a2    another action
     * @param layer a layer index
     * 
     * @return true iff a1 and a2 are mutex in the (maximal) layer with index layer
     */
    public boolean mutex(ActionType a1, ActionType a2, int layer) {
        // Pairs for which ActionType.dependent holds are mutex in every layer; the stored maps
        // only hold pairs found through mutex preconditions.
        if (ActionType.dependent(a1, a2))
            return true;
        Map<ActionType, Set<ActionType>> mutexes = getMutexActions(layer);
        Set<ActionType> ma1 = mutexes.get(a1);
        if (ma1 != null && ma1.contains(a2)) {
            return true;
        }
        return false;
    }

    /**
     * Test for actions to negate a noop for some literal.
     * 
     * @param act   an action
     * @param noop  an atom
     * 
     * @return true iff noop is a negative effect of act
     */
    public boolean mutexNoop(ActionType act, Atom noop) {
        // An action deleting the atom cannot run alongside the implicit noop that keeps the atom.
        for (Atom atom : act.getNegativeEffects()) {
            if (atom.equals(noop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the number of all mutex relations between actions.
     * 
     * @param layer a layer index
     * 
     * @return the number of all mutex relations between actions.
     */
    public int nrMutexActions(int layer) {
        // Each pair is stored in both directions, so one mutex pair {a, b} counts 2. Callers only
        // compare counts.
        int result = 0;
        Map<ActionType, Set<ActionType>> mtxes = getMutexActions(layer);
        for (Set<ActionType> mtx : mtxes.values()) {
            result += mtx.size();
        }
        return result;
    }

    /**
     * Return the number of all mutex relations between state literals.
     * 
     * @param layer a layer index
     * 
     * @return the number of all mutex relations between state literals.
     */
    public int nrMutexStates(int layer) {
        int result = 0;
        Map<Atom, Set<Atom>> mtxes = getMutexStates(layer);
        for (Set<Atom> mtx : mtxes.values()) {
            result += mtx.size();
        }
        return result;
    }

    /**
     * Generate the next layers
     * 
     * @param remainActs a list of operators not yet added to prior layers.
     */
    private void expandGraph(List<ActionType> remainActs) {
        // Order matters: action mutexes of the new layer read state mutexes of the previous layer,
        // and state mutexes of the new layer read the new action mutexes.
        System.out.println("generating layer " + (lastLayer + 1));
        // Nogood set for the layer being created, so extractPlan can index it.
        nogoods.add(new HashSet<Set<Atom>>());
        // generate action layer
        Set<ActionType> newActionLayer = new HashSet<ActionType>();
        {
            Set<Atom> newStateLayer = new HashSet<Atom>();
            Iterator<ActionType> actI = remainActs.iterator();
            while (actI.hasNext()) {
                ActionType act = actI.next();
                // An operator enters the first layer in which its positive preconditions are
                // achievable and pairwise non-mutex in the current last layer; that layer becomes
                // lastLayer + 1.
                if (allAchievable(act.getPositivePreconditions(), lastLayer)) {
                    newActionLayer.add(act);
                    for (Atom effect : act.getPositiveEffects()) {
                        // Only atoms not achievable in any earlier layer go into the incremental
                        // state layer.
                        if (!achievable(effect, lastLayer)) {
                            // effect is new
                            newStateLayer.add(effect);
                        }
                        // update producers
                        Set<ActionType> actProducers = producers.get(effect);
                        // Producers are recorded for every positive effect, new or not, and only
                        // for operators already placed in a layer.
                        if (actProducers == null) {
                            actProducers = new HashSet<ActionType>();
                            producers.put(effect, actProducers);
                        }
                        actProducers.add(act);
                    }
                    // Removed operators are never scanned or added again by later expansions.
                    actI.remove();
                }
            }
            // generate new layer
            lastLayer++;
            // no noop actions in actionLayers
            incActionLayers.add(newActionLayer);
            // Noops are not stored; an atom persists implicitly unless a chosen action deletes it.
            System.out.println("a-layer: " + newActionLayer.size() + " actions");
            // add state layer with newly achievable atoms
            incStateLayers.add(newStateLayer);
            System.out.println("p-layer: " + newStateLayer);
        }
        // initialize mutex actions
        mutexActions.add(computeMutexActions());
        System.out.println("mutex actions: " + nrMutexActions(lastLayer));
        // initialize mutex states
        mutexStates.add(computeMutexStates());
        System.out.println("mutex propositions: " + nrMutexStates(lastLayer));
    }

    /**
     * Return a map realizing the mutex relation between actions in the last layer.
     * 
     * @return a map realizing the mutex relation between actions
     */
    private Map<ActionType, Set<ActionType>> computeMutexActions() {
        // Pairs of older actions that were not mutex in the previous layer are never examined
        // again, so they stay non-mutex.
        Map<ActionType, Set<ActionType>> result = new HashMap<ActionType, Set<ActionType>>();
        // actions of the last layer
        ActionType[] newActs = new ActionType[0];
        newActs = getActionLayer(lastLayer).toArray(newActs);
        // add action level mutexes
        for (int i = newActs.length - 1; i >= 0; i--) {
            ActionType acti = newActs[i];
            for (int j = i - 1; j >= 0; j--) {
                ActionType actj = newActs[j];
                // Dependent pairs are skipped because mutex on actions already reports them.
                if (!ActionType.dependent(acti, actj)) {
                    computeMutexActions(acti, actj, result);
                }
            }
        }
        // Returning here also avoids the recheck below, which would read the null layer-0 action
        // mutex map.
        if (lastLayer == 1) {
            // no earlier action layers
            return result;
        }
        // mutexes between new actions and actions of earlier layers
        for (int i = newActs.length - 1; i >= 0; i--) {
            ActionType acti = newActs[i];
            for (int l = lastLayer - 1; l > 0; l--) {
                for (ActionType actj : getActionLayer(l)) {
                    if (ActionType.dependent(acti, actj))
                        continue;
                    computeMutexActions(acti, actj, result);
                }
            }
        }
        // recheck mutex actions of the previous layer
        Map<ActionType, Set<ActionType>> premutex = getMutexActions(lastLayer - 1);
        // A pair mutex in the previous layer stays mutex only if its preconditions are still
        // mutex.
        for (Map.Entry<ActionType, Set<ActionType>> mutexes : premutex.entrySet()) {
            ActionType acti = mutexes.getKey();
            for (ActionType actj : mutexes.getValue()) {
                computeMutexActions(acti, actj, result);
            }
        }
        return result;
    }

    /**
     * Marks two actions as mutually exclusive if some positive precondition of
     * acti is mutex with some positive precondition of actj in the previous layer.
     * 
     * @param acti    an action
     * @param actj    another action
     * @param mutexes the mutex relation to update
     */
    private void computeMutexActions(ActionType acti, ActionType actj, Map<ActionType, Set<ActionType>> mutexes) {
        for (Atom preci : acti.getPositivePreconditions()) {
            for (Atom precj : actj.getPositivePreconditions()) {
                // Preconditions are compared in the state layer that feeds the new action layer.
                // Both directions are stored; repeated marks are absorbed by the sets.
                if (mutex(preci, precj, lastLayer - 1)) {
                    // mutually exclusive
                    addMutexActions(acti, actj, mutexes);
                    addMutexActions(actj, acti, mutexes);
                }
            }
        }
    }

    private void addMutexActions(ActionType acti, ActionType actj, Map<ActionType, Set<ActionType>> mutexes) {
        Set<ActionType> mx = mutexes.get(acti);
        if (mx == null) {
            mx = new HashSet<ActionType>(3);
            mutexes.put(acti, mx);
        }
        mx.add(actj);
    }

    /**
     * Return a map realizing the mutex relation between state literals of the
     * last layer.
     * 
     * @return a map realizing the mutex relation between state literals.
     */
    private Map<Atom, Set<Atom>> computeMutexStates() {
        Map<Atom, Set<Atom>> result = new HashMap<Atom, Set<Atom>>();
        // atoms of the last layer
        Atom[] newAtoms = new Atom[0];
        newAtoms = getStateLayer(lastLayer).toArray(newAtoms);
        // New atoms have no noop support in their first layer, so producer mutexes alone decide.
        for (int i = newAtoms.length - 1; i >= 0; i--) {
            Atom atomi = newAtoms[i];
            for (int j = i - 1; j >= 0; j--) {
                Atom atomj = newAtoms[j];
                if (computeMutex(atomi, atomj)) {
                    addMutexStates(atomi, atomj, result);
                    addMutexStates(atomj, atomi, result);
                }
            }
        }
        // mutexes between new atoms and atoms of earlier layers
        for (int i = newAtoms.length - 1; i >= 0; i--) {
            Atom atomi = newAtoms[i];
            for (int l = lastLayer - 1; l >= 0; l--) {
                for (Atom atomj : getStateLayer(l)) {
                    // An older atom may persist through its noop, so every producer of the new
                    // atom must also delete it. The new atom has no noop to check.
                    if (computeMutexNoop(atomi, atomj) && computeMutex(atomi, atomj)) {
                        addMutexStates(atomi, atomj, result);
                        addMutexStates(atomj, atomi, result);
                    }
                }
            }
        }
        // recheck mutexes of the previous layer
        Map<Atom, Set<Atom>> premutex = getMutexStates(lastLayer - 1);
        // mutexStates.get(0) is an empty map, not null, so this also works when lastLayer is 1. A
        // previous pair stays mutex only if each atom's producers all delete the other and the
        // producers are still mutex.
        for (Map.Entry<Atom, Set<Atom>> mutexes : premutex.entrySet()) {
            Atom atomi = mutexes.getKey();
            for (Atom atomj : mutexes.getValue()) {
                if (computeMutexNoop(atomi, atomj) && computeMutexNoop(atomj, atomi)) {
                    if (computeMutex(atomi, atomj)) {
                        addMutexStates(atomi, atomj, result);
                        addMutexStates(atomj, atomi, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compute mutual exclusiveness of two atoms.
     * Returns true iff no applicable action produces both a1 and a2 and all pairs
     * of applicable actions that produce a1 and a2, respectively, are mutually
     * exclusive. Returns true as well if a1 or a2 has no producers.
     * 
     * @param a1 an atom
     * @param a2 another atom
     * 
     * @return true iff a1 and a2 are mutally exclusive.
     */
    private boolean computeMutex(Atom a1, Atom a2) {
        Set<ActionType> a1producers = producers.get(a1);
        Set<ActionType> a2producers = producers.get(a2);
        // An atom without producers is supported only by its noop, so the producer test is
        // vacuously true and the noop checks decide.
        if (a1producers == null || a2producers == null) {
            return true;
        }
        for (ActionType act1 : a1producers) {
            // Operators not yet placed in a layer cannot support the atom.
            if (!applicable(act1, lastLayer))
                continue;
            for (Atom atom : act1.getPositiveEffects()) {
                if (atom.equals(a2)) {
                    // a1 and a2 are produced by the same action
                    return false;
                }
            }
            for (ActionType act2 : a2producers) {
                if (!applicable(act2, lastLayer))
                    continue;
                if (!mutex(act1, act2, lastLayer)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return true iff all applicable actions that produce a1 have a2 as a negative
     * effect.
     * 
     * @param a1 an atom
     * @param a2 another atom
     * 
     * @return true iff a1 and a2 are mutally exclusive.
     */
    private boolean computeMutexNoop(Atom a1, Atom a2) {
        // all producers are mutex with a2
        Set<ActionType> a1producers = producers.get(a1);
        // No producers means the condition holds vacuously.
        if (a1producers == null) {
            return true;
        }
        for (ActionType act1 : a1producers) {
            if (!applicable(act1, lastLayer))
                continue;
            if (!mutexNoop(act1, a2)) {
                return false;
            }
        }
        return true;
    }

    private void addMutexStates(Atom a1, Atom a2, Map<Atom, Set<Atom>> mutexes) {
        Set<Atom> mx = mutexes.get(a1);
        if (mx == null) {
            mx = new HashSet<Atom>(3);
            mutexes.put(a1, mx);
        }
        mx.add(a2);
    }

    /**
     * Plan search using a simple backward search algorithm.
     * 
     * @param goals a set of goal literals
     * @param layer a layer index
     * 
     * @return a partial list of non-mutex actions that support goals in prev layer
     */
    private List<Set<ActionType>> extractPlan(Set<Atom> goals, int layer) {
        // At layer 0 the goals are checked against the actual initial state, not the graph.
        if (layer == 0) {
            Atom[] ga = goals.toArray(new Atom[goals.size()]);
            if (problem.getInitialState().entailsAll(ga)) {
                System.out.println("success!!!");
                // A mutable list, so each recursion level can append its actions.
                return new ArrayList<Set<ActionType>>();
            }
            return null;
        }
        // test for previously memorized nogoods
        Set<Set<Atom>> ngs = nogoods.get(layer);
        // Nogoods persist across extraction attempts, so a retry with more layers skips goal sets
        // already known to fail at this layer. Stored sets must not change afterwards, or their
        // hash no longer matches.
        if (ngs.contains(goals))
            return null;
        // search for subplans
        List<Set<ActionType>> lPlan = layerSearch(goals, new HashSet<ActionType>(), new HashSet<Atom>(), layer);
        if (lPlan != null) {
            return lPlan;
        }
        // memorize nogood
        ngs.add(goals);
        return null;
    }

    /**
     * Search for a subplan of fixed length for the given goals.
     * 
     * @param goals a set of goal literals
     * @param acts  a set of actions already in the plan
     * @param noops a set of subgoals that must be supported by noops
     * @param layer a layer index
     * 
     * @return a partial list of non-mutex actions that support goals in prev layer
     */
    private List<Set<ActionType>> layerSearch(Set<Atom> goals, Set<ActionType> acts, Set<Atom> noops, int layer) {
        // search base
        if (goals.isEmpty()) {
            // summarize goals
            Set<Atom> subGoals = new HashSet<Atom>(noops);
            // All goals are covered: noop goals plus preconditions of the chosen actions become
            // the goals of the layer below.
            for (ActionType act : acts) {
                for (Atom atom : act.getPositivePreconditions()) {
                    subGoals.add(atom);
                }
            }
            // search for previous plan
            List<Set<ActionType>> lPlan = extractPlan(subGoals, layer - 1);
            if (lPlan == null) {
                return null;
            }
            // extend previous plan by current actions
            lPlan.add(acts);
            return lPlan;
        }
        // Branches on one goal only, taken in set iteration order; the rest are handled by
        // recursion.
        Atom goal = goals.iterator().next();
        // does a noop support the goal?
        if (!getStateLayer(layer).contains(goal) && !noopMutex(goal, acts)) {
            Set<Atom> reducedGoals = new HashSet<Atom>(goals);
            reducedGoals.remove(goal);
            Set<Atom> extNoops = new HashSet<Atom>(noops);
            extNoops.add(goal);
            List<Set<ActionType>> lPlan = layerSearch(reducedGoals, acts, extNoops, layer);
            if (lPlan != null) {
                return lPlan;
            }
        }
        // does some action support the goal?
        Set<ActionType> goalProducers = producers.get(goal);
        // Neither a noop nor any producer can support the goal.
        if (goalProducers == null)
            return null;
        nextProducer: for (ActionType act : goalProducers) {
            // A producer must already be placed in a layer up to this one.
            if (!applicable(act, layer))
                continue;
            // must not negate a subgoal
            for (Atom neg : act.getNegativeEffects()) {
                if (goals.contains(neg)) {
                    continue nextProducer;
                }
            }
            // must not negate a subgoal supported by a noop
            for (Atom noop : noops) {
                for (Atom neg : act.getNegativeEffects()) {
                    if (neg.equals(noop)) {
                        continue nextProducer;
                    }
                }
            }
            // act must not be mutex with other actions of the same layer
            for (ActionType aSelect : acts) {
                if (mutex(aSelect, act, layer)) {
                    continue nextProducer;
                }
            }
            // remove goals achieved by act
            Set<Atom> reducedGoals = new HashSet<Atom>(goals);
            // One action may cover several goals at once.
            for (Atom atom : act.getPositiveEffects()) {
                reducedGoals.remove(atom);
            }
            Set<ActionType> extActs = new HashSet<ActionType>(acts);
            extActs.add(act);
            List<Set<ActionType>> lPlan = layerSearch(reducedGoals, extActs, noops, layer);
            if (lPlan != null) {
                return lPlan;
            }
        }
        return null;
    }

    /**
     * Test if some operator in acts supports the negation of noop.
     * 
     * @param noop the noop action of a literal
     * @param acts a set of operators
     * 
     * @return true iff some operator in acts supports the negation of noop
     */
    private boolean noopMutex(Atom noop, Set<ActionType> acts) {
        for (ActionType aSelect : acts) {
            for (Atom atom : aSelect.getNegativeEffects()) {
                if (atom.equals(noop)) {
                    return true;
                }
            }
        }
        return false;
    }
}
