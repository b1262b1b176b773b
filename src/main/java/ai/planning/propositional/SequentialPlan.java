package ai.planning.propositional;

import ai.krr.NameSpace;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**Instances of this class represent sequential plans.
 * In addition to the generic planning methods defined in the Plan interface,
 * this class adds methods for actually constructing plans from scratch.
 * 
 * This class only contains a default implementation of the SyntaxAdaptable interface.
 * Another syntax can be set as default using the setSyntax() method.
 * 
 * @see ai.planning.SequentialPlan
 */
public class SequentialPlan implements ai.planning.SequentialPlan<Atom>, SyntaxAdaptable {
	protected static SyntaxAdaptor<SequentialPlan> ioAdaptor = new PplSequentialPlanAdaptor();

	/**
	 * Shared across all plans and never reset, so labels from assignTo are unique within a run.
	 * Labelling a 3-action plan gives a1 to a3, and the next plan starts at a4.
	 */
	private static long lblCount = 1;

	protected Domain domain;
	/**
	 * Actions in execution order, first to last.
	 */
	protected LinkedList<Action> actions;
	/**
	 * Stays null until assignTo runs or the plan is parsed; getAction asserts it is set.
	 */
	protected Map<NamedSymbol,Action> lblToActionMap = null;
	
	/**Constructs an empty sequential plan with domain <tt>domain</tt>.
	 * 
	 * @param domain The domain in which this plan will be defined.
	 */
	public SequentialPlan(Domain domain) {
		this.domain = domain;
		actions = new LinkedList<Action>();
	}

	/**Clones this sequential plan.
	 * 
	 * @return A clone of this plan.
	 */
	@Override
	protected SequentialPlan clone() {
		// Shallow copy: the clone gets a new list of the same Action objects and the same domain,
		// but no label map, so getAction on it needs assignTo first.
		SequentialPlan result = new SequentialPlan(domain);
		result.actions.addAll(actions);
		return result;
	}

	/**Writes this sequential plan to an output stream.
	 * 
	 * @param w The Writer to write the plan to.
	 * @param sa The syntax to use for this output.
	 * @throws ExpressivenessException If the plan cannot be expressed in the given syntax.
	 * @throws IOException If an I/O-error occurred while writing to the stream.
	 */
	public void write(Writer w, SyntaxAdaptor sa)
	throws ExpressivenessException, IOException {
		sa.write(this,w);
	}

	/**Pretty-prints this sequential plan to an output stream in the current syntax, 
	 * with optional indentation on each line.
	 * 
	 * @param indent The number of indent levels.
	 * @param w The Writer to write the plan to.
	 * @param sa The syntax to use for this output.
	 * @throws ExpressivenessException If the plan cannot be expressed in the given syntax.
	 * @throws IOException If an I/O-error occurred while writing to the stream.
	 */
	public void prettyPrint(int indent, Writer w, SyntaxAdaptor sa)
	throws ExpressivenessException, IOException {
		sa.prettyPrint(indent,this,w);
	}

	/**Returns this SequentialPlan as a generic plan.
	 * 
	 * @return This SequentialPlan as a generic plan.
	 */
	public ai.planning.SequentialPlan<Atom> asSequentialPlan() {
		return this;
	}

	/**Returns the domain for this plan.
	 * 
	 * @return The domain of this plan.
	 */
	public Domain getDomain() {
		return domain;
	}

	/**Applies the actions of this plan in sequence, starting in the given state.
	 * 
	 * @param istate The state to start in.
	 * @return The resulting state, or <tt>null</tt> if some action is not applicable.
	 */
	public WorldState applyIn(ai.planning.WorldState<Atom> istate) {
		// Throws ClassCastException for any other WorldState implementation. An empty plan returns
		// istate itself.
		WorldState state = (WorldState)istate;
		for (Action action : actions) {
			if (action.isApplicableIn(state))
				state = action.applyIn(state);
			else
				return null;
		}
		return state;
	}
	
	/**
	 * The parameter is a problem. Returns false as soon as an action is inapplicable; otherwise
	 * the goal is tested in the final state, so an empty plan solves a problem whose goal already
	 * holds initially.
	 */
	public boolean solves(ai.planning.Problem<Atom> plan) {
		WorldState state = applyIn(plan.getInitialState());
		if (state==null)
			return false;
		else
			return plan.getGoal().satisfiedIn(state);
	}

	/**Returns a list containing all actions in this plan, starting with the first.
	 * 
	 * @return A list containing all actions in this plan.
	 */
	@SuppressWarnings("unchecked")
	public List<ai.planning.Action<Atom>> getActionSequence() {
		// Returns the internal list itself, not a copy; changes made through it alter this plan.
		return (List)actions;
	}
	
	/**Concatenates the action sequence of the specified plan to this plan's action sequence.
	 * 
	 * @param plan The plan to concatenate with.
	 */
	@SuppressWarnings("unchecked")
	public void concatenate(ai.planning.SequentialPlan<Atom> plan) {
		// Each element must be a propositional Action or the cast throws. Passing this plan itself
		// adds to the list being iterated, which throws ConcurrentModificationException. Appended
		// actions get no label and no map entry.
		for (ai.planning.Action<Atom> act : plan.getActionSequence()) {
			actions.addLast((Action)act);
		}
	}
	
