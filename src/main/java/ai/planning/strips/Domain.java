package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;
import ai.planning.strips.extensible.Extension;

import inf.compilers.ExpressivenessException;
import inf.compilers.SyntaxAdaptable;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Domain class represents planning domains for STRIPS planning.
 * 
 * A domain has a name, a list of operators and the sets of fluent and static
 * relations derived from them. Moreover, the domain class offers static
 * methods to look up and read domains.
 * 
 */
public class Domain implements ai.planning.Domain<Atom>, SyntaxAdaptable {

	/**
	 * Map of all created domains by their name
	 */
	private static Map<NamedSymbol, Domain> allDomains = new HashMap<>();

	/**
	 * The name of this domain. It is a unique identifier.
	 */
	protected NamedSymbol name;

	/**
	 * The list of operators available in this domain.
	 */
	protected List<ActionType> operators;

	/**
	 * All the relations in the domain that are changed by at least one of the
	 * operators.
	 */
	protected Set<NamedSymbol> fluentRelations;

	/**
	 * All the relations used in preconditions that are never changed by any
	 * of the operators.
	 */
	protected Set<NamedSymbol> staticRelations;

	/**
	 * The type system of this domain.
	 */
	protected DomainTypeSystem types = null;

	/**
	 * The list of planner extensions to use on this domain.
	 */
	protected Map<Class<? extends Extension>, Extension> extensions = new HashMap<>();

	// -----------------------------------------------------------------------
	// Constructors and de-constructors
	// -----------------------------------------------------------------------

	/**
	 * Creates a new STRIPS planning domain.
	 * 
	 * @param ops
	 *            The list of operators to use.
	 */
	public Domain(NamedSymbol name, List<ActionType> ops) {

		// initialize name
		this.name = name;

		// initialize list of operators
		this.operators = ops;

		// caluculate fluents and static relations
		this.computeFluentsAndStatics();

		// register in the map
		if (name != null) {
			// The operator list is kept by reference, and fluents and statics are computed only
			// once, here. Later changes to the list are not reflected in them. A domain with the
			// same name that is created later replaces this one in the registry, and unnamed
			// domains are never registered.
			allDomains.put(name, this);
		}

	}

	/**
	 * Creates a new STRIPS planning domain.
	 * 
	 * @param ops
	 *            The list of operators to use.
	 */
	public Domain(NamedSymbol name, ActionType... ops) {

		// initialize name
		this.name = name;

		// initialize list of operators
		this.operators = new ArrayList<>(ops.length);
		// The varargs array is copied into a new ArrayList, so the domain owns its list.
		for (int i = 0; i < ops.length; i++) {
			this.operators.add(ops[i]);
		}

		// caluculate fluents and static relations
		this.computeFluentsAndStatics();

		// register in the map
		if (name != null) {
			allDomains.put(name, this);
		}

	}

	/**
	 * Domains cannot be cloned; this always throws.
	 */
	protected Domain clone()
			throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	// -----------------------------------------------------------------------
	// Output methods
	// -----------------------------------------------------------------------

	public void write(Writer w, SyntaxAdaptor sa)
			throws ExpressivenessException, IOException {

		// write the domain
		sa.write(this, w);

	}

	public void prettyPrint(int indent, Writer w, SyntaxAdaptor sa)
			throws ExpressivenessException, IOException {

		// write the domain
		sa.prettyPrint(indent, this, w);

	}

	// -----------------------------------------------------------------------
	// Reading and accessing elements from a domain
	// -----------------------------------------------------------------------

	/**
	 * Returns the name of this domain.
	 * 
	 * @return The name of this domain.
	 */
	public NamedSymbol getName() {
		return this.name;
	}

	/**
	 * Returns the list of operators defined in this domain.
	 * 
	 * @return The list of operators defined in this domain.
	 */
	public List<ActionType> getOperators() {
		return this.operators;
	}

	public ai.planning.ActionType<Atom> getOperator(NamedSymbol name) {
		for (ActionType op : this.operators) {
			// Names are compared by reference, so the caller must pass the same NamedSymbol
			// instance the operator holds.
			if (op.name == name) {
				return op;
			}
		}

		// return null if the action type cannot be found
		return null;

	}

