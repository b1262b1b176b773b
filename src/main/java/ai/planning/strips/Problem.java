/*
 * Holds a STRIPS planning problem: a domain, an initial world state and a goal, plus an optional
 * name. Reading and writing are delegated to whatever SyntaxAdaptor is passed in. A map between
 * objects and domain types is built from the initial state's atoms on the first getInstances call
 * and then cached. An object takes the type of the argument position where it is first met.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.Term;

import inf.compilers.ExpressivenessException;
import inf.compilers.SyntaxAdaptable;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Problem implements ai.planning.Problem<Atom>, SyntaxAdaptable {
	
	protected Domain domain;
	protected WorldState initialState;
	protected Goal goal;
	
	/* optional fields */
	protected NamedSymbol name = null;
	/**
	 * Built once, on first use, and not rebuilt afterwards, even if the initial state's atoms
	 * change.
	 */
	protected ObjectTypeSystem types = null;
	
	public Problem(Domain domain, WorldState state, Goal goal) {
		this.domain = domain;
		this.initialState = state;
		this.goal = goal;
	}
	
	protected Problem clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public Domain getDomain() {
		return domain;
	}
	
	public WorldState getInitialState() {
		return initialState;
	}
	
	public Goal getGoal() {
		return goal;
	}
	
	public void write(Writer w, SyntaxAdaptor sa) throws ExpressivenessException, IOException {
		sa.write(this, w);
	}
	
	public void prettyPrint(int indent, Writer w, SyntaxAdaptor sa)
			throws ExpressivenessException, IOException {
		sa.prettyPrint(indent, this, w);
	}
	
	/**
	 * Returns null for a type to which no object was assigned.
	 */
	public Set<NamedSymbol> getInstances(Domain.DomainType type) {
		return getObjectTypeSystem().typeToObjs.get(type);
	}
	
	protected ObjectTypeSystem getObjectTypeSystem() {
		if (types == null)
			types = new ObjectTypeSystem(this);
		return types;
	}
	
	/**
	 * Object.toString's identity string, which PddlProblemAdaptor uses to make up a name for an
	 * unnamed problem.
	 */
	protected String objectString() {
		return super.toString();
	}
	
	/**
	 * Equality is identity alone, so two problems built from the same parts are not equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return false;
	}
	
	public int hashCode() {
		// The sum can overflow, and masking the sign bit keeps the result non-negative.
		return (this.domain.hashCode() + this.initialState.hashCode() + this.goal.hashCode()) & 0x7FFFFFFF;
	}
	
	public String toString() {
		return new StringBuilder()
			.append("<domain: ").append(this.domain.name)
			.append(", init: ").append(this.initialState)
			.append(", goal: ").append(this.goal)
			.append(">")
			.toString();
	}
	
	public static Problem read(Reader r, SyntaxAdaptor<Problem> sa) throws ExpressivenessException,
			ParseException, IOException {
		return sa.read(r);
	}
	
	/**
	 * Maps objects to types and types to objects, using relation signatures and the atoms of the
	 * initial state. Static relations are scanned before fluent ones.
	 */
	protected static class ObjectTypeSystem {
		protected HashMap<NamedSymbol,Domain.DomainType> objToType;
		protected HashMap<Domain.DomainType,Set<NamedSymbol>> typeToObjs;

		protected ObjectTypeSystem(Problem problem) {
			this.objToType = new HashMap<NamedSymbol,Domain.DomainType>();
			this.typeToObjs = new HashMap<Domain.DomainType,Set<NamedSymbol>>();
			for (NamedSymbol relation : problem.domain.staticRelations) {
				Domain.DomainType[] signature = problem.domain.getSignature(relation);
				analyseAtoms(relation, signature, problem.initialState);
			}
			for (NamedSymbol relation : problem.domain.fluentRelations) {
				Domain.DomainType[] signature = problem.domain.getSignature(relation);
				analyseAtoms(relation, signature, problem.initialState);
			}
		}
		
		/**
		 * Each argument must be a Constant holding a NamedSymbol, or the cast fails, and the
		 * signature must have one entry per argument position. Arguments are visited last to
		 * first, and an object keeps its first type. For example, with r(x, y) typed [T1, T2], y
		 * gets T2 and then x gets T1; a later s(y) typed [T3] leaves y as T2.
		 */
		private void analyseAtoms(NamedSymbol rel, Domain.DomainType[] signature, WorldState state) {
			Iterator<Atom> atomi;
			Term[] args;
			NamedSymbol obj;
			Set<NamedSymbol> objs;

			atomi = state.iterator(rel);
			while (atomi.hasNext()) {
				args = atomi.next().getArguments();
				for (int i = args.length-1; i >= 0; i--) {
					obj = (NamedSymbol)((Constant)args[i]).getSymbol();
					
					if (!this.objToType.containsKey(obj)) {
						this.objToType.put(obj, signature[i]);
						objs = this.typeToObjs.get(signature[i]);
						if (objs == null) {
							objs = new HashSet<NamedSymbol>();
							this.typeToObjs.put(signature[i], objs);
						}
						objs.add(obj);
					}
				}
			}
		}
	}
}
