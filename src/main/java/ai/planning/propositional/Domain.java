package ai.planning.propositional;

import ai.krr.NamedSymbol;
import ai.krr.propositions.Atom;

import inf.compilers.ExpressivenessException;
import inf.compilers.SyntaxAdaptable;
import inf.compilers.SyntaxAdaptor;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title: Domain</p>
 *
 * <p>Description: The implementation of the {@link ai.planning.Domain},
 * the equivalent of an operator library, for {@link Atom}. In
 * addition, it computes successor states for forward search and
 * regressed sub-goals for backward search.
 * </p>
 */
public class Domain implements ai.planning.Domain<Atom>, SyntaxAdaptable {

	// class variables
	protected static Map<NamedSymbol,Domain> allDomains;

	static {
		// Every constructed domain is registered here by name. A later domain with the same name
		// replaces the earlier entry.
		allDomains = new HashMap<NamedSymbol,Domain>();
	}

	protected static SyntaxAdaptor<Domain> ioAdaptor; // reader and writer used by default
	static {
		ioAdaptor = new PplDomainAdaptor();
	}

	// field variables
	/**
	 * Name of this domain that is used as global identifier.
	 */
	protected final NamedSymbol name;

	/**
	 * The operators in this library.
	 */
	protected List<ActionType> operators;

	private Map<NamedSymbol, ActionType> nameMap;

	/**
	 * The basic constructor of a domain consisting of a named term and
	 * a collection of actions.
	 * @param name The name as unique global key
	 * @param ops The operators belonging to this domain
	 */
	public Domain(NamedSymbol name, Collection<ActionType> ops) {

		this.nameMap = new HashMap<NamedSymbol, ActionType>();
		this.name = name;
		// The collection is copied, so later changes to the caller's collection are not seen.
		operators = new ArrayList<ActionType>(ops);
		for (ActionType op : operators) {
			// Operator names must be unique. With assertions off, the later duplicate wins in
			// nameMap while the list keeps both.
			assert !nameMap.containsKey(op.name);
			nameMap.put(op.name, op);
		}

		// Registers this domain as the last step of construction. Any previous domain of that name
		// is no longer reachable through allDomains.
		allDomains.put(name, this);

	} // constructor

	/**
	 * Another constructor from an array of actions.
	 * @param name The name as unique global key
	 * @param ops The operators belonging to this domain
	 */
	public Domain(NamedSymbol name, ActionType... ops) {

		this(name, Arrays.asList(ops));

	} // constructor

	protected Domain clone() throws CloneNotSupportedException {

		throw new CloneNotSupportedException();
	}

	/**
	 * Returns the name of this domain.
	 */
	public final NamedSymbol getName() {
		return name;
	}

	/**
	 * Operators belonging to this domain.
	 */
	public List<ActionType> getOperators() {

		// Returns the live list. Adding or removing through it bypasses nameMap, so getOperator no
		// longer matches.
		return operators;

	} // getOperators()

	public ActionType getOperator(NamedSymbol name) {
		return nameMap.get(name);
	}

	public void write(Writer w, SyntaxAdaptor sa) throws ExpressivenessException, IOException {

		sa.write(this, w);

	}

	public void prettyPrint(int indent, Writer w, SyntaxAdaptor sa) throws ExpressivenessException, IOException {

		sa.prettyPrint(indent, this, w);

	}

	/**
	 * Returns the set of all successor states to the given one.
	 * That is, every applicable operator of the domain is applied to the
	 * given state and the resulting world states are collected.
	 *
	 * @param state WorldState the state before
	 * @return Set of all successor states
	 */
	public Set<WorldState> getSuccessors(WorldState state) {

		// A set, so operators that lead to the same state yield only one successor.
		Set<WorldState> result = new HashSet<WorldState>();

		/*
		 * Apply all domain actions for the given state
		 */
		for (ActionType aType : operators) {
			// A fresh unlabeled action per operator, used only to test and apply the operator.
			Action action = new Action(aType);
			if (action.isApplicableIn(state))
				result.add(action.applyIn(state));
		}

		return result;

	} // getSuccessors

	/**
	 * Returns the set of all successor states to the ones given.
	 *
	 * @param states The set of states
	 * @return Set the successor sets
	 */
	public Set<WorldState> getSuccessors(Set<WorldState> states) {

		Set<WorldState> result = new HashSet<WorldState>();

		for (WorldState state: states) {

			Set<WorldState> successors = getSuccessors(state);

			result.addAll(successors);

		}

		return result;

	} // getSuccessors

	/**
	 * Returns the sets of all predecessor states to the given goal.
	 * That is, the regression with the operators of the domain.
	 *
	 * @param goal Goal the goal after
	 * @return Set of all such predecessor goals
	 */
	public Set<Goal> getSubGoals(Goal goal) {

		Set<Goal> result = new HashSet<Goal>();

		/*
		 * Regress the given goal over all relevant domain actions
		 */
		for (ActionType aType : operators) {
			// As in getSuccessors, a throwaway unlabeled action. Sub-goals that turn out equal are
			// merged by the result set.
			Action action = new Action(aType);
			if (goal.isRelevant(action))
				result.add(goal.regress(action));
		}

		return result;

	} // getSubGoals

	/**
	 * Returns the sets of all predecessor states to the given goals.
	 */
	public Set<Goal> getSubGoals(Set<Goal> goals) {

		Set<Goal> result = new HashSet<Goal>();

		/*
		 * For all partial goals
		 */
		for (Goal goal : goals) {
			result.addAll(getSubGoals(goal));
		}

		return result;

	} // getSubGoals


	public void writeToFile(File file) throws IOException, ExpressivenessException {

		Writer out = new FileWriter(file);
		try {
			ioAdaptor.prettyPrint(0, this, out);
		} finally {
			out.close();
		}

	}

	public String toString() {
		try {
			StringWriter w = new StringWriter();
			ioAdaptor.write(this, w);
			w.close();
			return w.toString();
		} catch (ExpressivenessException e) {
			e.printStackTrace();
			// Null is returned when the syntax cannot express this domain.
			return null;
		} catch (IOException e) {
			// A StringWriter does no real I/O, so an IOException is not expected here.
			throw new UnknownError(); // this should never happen
		}
	}

	public int hashCode() {

		// Clearing the sign bit keeps the hash non-negative.
		return operators.hashCode() & Integer.MAX_VALUE ;

	} // hashCode()


	public static void setSyntax(SyntaxAdaptor<Domain> sa) {
		assert sa != null;
		// Changes the syntax used by toString, writeToFile and readFromFile for every domain.
		ioAdaptor = sa;
	}

	public static Domain read(Reader r, SyntaxAdaptor<Domain> sa) throws ExpressivenessException, ParseException, IOException {

		return sa.read(r);

	}

	public static Domain readFromFile(File file) throws ExpressivenessException, ParseException, IOException {

		Reader in = new FileReader(file);
		try {
			return ioAdaptor.read(in);
		} finally {
			in.close();
		}

	}

}