	/**
	 * Returns the set of all relations that are not affected by any of the
	 * operators.
	 * 
	 * @return The set of all relations that are not affected by any of the
	 *         operators.
	 * @invar |{ operator: ∃f∈operator.effect: f.relation∈result }| = 0
	 */
	public Set<NamedSymbol> getStaticRelations() {
		return staticRelations;
	}

	/**
	 * Returns the set of all relations that are affected by the operators in
	 * this domain.
	 * 
	 * @return The set of all relations that are affected by the operators in
	 *         this domain.
	 * @invar |{ operator: ∃f∈operator.effect: f.relation∈result }| >= 0
	 */
	public Set<NamedSymbol> getFluentRelations() {
		return this.fluentRelations;
	}

	/**
	 * Returns the extension of the domain with the specified type.
	 * 
	 * @return The extension of the domain with the specified type.
	 * @invar ¬(∃ext∈Extension: type.equals(ext.getClass) ∧
	 *        ∃ext:this.extensions) → result = ext)
	 */
	public Extension getExtension(Class<? extends Extension> type) {
		// The lookup uses the exact runtime class given to useExtension; passing a superclass or
		// interface returns null.
		return this.extensions.get(type);
	}

	/**
	 * Uses the specified extension on the domain.
	 * 
	 * @param extension
	 *            The extension to use on the domain.
	 * @post extensions[ext.getClass()] == extension
	 */
	public void useExtension(Extension extension) {
		// At most one extension per concrete class; using another of the same class replaces the
		// earlier one.
		this.extensions.put(extension.getClass(), extension);
	}

	// -----------------------------------------------------------------------
	// Type information of the domain
	// -----------------------------------------------------------------------

	public Set<DomainType> getDomainTypes() {
		// The first call to either type accessor triggers the full type inference.
		return this.getDomainTypeSystem().allTypes;
	}

	public DomainType[] getSignature(NamedSymbol relation) {
		// Returns null for a relation that occurs in no operator.
		return this.getDomainTypeSystem().predicateTypes.get(relation);
	}

	// -----------------------------------------------------------------------
	// General class methods
	// -----------------------------------------------------------------------

	/**
	 * Compares this object with the provided object for equality. To no big
	 * surprise, this method will return true if and only if this and other
	 * reference the same object.
	 * 
	 * @param other
	 *            The object to compare to.
	 * @return A boolean indicating whether this and other are equal.
	 * 
	 * @post result == (other == this)
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a hash code for this object.
	 * 
	 * @return A hash code for this object.
	 * 
	 * @post result >= 0
	 */
	public int hashCode() {

		// just the hashcode of the list of operators in this domain
		return operators.hashCode() & 0x7FFFFFFF;
	}

	/**
	 * Returns a string representation of this domain. The string representation
	 * is just the string representation of the list of contained operators.
	 * 
	 * @return A string representation of this domain.
	 */
	public String toString() {
		return this.operators.toString();
	}

	// -----------------------------------------------------------------------
	// Computation of the STRIPS information
	// -----------------------------------------------------------------------

	protected DomainTypeSystem getDomainTypeSystem() {

		// return the type system if it was calculated
		if (this.types != null) {
			// The type system is built once and cached; it is not rebuilt if the operators change.
			return this.types;
		}

		// calculate and return the type system
		this.types = new DomainTypeSystem(this);
		return this.types;

	}

	private void computeFluentsAndStatics() {

		// computation of all static relations
		this.staticRelations = new HashSet<>();
		for (ActionType op : this.operators) {
			for (Atom atom : op.negativePreconds) {
				this.staticRelations.add(atom.getPredicate());
			}
			for (Atom atom : op.positivePreconds) {
				this.staticRelations.add(atom.getPredicate());
			}
		}

		// remove all those relations which are actually fluents and add all
		// relations which are affected
		this.fluentRelations = new HashSet<>();
		// This loop must run only after every operator's preconditions are in staticRelations.
		// Removing as we go would let a later operator's precondition re-add a relation that an
		// earlier operator already changes. A relation that appears only in effects becomes fluent
		// but is never static.
		for (ActionType op : this.operators) {
			for (Atom atom : op.negativeEffects) {
				this.staticRelations.remove(atom.getPredicate());
				this.fluentRelations.add(atom.getPredicate());
			}
			for (Atom atom : op.positiveEffects) {
				this.staticRelations.remove(atom.getPredicate());
				this.fluentRelations.add(atom.getPredicate());
			}
		}

	}

