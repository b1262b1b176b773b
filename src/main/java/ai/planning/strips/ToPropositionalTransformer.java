/*
 * Converts a STRIPS problem into a propositional planning problem, with all the work done in the
 * constructor. Each predicate used negatively in a precondition or goal gets a complementary
 * "not"-prefixed predicate. Its initial atoms are the typed argument tuples that the initial state
 * falsifies. Operators are rewritten to keep both predicates in step, and a planning graph built
 * from the rewritten initial state supplies the reachable ground actions. Each ground action
 * becomes a propositional action named from its operator and argument values, and transformPlan
 * maps a propositional plan back through revertMap.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.Symbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;
import ai.planning.propositional.PplProblemAdaptor;
import ai.planning.strips.graphplan.PlanningGraph;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transformer from Strips to Propositional Problem.
 */
public class ToPropositionalTransformer {
	
	protected Problem problem;

	/**
	 * The call order matters. inferObjectTypes fills typeToObjs, which ArgOptionIterator reads.
	 * computeNegativePreconditions fills negPrecRenames and posPrecPreds, which every later step
	 * reads. The propositional domain needs possibleActions, and the problem needs pDomain,
	 * initialFluents and goals.
	 */
	public ToPropositionalTransformer(Problem problem) {
		this.problem = problem;
		
		inferObjectTypes();
		computeNegativePreconditions();
		computeInitialFluents();
		computeAllPossibleActions();	
		computeTransformedGoals();
		
		createPropositionalDomain();
		createPropositionalProblem();
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copying is refused in every case.
		throw new CloneNotSupportedException();
	}
	
	public ai.planning.propositional.Problem getPropositionalProblem() {
		return pProblem;
	}
	
	/**
	 * Each propositional action leads through revertMap to the ground action of a transformed
	 * operator. The plan gets the action of the original operator of that name, with the same
	 * grounding, since the transformed operator shares the original's variables.
	 */
	public SequentialPlan transformPlan(ai.planning.propositional.SequentialPlan pPlan) {
		SequentialPlan result = new SequentialPlan(problem.domain);
		for (ai.planning.Action<ai.krr.propositions.Atom> pAction : pPlan.getActionSequence()) {
			// The key is the propositional action type object created and stored in
			// createPropositionalDomain.
			Action action = revertMap.get(pAction.getActionType());
			ActionType original = (ActionType)problem.domain.getOperator(action.actionType.name);
			result.append(new Action(original, action.params, false));
		}
		return result;
	}

	
	/**
	 * For each domain type, collects the constants that appear in the initial state at argument
	 * positions of that type, first over static relations and then over fluent ones. The sets drop
	 * duplicates and are then stored in typeToObjs as arrays.
	 */
	private void inferObjectTypes() {
		Domain.DomainTypeSystem types = problem.domain.getDomainTypeSystem();
		Map<Domain.DomainType,Set<Symbol>> typeToObjSet = new HashMap<Domain.DomainType,Set<Symbol>>();
		for(Domain.PredicateArgNrPair pos: types.argToType.keySet()) {
			Domain.DomainType type = types.argToType.get(pos);
			if(! typeToObjSet.containsKey(types.argToType.get(type))) {
				typeToObjSet.put(type, new HashSet<Symbol>());
			}
		}
		for( NamedSymbol predicate: problem.domain.staticRelations) {
			// A relation with no initial atoms can yield a null iterator, which is skipped.
			Iterator<Atom> atomI = problem.initialState.iterator(predicate); 
			if (atomI != null) {
				inferObjectTypes(predicate, types, atomI, typeToObjSet);
			}
		}
		for(NamedSymbol predicate: problem.domain.fluentRelations) {
			Iterator<Atom> atomI = problem.initialState.iterator(predicate); 
			if (atomI != null) {
				inferObjectTypes(predicate, types, atomI, typeToObjSet);
			}
		}
		for(Map.Entry<Domain.DomainType,Set<Symbol>> entry:  typeToObjSet.entrySet()) {
			Symbol[] syArray = new Symbol[entry.getValue().size()];
			entry.getValue().toArray(syArray);
			typeToObjs.put(entry.getKey(),syArray);
		}
	}

