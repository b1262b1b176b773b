package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.Literal;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ActionType implements ai.planning.ActionType<Atom>{

	protected final NamedSymbol name;
	protected final Variable[] params;
	
	protected final Atom[] negativePreconds;
	protected final Atom[] positivePreconds;
	protected final Atom[]	negativeEffects;
	protected final Atom[]	positiveEffects;
	
	private final int hashValue;
	
	
	
	
	public static class ArrayGrounding extends Grounding{
		private static final int[] primes = new int[] {947,953,967,971,977,983,991,997};	//for hashing
		static{ assert primes.length == 8; }
		protected Variable[] vars;
		protected Constant[] terms;	//there should always be vars.length terms here
		protected int nextIdx;		//the number of vars and terms. Only this many entries of the arrays are valid
		
		
		
		
		
		public ArrayGrounding(int maxVars){
			vars = new Variable[maxVars];
			terms = new Constant[maxVars];
			nextIdx = 0;
		}
		
		@Override
		public ArrayGrounding clone(){
			ArrayGrounding result = new ArrayGrounding(vars.length);
			for(int v = nextIdx-1; v>=0; v--){
				result.vars[v] = this.vars[v];
				result.terms[v] = this.terms[v];
			}
			result.nextIdx = this.nextIdx;
			return result;	
		}
		
		
		public int size(){ return nextIdx; }
		
		
		
		
		/**
		 * Appends a new binding when var is unbound. The arrays do not grow, so more distinct
		 * variables than maxVars throws ArrayIndexOutOfBoundsException.
		 */
		public boolean unify(Variable var, Term term){
			assert term instanceof Constant;
			int idxv = getIndex(var);
			if(idxv>=0){
				assert idxv<nextIdx;
				return terms[idxv].equals(term);
			}else{
				vars[nextIdx] = var;
				terms[nextIdx] = (Constant)term;
				nextIdx++;
				return true;
			}
		}
		
		
		public boolean contains(Variable var){
			if(getIndex(var)>=0) return true;
			return false;
		}
		
		
		
		public Constant getValue(Variable var){
			int idxv = getIndex(var);
			if(idxv<0) return null;
			assert idxv<nextIdx;
			return terms[idxv];
		}
		
		
		public Set<Variable> getVars(){
			Set<Variable> result = new HashSet<Variable>(nextIdx*2+1);
			for(int v = nextIdx-1; v>=0; v--) result.add(vars[v]);
			return result;
		}
		
		/**
		 * Entries past nrVars are left in place but ignored, and the next unify overwrites them.
		 */
		public void revertTo(int nrVars){
			assert nrVars>=0 && nrVars<=this.nextIdx;
			nextIdx = nrVars;	//only the first nrVars entries of vars and terms are considered valid
		}
		
		
		/**A grounding s is equal to this one if it has exactly the same bindings for the same
		 * variables, i.e. they have the same number of bindings, and the same values for the
		 * same variables.*/
		@Override
		public boolean equals(Grounding s){
			// Equal sizes plus a match for every binding here means both hold the same bindings.
			if(this.nextIdx != s.size()) return false;
			for(int v = nextIdx-1; v>=0; v--){
				if(!terms[v].equals(s.getValue(vars[v]))) return false;
			}
			return true;
		}
		
		
		@Override
		public int hashCode(){
			// The size picks the starting prime, e.g. 9 bindings gives primes[9 & 7] = primes[1] =
			// 953. The sum of products does not depend on binding order.
			int hv = primes[nextIdx & 7];
			for(int v = nextIdx-1; v>=0; v--){
				hv += terms[v].hashCode()*vars[v].hashCode();
			}
			return hv & Integer.MAX_VALUE;
		}
		
		@Override
		public String toString(){
			if(nextIdx==0) return "{}";
			String result = "{";
			result += vars[0].toString()+"->"+terms[0];
			for(int v = 1; v<nextIdx; v++) result += ","+vars[v]+"->"+terms[v];
			return result+'}';
		}
		
		
		/**
		 * Compares by identity, so a binding is found only for the very same Variable instance.
		 */
		private int getIndex(Variable var){
			for(int v = nextIdx-1; v>=0; v--){
				if(vars[v] == var) return v;
			}
			return -1;
		}
		
		
	}
	
	
	
	//------------------------------------------------------------------------------------------------------------
	
	
	/**Construct a new ActionType. All arguments must be non-null; after the name they enumerate the
	 * parameters, negative preconditions, positive preconditions, negative effects and positive effects,
	 * respectively. The collections of negative and positive effects must be disjoint.*/
	public ActionType(NamedSymbol name, List<Variable> vars, List<Atom> negP, List<Atom> posP, List<Atom> negE, List<Atom> posE){
		this.name = name;
		params = new Variable[vars.size()];
		vars.toArray(params);
		negativePreconds = new Atom[negP.size()];
		negP.toArray(negativePreconds);
		positivePreconds = new Atom[posP.size()];
		posP.toArray(positivePreconds);
		negativeEffects = new Atom[negE.size()];
		negE.toArray(negativeEffects);
		positiveEffects = new Atom[posE.size()];
		posE.toArray(positiveEffects);
		// & binds looser than +, so the mask covers the whole sum and the hash is never negative.
		// The name and the parameters do not enter the hash.
		hashValue = (Arrays.hashCode(negativePreconds)*Arrays.hashCode(positivePreconds)) +
					(Arrays.hashCode(negativeEffects)*Arrays.hashCode(positiveEffects))
					& Integer.MAX_VALUE;
		assert(isValid());
	}
	
	
	/**Build a strip operator from the given parameters, preconditions and effects. The parameters
	 * are given as a list, the preconditions are split into negative and positive ones, and the effects
	 * are split into add and delete list. */
	public ActionType(NamedSymbol name, List<Variable> vars, Collection<Literal> preconds, Collection<Literal> effects){
		this(name, vars, extractAtoms(preconds, false), extractAtoms(preconds, true), extractAtoms(effects, false), extractAtoms(effects, true));
	}
	
	/**Clone is prohibited*/
	@Override
	protected ActionType clone() throws CloneNotSupportedException{
		throw new CloneNotSupportedException();
	}
	
	
	
	
	public final NamedSymbol getName(){ return name; }
	
	/**
	 * These getters return the internal arrays. Changing them changes this action type and leaves
	 * hashValue stale.
	 */
	public final Variable[] getParameters(){ return params; }
	
	public final Atom[] getNegativePreconditions(){ return negativePreconds; }
	public final Atom[] getPositivePreconditions(){ return positivePreconds; }
	
	
	public final Atom[] getNegativeEffects(){ return negativeEffects; }
	
	public final Atom[] getPositiveEffects(){ return positiveEffects; }
	
	
	
	
	
	public List<Action> getApplicableActions(WorldState state, boolean allowComplements){
		// Heuristics:
		// 1. if a predicate occurs in the preconditions with no applicable groundings, then return
		//    empty list.
		for(Atom pprec : positivePreconds){
			if(state.size(pprec.getPredicate()) == 0) return new ArrayList<Action>(0);
		}
		// 2. if a precondition's predicate has exactly one instance in the state, then ground
		//    the precondition with that instance.
		boolean[] pPrecsUsed = new boolean[positivePreconds.length];
		boolean[] nPrecsUsed = new boolean[negativePreconds.length];
		ArrayGrounding g = addNecessaryBindings(state, pPrecsUsed, nPrecsUsed);
		if(g==null) return new ArrayList<Action>(0);
		Atom[][] precsToDo = getOrderedPreconditions(pPrecsUsed, nPrecsUsed, g.getVars(), state);
		List<Action> result = new LinkedList<Action>();
		// Every positive precondition was settled in addNecessaryBindings. Since isValid requires
		// the positive preconditions to use every parameter, g is then complete.
		if(precsToDo[0]==null){	//all preconditions have already been checked
			// Skips groundings where an add and a delete effect become the same atom, unless
			// complements are allowed.
			if(allowComplements || disjoint(positiveEffects, negativeEffects, g))
				result.add(new Action(this, g, allowComplements));
		}else{
			addApplicableActions(g, precsToDo, 0, state, allowComplements, result);
		}
		return result;
	}
	
	
	
	
	@Override
	public String toString(){
		return "<"+name+" "+Arrays.toString(params)+": + "+Arrays.toString(positivePreconds)+" - "+Arrays.toString(negativePreconds)+":  - "+Arrays.toString(negativeEffects)+" + "+Arrays.toString(positiveEffects)+'>';
	}
	
	
	@Override
	public int hashCode(){
		return hashValue;
	}
	
	
	
	/**
	 * Always returns true so it can sit in an assert; its checks run only when assertions are
	 * enabled.
	 */
	private boolean isValid(){
		//1. all terms are free of function symbols
		assert allFunctionFree(negativePreconds);
		assert allFunctionFree(positivePreconds);
		assert allFunctionFree(negativeEffects);
		assert allFunctionFree(positiveEffects);
		//2. each var declared
		assert allVarsDeclared(negativePreconds, params);
		assert allVarsDeclared(positivePreconds, params);
		assert allVarsDeclared(negativeEffects, params);
		assert allVarsDeclared(positiveEffects, params);
		//4. each declared var is used
		assert allVarsUsed(positivePreconds, params);
		//5. negative and positive effects are disjoint
		assert disjoint(negativeEffects, positiveEffects);
		return true;
	}
	
	
	
	/**
	 * Binds every positive precondition whose predicate has exactly one instance in the state,
	 * since that instance is the only possible match. Returns null as soon as no action can apply.
	 * The caller has already made sure each such predicate has at least one instance.
	 */
	private ArrayGrounding addNecessaryBindings(WorldState state, boolean[] pPrecsUsed, boolean[] nPrecsUsed){
		ArrayGrounding g = new ArrayGrounding(this.params.length);
		for(int p = positivePreconds.length-1; p>=0; p--){
			if(state.size(positivePreconds[p].getPredicate()) == 1){
				pPrecsUsed[p] = true;
				if(!positivePreconds[p].unify(state.iterator(positivePreconds[p].getPredicate()).next(), g)) return null;
			}
		}
		//try to verify fully ground preconditions immediately
		for(int p = positivePreconds.length-1; p>=0; p--){
			if(!pPrecsUsed[p] && fullyGrounded(positivePreconds[p], g)){
				if(!state.entails(positivePreconds[p].clone(g))) return null;
				else pPrecsUsed[p] = true;
			}
		}
		for(int p = negativePreconds.length-1; p>=0; p--){
			if(fullyGrounded(negativePreconds[p], g)){
				if(!state.falsifies(negativePreconds[p].clone(g))) return null;
				else nPrecsUsed[p] = true;
			}
		}
		return g;
	}
	
	
	/**Gets the precondition atoms in an ordering suitable for instantiation by iterated
	 * assimilation. In other words, a top-down, depth-first, backtracking-based, lazy instantiation
	 * algorithm can now produce the complete set of groundings that satisfy all preconditions.*/
	private Atom[][] getOrderedPreconditions(boolean[] pPrecsUsed, boolean[] nPrecsUsed, Set<Variable> bound, WorldState state){
		// Layout: pairs of rows, terminated by null. An even row holds a binding atom at 0, then
		// positive checks that are fully bound once it is matched. The odd row after it holds the
		// negative checks that become fully bound then. Each positive precondition opens at most
		// one pair, so 2n rows plus the null end always fit.
		Atom[][] precsToDo = new Atom[positivePreconds.length*2+1][];	//the extra slot stays null to mark the end
		int nextPTD = 0;
		int bpci; //bound predicate count index
		// Greedy order: always bind next the unused positive precondition whose predicate has the
		// fewest instances in the state, to keep branching low.
		while(true){
			//find precondition p that minimizes heuristic
			int besth = Integer.MAX_VALUE;
			int bestp = -1;
			for(int p = positivePreconds.length-1; p>=0; p--){
				if(!pPrecsUsed[p]){
					int hp = state.size(positivePreconds[p].getPredicate());
					if(hp < besth){ besth = hp; bestp = p; }
				}
			}
			if(bestp<0) break;
			//1. add p as a binding atom to precsToDo, and note that all variables
			//   in p are now bound
			precsToDo[nextPTD] = new Atom[positivePreconds.length+1];
			precsToDo[nextPTD][0] = positivePreconds[bestp];
			pPrecsUsed[bestp] = true;
			// Relies on every argument being a Variable; a constant argument would throw
			// ClassCastException here.
			for(Term arg : positivePreconds[bestp].getArguments()) bound.add((Variable)arg);
			//2. find all other positive preconditions that now contain only bound variables,
			//   and add them as checks
			bpci = 1;
			for(int p = positivePreconds.length-1; p>=0; p--){
				if(!pPrecsUsed[p] && bound.containsAll(positivePreconds[p].getFreeVariables())){
					precsToDo[nextPTD][bpci++] = positivePreconds[p];
					pPrecsUsed[p] = true;
				}
			}
			nextPTD++;
			//3. find all the negative literals that are now fully instantiated
			precsToDo[nextPTD] = new Atom[negativePreconds.length+1];
			bpci = 0;
			for(int p = negativePreconds.length-1; p>=0; p--){
				if(!nPrecsUsed[p] && bound.containsAll(negativePreconds[p].getFreeVariables())){
					precsToDo[nextPTD][bpci++] = negativePreconds[p];
					nPrecsUsed[p] = true;
				}
			}
			nextPTD++;
		}
		return precsToDo;
	}
	
	
	/**
	 * Depth-first over the rows built by getOrderedPreconditions, starting at an even index.
	 * Bindings added at this level are undone before each candidate atom, so g is shared down the
	 * recursion.
	 */
	private void addApplicableActions(ArrayGrounding g, Atom[][] precs, int idx, WorldState state, boolean allowComplements, List<Action> acts){
		assert precs[idx]!=null;
		int bpci;	//bound predicate count index
		int varsBound = g.size();
		Iterator<Atom> atomI = state.iterator(precs[idx][0].getPredicate());
		//for each binding of variables that makes positive precondition true
		nextAtom:
		while(atomI.hasNext()){
			//undo the bindings made for the previous atom
			g.revertTo(varsBound);
			final Atom atom = atomI.next();
			if(precs[idx][0].unify(atom, g)){
				//check positive precondition
				bpci = 1;
				while(precs[idx][bpci]!=null){
					final Atom prec = precs[idx][bpci++];
					assert fullyGrounded(prec, g);
					if(!state.entails(prec.clone(g))) continue nextAtom;		//this binding is no good
				}
				//check negative precondition
				bpci = 0;
				while(precs[idx+1][bpci]!=null){
					final Atom prec = precs[idx+1][bpci++];
					assert fullyGrounded(prec, g);
					if(!state.falsifies(prec.clone(g))) continue nextAtom;		//this binding is no good
				}
				//if there are more positive preconditions, get them too
				if(precs[idx+2]!=null){
					addApplicableActions(g, precs, idx+2, state, allowComplements, acts);
				}else if(allowComplements || disjoint(positiveEffects, negativeEffects, g)){	//add applicable action
					// g is cloned because the loop and the callers keep changing it after this
					// action is stored.
					Action newAct = new Action(this,g.clone(),allowComplements);
					assert !acts.contains(newAct);
					acts.add(newAct);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Tests whether grounding makes two atoms equal, e.g. p(x) and p(y) with x and y bound to the
	 * same constant.
	 */
	public static boolean disjoint(Atom[] atoms1, Atom[] atoms2, Grounding g){
		Set<Atom> check = new HashSet<Atom>();
		for(Atom atom : atoms1) check.add(atom.clone(g));
		for(Atom atom : atoms2) if(check.contains(atom.clone(g))) return false;
		return true;
	}
	
	

	public static boolean fullyGrounded(Atom atom, Grounding g){
		for(Term arg : atom.getArguments()) if(!g.contains((Variable)arg)) return false;
		return true;
	}
	
	
	/**
	 * Compares the set size with the total length, so a duplicate inside one array also gives
	 * false. For example, [p, p] and [] yield set size 1 against 2.
	 */
	static protected boolean disjoint(Atom[] atoms1, Atom[] atoms2){
		Set<Atom> check = new HashSet<Atom>();
		for(Atom atom : atoms1) check.add(atom);
		for(Atom atom : atoms2) check.add(atom);
		if(check.size() == atoms1.length + atoms2.length) return true;
		else return false;
	}
	
	
	static protected int nrVarsUnground(Atom atom, Grounding g){
		int ugvars = 0;
		for(Term arg : atom.getArguments()) if(!g.contains((Variable)arg)) ugvars++;
		return ugvars;
	}

	

	
	///////////////////////////////
	
	
	
	private static boolean allFunctionFree(Atom[] atoms){
		for(Atom atom : atoms) if(!atom.isFunctionFree()) return false;
		return true;
	}
	
	private static boolean allVarsDeclared(Atom[] atoms, Variable[] declared){
		for(Atom atom : atoms) for(Variable var : atom.getFreeVariables()) if(!containsVar(declared, var)) return false;
		return true;
	}
	
	private static boolean allVarsUsed(Atom[] atoms, Variable[] declared){
		Set<Variable> unbound = new HashSet<Variable>(declared.length*2);
		for(Variable var : declared) unbound.add(var);
		for(Atom atom : atoms){
			unbound.removeAll(atom.getFreeVariables());
		}
		return unbound.isEmpty();
	}
	
	private static boolean containsVar(Variable[] vars, Variable elt){
		for(Variable var : vars) if(var.equals(elt)) return true;
		return false;
	}
	
	/**
	 * sign true selects positive literals, false negative ones.
	 */
	private static List<Atom> extractAtoms(Collection<Literal> lits, boolean sign){
		List<Atom> result = new ArrayList<Atom>(lits.size());
		for(Literal lit : lits){
			if(lit.isPositive()==sign)result.add(new Atom(lit.getPredicate(),lit.getArguments()));
		}
		return result;
	}
	
}