	public static Domain forName(NamedSymbol name) {
		// Returns null if no domain with this name has been constructed.
		return allDomains.get(name);
	}

	public static Domain read(Reader r, SyntaxAdaptor<Domain> sa)
			throws ExpressivenessException, ParseException, IOException {
		return sa.read(r);
	}

	// -----------------------------------------------------------------------
	//
	// TYPE SYSTEM SUBCLASS
	//
	// -----------------------------------------------------------------------
	protected static class DomainTypeSystem {

		protected Domain domain;

		protected Set<DomainType> allTypes = new HashSet<>();

		protected Map<PredicateArgNrPair, DomainType> argToType = new HashMap<>();

		/**
		 * Keyed by the Variable objects across all operators, so two operators that use equal
		 * variables share a type for them.
		 */
		protected Map<Variable, DomainType> varTypes = new HashMap<>();

		protected Map<NamedSymbol, DomainType[]> predicateTypes = new HashMap<>();

		protected DomainTypeSystem(Domain domain) {
			// Signatures read varTypes, so all type merging has to be finished before
			// inferPredicateSignatures runs. Otherwise earlier signatures could hold types that a
			// later merge replaces.
			this.domain = domain;

			// infer all types from the domain
			this.inferDomainTypes();

			// infer all signatures
			this.inferPredicateSignatures();

		}

		private void inferDomainTypes() {

			// loop over all occurrences of predicates in each of the
			// operators
			for (ActionType aType : this.domain.operators) {

				// loop over all pres/effs and infer for all atoms
				for (Atom atom : aType.negativePreconds) {
					this.inferDomainTypes(atom);
				}
				for (Atom atom : aType.positivePreconds) {
					this.inferDomainTypes(atom);
				}
				for (Atom atom : aType.negativeEffects) {
					this.inferDomainTypes(atom);
				}
				for (Atom atom : aType.positiveEffects) {
					this.inferDomainTypes(atom);
				}

			}

		}

		private void inferDomainTypes(Atom atom) {

			NamedSymbol predicate = atom.getPredicate();
			Term[] args = atom.getArguments();

			// loop over all arguments
			for (int i = args.length - 1; i >= 0; i--) {

				// Each (predicate, argument index) position belongs to exactly one DomainType.
				// Types are merged whenever one variable links two positions, so the types end up
				// as the connected groups of positions.
				PredicateArgNrPair posRef = new PredicateArgNrPair(predicate, i);
				DomainType posType = argToType.get(posRef);
				// Every argument of every precondition and effect atom must be a Variable; any
				// other Term fails this cast with a ClassCastException.
				Variable var = (Variable) args[i];
				DomainType varType = varTypes.get(var);

				// The variable has no type yet, so it takes the position's type, creating a new
				// type for a position seen for the first time.
				if (varType == null) {

					if (posType == null) {
						posType = new DomainType(posRef);
						allTypes.add(posType);
						argToType.put(posRef, posType);
					}

					// posType is now not null
					varTypes.put(var, posType);

				} else {

					// The variable already has a type but the position has none, so the position
					// joins the variable's type.
					if (posType == null) {
						// Add this position to the type of the variable
						varType.occurances.add(posRef);
						argToType.put(posRef, varType);

					} else if (varType != posType) {
						// Merge posType and varType into posType
						posType.occurances.addAll(varType.occurances);
						// The two types differ. Every position and every variable of varType is
						// moved to posType, and varType is dropped from allTypes so that no stale
						// type is reported. Example: if variable x has type {at-0} and now fills
						// in-1, which has type {in-1}, then {in-1} absorbs at-0 and x is remapped.
						for (PredicateArgNrPair pair : varType.occurances) {
							argToType.put(pair, posType);
						}
						for (Variable opvar : varTypes.keySet()) {
							if (varTypes.get(opvar) == varType) {
								varTypes.put(opvar, posType);
							}
						}

						// delete the remainder
						allTypes.remove(varType);
					}

				}
			}

		}