	/**
	 * Each argument of each atom is added to the object set of the type declared for its position.
	 * For example, at(r1,l1), with at typed (robot, location), adds r1 to robot and l1 to
	 * location. Arguments are cast to Constant, so initial atoms must be ground.
	 */
	private void inferObjectTypes(NamedSymbol predicate,
			Domain.DomainTypeSystem types, Iterator<Atom> atomI, 
			Map<Domain.DomainType, Set<Symbol>> typeToObjSet )
	{
		while (atomI.hasNext()) {
			Term[] args = atomI.next().getArguments();
			for(int i=args.length-1; i>= 0; --i) {
				Set<Symbol> instances = typeToObjSet.get(types.argToType.get(new Domain.PredicateArgNrPair(predicate,i)));
				Symbol dConst = ((Constant)args[i]).getSymbol();  
				instances.add(dConst);
			} // for each argument
		} // for each atom in the model for predicate
	}
	
	
	/**
	 * Array order follows HashSet iteration, so tuple enumeration order is not fixed.
	 */
	private Map<Domain.DomainType,Symbol[]> typeToObjs = new HashMap<Domain.DomainType,Symbol[]>();
	
	
	/**
	 * A predicate can land in both structures when it is used both ways. For example, "clear" used
	 * negatively maps to the internal symbol "notclear".
	 */
	private void computeNegativePreconditions() {
		for (ActionType op: problem.domain.operators) {
			for(Atom nPrec: op.negativePreconds) {
				NamedSymbol predicate = nPrec.getPredicate();
				negPrecRenames.put(nPrec.getPredicate(), 
						NamedSymbol.getInternalSymbol("not" + predicate.getName()));
			}
			for(Atom pPrec: op.positivePreconds) {
				posPrecPreds.add(pPrec.getPredicate());
			}
		}
		for(Atom nGoal: problem.goal.negativeGoals) {
			NamedSymbol predicate = nGoal.getPredicate();
			negPrecRenames.put(predicate,NamedSymbol.getInternalSymbol("not" + predicate.getName()));
		}
		for(Atom pGoal: problem.goal.positiveGoals) {
			posPrecPreds.add(pGoal.getPredicate());
		}
	}
	
	
	/**
	 * Maps each predicate that is negated in some precondition or goal to its complementary
	 * predicate.
	 */
	private Map<NamedSymbol,NamedSymbol> negPrecRenames = new HashMap<NamedSymbol,NamedSymbol>();
	/**
	 * Predicates read positively by some precondition or goal.
	 */
	private Set<NamedSymbol> posPrecPreds = new HashSet<NamedSymbol>(); 

	/**
	 * Only fluent relations go in, so static atoms never reach the propositional initial state.
	 */
	private void computeInitialFluents() {
		initialFluents = new HashSet<Atom>();
		for( NamedSymbol relation: problem.domain.fluentRelations ) {
			initialFluents.addAll(transformInitialAtoms(relation));
		}
	}
	private Set<Atom> initialFluents;
	
	/**
	 * Original atoms are kept only when the relation is read positively somewhere. A relation that
	 * is only affected contributes none. For a renamed relation, every typed argument tuple is
	 * tested. For example, if clear takes one block and the objects are {a,b} with clear(a) true,
	 * then notclear(b) is added.
	 */
	private List<Atom> transformInitialAtoms(NamedSymbol relation) {
		List<Atom> result = new LinkedList<Atom>();
		if(posPrecPreds.contains(relation)) {
			Iterator<Atom> atomI = problem.initialState.iterator(relation); 
			if (atomI != null) {
				while(atomI.hasNext()) {
					result.add(atomI.next());
				}
			}
		}
		if(negPrecRenames.containsKey(relation)) {
			NamedSymbol nRealation = negPrecRenames.get(relation);
			// The tuples form the Cartesian product of the per-type object arrays, so their count
			// is the product of the array lengths.
			ArgOptionIterator argsI = new ArgOptionIterator(problem.domain.getDomainTypeSystem().predicateTypes.get(relation));
			while(argsI.hasNext()) {
				Term[] args = argsI.next();
				if(problem.initialState.falsifies(new Atom(relation,args))) {
					result.add(new Atom(nRealation, args));
				}
			}
			return result;
		}
		
		return result;
	}
	