	/**Returns the length of this sequential plan.
	 * 
	 * @return The number of actions in this plan.
	 */
	public int length() {
		return actions.size();
	}
		
	/**Inserts the action in this plan at the first position.
	 * Note that this method cannot be used to insert actions with a duplicate label into the plan.
	 * Use assignTo() if necessary.
	 * 
	 * @param action The action to insert.
	 */
	public void addFirst(Action action) {
		// Checks only that the operator is known to the domain; no label is assigned and the label
		// map is not updated.
		assert domain.getOperator(action.type.name) != null;
		actions.addFirst(action);
	}
	
	/**Appends the action at the end of this plan.
	 * Note that this method cannot be used to append actions with a duplicate label to the plan.
	 * Use assignTo() if necessary.
	 * 
	 * @param action The action to append.
	 */
	public void addLast(Action action) {
		// Same rule as addFirst: no label or map entry is created.
		assert domain.getOperator(action.type.name) != null;
		actions.addLast(action);
	}

	/**Assigns unique labels to all actions in this plan.
	 * 
	 * @param ns The namespace to be used for the labels, <tt>null</tt> to use internal labels. 
	 */
	public void assignTo(NameSpace ns) {
		// May run only once per plan, and not on a parsed plan, whose map is already set. Existing
		// labels on the actions are overwritten.
		assert lblToActionMap == null;
		lblToActionMap = new HashMap<NamedSymbol,Action>();
		for (Action action : actions) {
			NamedSymbol lbl =
				(ns==null ? NamedSymbol.getInternalSymbol("a"+(lblCount++))
				          : ns.getNamedSymbol("a"+(lblCount++)));
			action.setLabel(lbl);
			lblToActionMap.put(lbl,action);
		}
	}

	/**Returns the action in this plan with the specified label.
	 * 
	 * @param label The label of an action in this plan. 
	 * @return The action with the specified label. 
	 */
	public Action getAction(NamedSymbol label) {
		assert lblToActionMap != null;
		// Null when no action in this plan has the label.
		return lblToActionMap.get(label);
	}
	
	/**Writes this sequential plan to file.
	 * 
	 * @param file The file to write this sequential plan to.
	 * @throws IOException If an I/O-error occurs while writing to the file.
	 * @throws ExpressivenessException If the sequential plan cannot be expressed in the current syntax.
	 */
	public void writeToFile(File file)
	throws IOException, ExpressivenessException {
		Writer out = new FileWriter(file);
		try {
			ioAdaptor.prettyPrint(0,this,out);
		}
		finally {
			out.close();
		}
	}
	
	/**Returns a string representation of this plan.
	 * 
	 * @return A string representation of this plan.
	 */
	@Override
	public String toString() {
		try {
			StringWriter w = new StringWriter();
			ioAdaptor.write(this,w);
			w.close();
			return w.toString();
		}
		catch (ExpressivenessException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			throw new UnknownError();
		}
	}
	
	/**Compare this plan to another object.
	 *
	 * @param obj The object for comparison with this plan.
	 * @return <tt>true</tt> if <tt>obj</tt> is a sequential plan and its action sequence equals that of this plan, <tt>false</tt> otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		// Only the action sequences are compared, not the domains. hashCode uses the same field,
		// so the two stay consistent.
		if (obj instanceof SequentialPlan)
			return actions.equals(((SequentialPlan)obj).actions);
		else
			return false;
	}
	
	/**Returns a hash code for this plan.
	 * The hash code is derived from this plan's action sequence.
	 * 
	 * @return The non-negative hash code of this plan.
	 */
	@Override
	public int hashCode() {
		return actions.hashCode() & 0x7FFFFFFF;
	}

	/**Sets the syntax to be used when writing sequential plans.
	 * Note that this will set the values for the entire class of sequential plans.
	 * 
	 * @param sa The syntax to use. <tt>null</tt> is not allowed.
	 */
	public static void setSyntax(SyntaxAdaptor<SequentialPlan> sa) {
		assert sa != null;
		// Affects toString, writeToFile and readFromFile of every plan.
		ioAdaptor = sa;
	}

	/**Reads a sequential plan from an input stream, using the specified syntax.
	 * 
	 * @param r The input stream to read from.
	 * @param sa The syntax to use for this input.
	 * @return The read sequential plan.
	 * @throws ExpressivenessException If the sequential plan cannot be expressed in the current syntax.
	 * @throws ParseException If the sequential plan cannot be successfully parsed from the input stream.
	 * @throws IOException If an I/O-error occurred while reading from the stream.
	 */
	public static SequentialPlan read(Reader r, SyntaxAdaptor<SequentialPlan> sa)
	throws ExpressivenessException, ParseException, IOException {
		return sa.read(r);
	}

	/**Reads a sequential plan from file.
	 * 
	 * @param file The file to read from.
	 * @return The sequential plan.
	 * @throws IOException If an I/O-error occurs while reading from the file.
	 * @throws ExpressivenessException If the sequential plan cannot be expressed in the current syntax.
	 * @throws ParseException If the sequential plan cannot be successfully parsed from the file.
	 */
	public static SequentialPlan readFromFile(File file)
	throws ExpressivenessException, ParseException, IOException {
		Reader in = new FileReader(file);
		try {
			return ioAdaptor.read(in);
		}
		finally {
			in.close();
		}
	}

}