		private void inferPredicateSignatures() {

			// loop over all occurrences of predicates in each of the
			// operators
			for (ActionType aType : this.domain.operators) {

				// loop over all pres/effs and infer for all atoms
				for (Atom atom : aType.negativePreconds) {
					this.inferPredicateSignatures(atom);
				}
				for (Atom atom : aType.positivePreconds) {
					this.inferPredicateSignatures(atom);
				}
				for (Atom atom : aType.negativeEffects) {
					this.inferPredicateSignatures(atom);
				}
				for (Atom atom : aType.positiveEffects) {
					this.inferPredicateSignatures(atom);
				}

			}

		}

		private void inferPredicateSignatures(Atom atom) {

			NamedSymbol predicate = atom.getPredicate();
			Term[] args = atom.getArguments();
			// The first atom seen for a predicate fixes its signature. Every later atom must match
			// it in arity and in the identity of each argument's type, or an AssertionError is
			// thrown.
			DomainType[] signature = predicateTypes.get(predicate);

			if (signature == null) {
				signature = new DomainType[args.length];
				for (int i = 0; i < signature.length; i++) {
					// After full inference this is the type shared by all positions this variable
					// fills.
					signature[i] = varTypes.get(args[i]);
				}
				predicateTypes.put(predicate, signature);
			} else {

				// test all the elements in the atom
				if (signature.length != args.length) {
					throw new AssertionError();
				}
				for (int i = 0; i < signature.length; i++) {
					if (signature[i] != varTypes.get(args[i])) {
						throw new AssertionError();
					}
				}

			}

		}

	}

	// -----------------------------------------------------------------------
	//
	// Helper classes and structures
	//
	// -----------------------------------------------------------------------

	/**
	 * Class PredicateArgNrPair represents a certain argument position for a
	 * given predicate. Its purpose is to be used as a key object in a HashMap.
	 * 
	 * @invar |predicate| > 0
	 * @invar argNr >= 0
	 */
	protected static class PredicateArgNrPair {

		protected NamedSymbol predicate;

		protected int argNr;

		public PredicateArgNrPair(NamedSymbol pred, int nr) {
			predicate = pred;
			argNr = nr;
		}

		public boolean equals(Object obj) {
			// Any object that is not a PredicateArgNrPair causes a ClassCastException, and
			// predicates are compared by reference.
			PredicateArgNrPair other = (PredicateArgNrPair) obj;

			// test equality of name and argument nr
			if (predicate == other.predicate && argNr == other.argNr) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			// Example: argument 2 of a predicate whose hash is 100 hashes to 102. Reference-equal
			// predicates have equal hashes, which keeps this consistent with equals.
			return predicate.hashCode() + argNr;
		}

		public String toString() {
			return predicate.toString() + '-' + Integer.toString(argNr);
		}

	}

	/**
	 * Represents a certain type in the system that gets inferred from the data
	 * model.
	 * 
	 * @invar All occurances must reference the same domain type.
	 */
	public static class DomainType {

		/**
		 * All occurances in a relation that belong to this type.
		 */
		protected Set<PredicateArgNrPair> occurances = new HashSet<>();

		/**
		 * The constructor that intializes the sets.
		 * 
		 * @param pair
		 *            The first argument position that belongs to this domain
		 *            type.
		 */
		public DomainType(PredicateArgNrPair pair) {
			occurances.add(pair);
		}

		/**
		 * Returns a string representation of this domaintype, using the
		 * string-representation of all symbols it contains.
		 * 
		 * @return A string representation of this domaintype, using the
		 *         string-representation of all symbols it contains.
		 */
		public String toString() {
			return super.toString().substring(26) + occurances;
		}

	}

}