	/**
	 * Static atoms are included here, unlike in initialFluents, because the transformed operators
	 * still carry static preconditions for the graph to check. The last action layer gives the
	 * ground actions treated as possible.
	 */
	private void computeAllPossibleActions() {
		Set<Atom> pgiState = new HashSet<Atom>();
		for( NamedSymbol relation: problem.domain.fluentRelations ) {
			pgiState.addAll(transformInitialAtoms(relation));
		}
		for( NamedSymbol relation: problem.domain.staticRelations ) {
			pgiState.addAll(transformInitialAtoms(relation));
		}
		List<ActionType> operators = tranformOperators();
		Domain d = new Domain(null,operators);
		PlanningGraph pg = new PlanningGraph(new ModelBasedState(pgiState,d), operators, false);
		possibleActions = pg.getLastActionLayer(); 
	}

	/**
	 * Each negative precondition becomes a positive precondition on the renamed predicate. Effects
	 * on a renamed predicate p are mirrored: adding p deletes notp, and deleting p adds notp. The
	 * effect on p itself is kept only when p is in posPrecPreds. For example, deleting clear(x)
	 * yields both the deletion of clear(x) and the addition of notclear(x). The name and variables
	 * are kept so transformPlan can rebind to the original operator.
	 */
	private List<ActionType> tranformOperators() {
		List<ActionType> transformedOps = new ArrayList<ActionType>();
		for(ActionType op: problem.domain.operators) {
			List<Variable> vars = new LinkedList<Variable>();
			for(Variable v: op.params) {
				vars.add(v);
			}
			List<Atom> nPrecs = new LinkedList<Atom>();
			List<Atom> pPrecs = new LinkedList<Atom>();
			for(Atom pPrec: op.positivePreconds) {
				pPrecs.add(pPrec);
			}
			for(Atom nPrec: op.negativePreconds) {
				pPrecs.add(new Atom(negPrecRenames.get(nPrec.getPredicate()),nPrec.getArguments()));
			}
			List<Atom> nEffects = new LinkedList<Atom>(); 
			List<Atom> pEffects = new LinkedList<Atom>();
			for(Atom pEffect: op.positiveEffects) {
				NamedSymbol pred = pEffect.getPredicate();
				if (!negPrecRenames.containsKey(pred)) {
					pEffects.add(pEffect);
				} else {
					if(posPrecPreds.contains(pred)) {
						pEffects.add(pEffect);
					}
					nEffects.add(new Atom(negPrecRenames.get(pred),pEffect.getArguments()));
				}
			}
			for(Atom nEffect: op.negativeEffects) {
				NamedSymbol pred = nEffect.getPredicate();
				if (!negPrecRenames.containsKey(pred)) {
					nEffects.add(nEffect);
				} else {
					if(posPrecPreds.contains(pred)) {
						nEffects.add(nEffect);
					}
					pEffects.add(new Atom(negPrecRenames.get(pred),nEffect.getArguments()));
				}
			}

			transformedOps.add(new ActionType(op.getName(), vars, nPrecs, pPrecs, nEffects, pEffects));
		}
		return transformedOps;
	}

	/**
	 * Ground actions of the transformed operators, indexed by their bindings.
	 */
	private Set<Action> possibleActions;
	
	/**
	 * Every negative-goal predicate has a rename, because computeNegativePreconditions registered
	 * it.
	 */
	private void computeTransformedGoals() {
		goals = new HashSet<Atom>();
		for(Atom pGoal: problem.goal.positiveGoals) {
			goals.add(pGoal);
		}
		for(Atom nGoal: problem.goal.negativeGoals) {
			goals.add(new Atom(negPrecRenames.get(nGoal.getPredicate()), nGoal.getArguments()));
		}
	}
	private Set<Atom> goals;
	
	
	private ai.planning.propositional.Domain pDomain; 
	private Map<ai.planning.propositional.ActionType,Action> revertMap;
	/**
	 * Static relations are extended with their renamed counterparts, so preconditions on either
	 * are left out of the propositional actions. Those atoms are also absent from the
	 * propositional initial state. The map capacity of twice the size plus one keeps the HashMap
	 * below its load factor, so it never rehashes.
	 */
	private void createPropositionalDomain() {
		Set<NamedSymbol> staticRels = new HashSet<NamedSymbol>();
		staticRels.addAll(problem.domain.staticRelations);
		for(Map.Entry<NamedSymbol,NamedSymbol> rename: negPrecRenames.entrySet()) {
			if(staticRels.contains(rename.getKey())) staticRels.add(rename.getValue());
		}
		List<ai.planning.propositional.ActionType> pOps = new ArrayList<ai.planning.propositional.ActionType>(possibleActions.size());
		revertMap = new HashMap<ai.planning.propositional.ActionType,Action>(possibleActions.size()*2+1);
		
		for(Action action: possibleActions) {
			ai.planning.propositional.ActionType pAction = createPropositionalActionType(action,staticRels);
			pOps.add(pAction);
			revertMap.put(pAction, action);
		}		
		pDomain = new ai.planning.propositional.Domain(NamedSymbol.getInternalSymbol("_"+problem.domain.name),pOps);
	}
	
	/**
	 * The name joins the operator name and the bound values in parameter order. For example, move
	 * with (r, from, to) bound to r1, l1, l2 gives "move_r1_l1_l2". Preconditions and effects are
	 * grounded by cloning them with the action's bindings.
	 */
	private ai.planning.propositional.ActionType createPropositionalActionType(Action action, Set<NamedSymbol> staticRels) { 
		String name = action.actionType.name.toString();
		for(Variable arg: action.actionType.params) {
			name += "_" + action.params.getValue(arg).toString();
		}
		
		Set<ai.krr.propositions.Atom> preConds = new HashSet<ai.krr.propositions.Atom>();
		for(Atom pPrec: action.actionType.positivePreconds) {
			if(!staticRels.contains(pPrec.getPredicate())) {
				preConds.add(new ai.krr.propositions.Atom(getSymbol(pPrec.clone(action.params))));
			}
		}
		
		Set<ai.krr.propositions.Atom> pEffects = new HashSet<ai.krr.propositions.Atom>();
		for(Atom pEffect: action.actionType.positiveEffects) {
			pEffects.add(new ai.krr.propositions.Atom(getSymbol(pEffect.clone(action.params))));
		}
		
		Set<ai.krr.propositions.Atom> nEffects = new HashSet<ai.krr.propositions.Atom>();
		for(Atom nEffect: action.actionType.negativeEffects) {
			nEffects.add(new ai.krr.propositions.Atom(getSymbol(nEffect.clone(action.params))));
		}
		
		return new ai.planning.propositional.ActionType(NamedSymbol.getInternalSymbol(name), preConds, nEffects, pEffects);
	}

	private ai.planning.propositional.Problem pProblem;
	
	/**
	 * Initial atoms and goals go through getSymbol, just as action atoms do, so the same ground
	 * atom gets the same symbol name everywhere.
	 */
	private void createPropositionalProblem() {
		Set<ai.krr.propositions.Atom> pinit = new HashSet<ai.krr.propositions.Atom>();
		for(Atom atom: initialFluents) {
			pinit.add(new ai.krr.propositions.Atom(getSymbol(atom)));
		}
		Set<ai.krr.propositions.Atom> pgoal = new HashSet<ai.krr.propositions.Atom>();
		for(Atom atom: goals) {
			pgoal.add(new ai.krr.propositions.Atom(getSymbol(atom)));
		}
		pProblem = new ai.planning.propositional.Problem(pDomain,
				new ai.planning.propositional.WorldState(pinit),
				new ai.planning.propositional.Goal(pgoal));
	}

	/**
	 * For example, at(r1,l1) becomes "at_r1_l1".
	 */
	private NamedSymbol getSymbol(Atom atom) {
		String name = atom.getPredicate().toString();
		for(Term arg: atom.getArguments()) {
			name += "_" + arg.toString();
		}
		return NamedSymbol.getInternalSymbol(name);
	}
	

	/**
	 * Enumerates every argument tuple like an odometer counting down, with the last position
	 * changing fastest. With two positions of two objects each, the indices run (1,1), (1,0),
	 * (0,1), (0,0), and then nextIdx becomes null. With no positions, it yields one empty tuple.
	 */
	class ArgOptionIterator implements Iterator<Term[]> {
		
		private int[] nextIdx;
		private Symbol[][] options;
		public ArgOptionIterator(Domain.DomainType[] types) {
			nextIdx = new int[types.length];
			options = new Symbol[types.length][];
			for(int i=types.length-1; i>= 0; --i ) {
				options[i] = typeToObjs.get(types[i]);
				nextIdx[i] = options[i].length-1;
			}
		}
		public boolean hasNext() {
			if(nextIdx != null) return true;
			return false;
		}
		public Term[] next() {
			Term[] next = new Term[nextIdx.length];
			for(int i=nextIdx.length-1;i>=0;--i) {
				next[i] = new Constant(options[i][nextIdx[i]]);
			}
			for(int i=nextIdx.length-1;i>=0;--i) {
				// The post-decrement tests the old value. When that value was 0, the digit wraps
				// to its last index and the carry moves to position i-1.
				if(nextIdx[i]-- > 0) {
					return next;
				} 
				nextIdx[i] = options[i].length-1;
			}
			nextIdx = null;
			return next;
		}
		public void remove() {
			throw new AssertionError();
		}
	}
	
	/**
	 * Arguments, when given, name one domain file followed by the problem files. Each problem is
	 * transformed and written in the PPL format to a ".ppl" file under java.io.tmpdir.
	 */
	public static void main(String[] args) {
		String[] domains = {
				"I:\\work\\pddl\\dwr\\operators.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\movie-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\gripper-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\logistics-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\mystery-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\mprime-strips.pddl",
				"I:\\work\\pddl\\aipscomp98\\domains\\grid-strips.pddl",
		};
		String[] problems = {
				"I:\\work\\pddl\\dwr\\problem2.pddl"
		};
				
		// Given arguments replace the lists: the domain file first, then the problem files.
		if (args.length > 0) {
			domains = new String[] { args[0] };
			problems = Arrays.copyOfRange(args, 1, args.length);
		}
				
		String name = "";
		try {
			for(String domain: domains) {
				System.out.println("reading domain " + domain);
				Reader in = new FileReader(domain);
				PddlDomainAdaptor pda = new PddlDomainAdaptor();
				// The finally block closes the reader even when parsing throws.
				try {
					Domain d = pda.read(in);
					d.getDomainTypes();
				} finally {
					in.close();
				}
			}
			for(String problem: problems) {
				System.out.println("reading problem " + problem);
				Reader in = new FileReader(problem);
				PddlProblemAdaptor ppa = new PddlProblemAdaptor();
				Problem p;
				try {
					p = ppa.read(in);
				} finally {
					in.close();
				}
				
				ToPropositionalTransformer stpt = new ToPropositionalTransformer(p);
				
				// A write failure is printed and the loop goes on to the next problem. A read
				// failure reaches the outer catch and ends the whole run.
				try {
					name = "problem-dwr8324-s100";
					Writer out = new FileWriter(new File(System.getProperty("java.io.tmpdir"), name + ".ppl"));
					PplProblemAdaptor pa = new PplProblemAdaptor();
					try {
						stpt.getPropositionalProblem().prettyPrint(0, out, pa);
					} finally {
						out.close();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
}
