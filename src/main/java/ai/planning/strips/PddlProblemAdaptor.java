/*
 * Reads and writes planning problems in PDDL's bracketed syntax. A read points the scanner at the
 * input, and parseProblem consumes "(define (problem name)" and then loops over bracketed
 * components (:domain, :requirements, :objects, :init, :goal), taking each one as its keyword
 * comes. A ParsingContext holds the requirements and types gathered so far and is shared with the
 * PddlDomainAdaptor helpers. Writing emits the problem name, the domain reference, the init atoms
 * of static then fluent relations, and the goal as an "and" of positive then negative literals. A
 * Properties object carries case sensitivity, indentation, line width and the world-state class to
 * build.
 */
package ai.planning.strips;

import ai.krr.LispSymbolAdaptor;
import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.KifSentenceAdaptor;
import ai.krr.fol.Literal;
import ai.krr.ontologies.Concept;
import ai.krr.ontologies.Instance;
import ai.planning.strips.extensible.TypingExtension;

import inf.compilers.ExpressivenessException;
import inf.compilers.LexicalAnalyzer;
import inf.compilers.SyntaxAdaptor;
import inf.util.Pair;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PddlProblemAdaptor implements SyntaxAdaptor<Problem>{
	
	/**
	 * Longest token the scanner accepts.
	 */
	private static final int MAXTOKLEN = 1024;
	
	/**
	 * Bracket and whitespace token types are taken from PddlDomainAdaptor, so both adaptors split
	 * input the same way.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT = PddlDomainAdaptor.ignorableTT;
	protected static LexicalAnalyzer.TokenType openbracketTT = PddlDomainAdaptor.openbracketTT;
	protected static LexicalAnalyzer.TokenType closebracketTT = PddlDomainAdaptor.closebracketTT;
	protected static LexicalAnalyzer.TokenType problemTT = LexicalAnalyzer.createTokenType("problem");
	protected static LexicalAnalyzer.TokenType domainTT = LexicalAnalyzer.createTokenType(":domain");
	protected static LexicalAnalyzer.TokenType objectsTT = LexicalAnalyzer.createTokenType(":objects");
	protected static LexicalAnalyzer.TokenType initTT = LexicalAnalyzer.createTokenType(":init");
	protected static LexicalAnalyzer.TokenType goalTT = LexicalAnalyzer.createTokenType(":goal");
	
	/**
	 * Holds the parse position for the current read; every read by this adaptor reuses it.
	 */
	protected LexicalAnalyzer scanner;
	protected Properties props;
	
	/**
	 * worldstate-class names the WorldState subclass that parseProblem builds by reflection, and
	 * indent-string and max-line-width drive pretty printing. The other two entries travel in
	 * props to the symbol and atom readers and writers.
	 */
	public PddlProblemAdaptor() {
		this.scanner = new LexicalAnalyzer(MAXTOKLEN);
		this.props = new Properties();
		this.props.setProperty("case-sensitive", "true");
		this.props.setProperty("namespace-aware", "false");
		this.props.setProperty("indent-string", "  ");
		this.props.setProperty("max-line-width", "80");
		this.props.setProperty("worldstate-class", "ai.planning.strips.ModelBasedState");
	}
	
	protected PddlProblemAdaptor clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public Class<Problem> getInternalClass() {
		return Problem.class;
	}
	
	public String getSyntaxName() {
		return "http://ai-planning.org/pddl/";
	}
	
	public void write(Problem problem, Writer w) throws ExpressivenessException, IOException {
		writeProblem(problem, w, this.props);
	}
	
	public void prettyPrint(int indent, Problem problem, Writer w)
			throws ExpressivenessException, IOException {
		prettyPrintProblem(indent, problem, w, this.props);
	}
	
	/**
	 * Leading whitespace is skipped so that parseProblem starts at the opening bracket. The
	 * scanner is closed in every case, including when parsing throws.
	 */
	public Problem read(Reader r) throws ExpressivenessException, ParseException, IOException {
		Problem result = null;
		try {
			scanner.setInput(r);
			scanner.ignoreToken(ignorableTT);

			result = parseProblem();
		} finally {
			scanner.close();
		}
		return result;
	}
	
	public String getProperty(String key) {
		assert key != null;
		return this.props.getProperty(key);
	}
	
	/**
	 * props is handed to every static read and write helper, so a change here applies to this
	 * adaptor's later reads and writes.
	 */
	public void setProperty(String key, String value) {
		assert key != null;
		this.props.setProperty(key, value);
	}
	
	/**
	 * Writes everything on one line, with a single space between components. No :objects section
	 * is written; objects appear only as atom arguments.
	 */
	public static void writeProblem(Problem problem, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		w.write("(define ");
		writeProblemName(problem, w, props);
		w.write(' ');
		writeDomain(problem.domain, w, props);
		w.write(' ');
		writeInitialState(problem.initialState, w, props);
		w.write(' ');
		writeGoal(problem.goal, w, props);
		w.write(')');
	}
	
	/**
	 * The define line is written at indent, and each component on its own line one level deeper;
	 * the final bracket follows the goal directly.
	 */
	public static void prettyPrintProblem(int indent, Problem problem, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(define ");
		writeProblemName(problem, w, props);
		w.write('\n');
		prettyPrintDomain(indent+1, problem.domain, w, props);
		w.write('\n');
		prettyPrintInitialState(indent+1, problem.initialState, w, props);
		w.write('\n');
		prettyPrintGoal(indent+1, problem.goal, w, props);
		w.write(')');
	}
	
	/**
	 * A problem with no name gets one built from its identity string. The name is stored on the
	 * problem, so later writes reuse it.
	 */
	private static void writeProblemName(Problem problem, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		w.write("(problem ");
		if (problem.name == null)
			problem.name = NamedSymbol.getInternalSymbol(problem.objectString());
		LispSymbolAdaptor.writeNamedSymbol(problem.name, w, props);
		w.write(')');
	}
	
	public static void writeDomain(Domain domain, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		w.write("(:domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		w.write(')');
	}
	
	public static void prettyPrintDomain(int indent, Domain domain, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		w.write(')');
	}
	
	/**
	 * Atoms are grouped by relation, static relations first and then fluent ones, and each atom is
	 * preceded by a space. A relation with no atoms in the state writes nothing.
	 */
	public static void writeInitialState(WorldState state, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		w.write("(:init");
		for (NamedSymbol rel : state.domain.getStaticRelations()) {
			writeAtoms(state.iterator(rel), w, props);
		}
		for (NamedSymbol rel : state.domain.getFluentRelations()) {
			writeAtoms(state.iterator(rel), w, props);
		}
		w.write(')');
	}
	
	/**
	 * A relation starts a new line only if it has at least one atom, so relations with no atoms
	 * add no blank lines.
	 */
	public static void prettyPrintInitialState(int indent, WorldState state, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:init");
		for (NamedSymbol rel : state.domain.getStaticRelations()) {
			Iterator<Atom> atoms = state.iterator(rel);
			if (atoms.hasNext()) {
				w.write('\n');
				prettyPrintAtoms(indent+1, atoms, w, props);
			}
		}
		for (NamedSymbol rel : state.domain.getFluentRelations()) {
			Iterator<Atom> atoms = state.iterator(rel);
			if (atoms.hasNext()) {
				w.write('\n');
				prettyPrintAtoms(indent+1, atoms, w, props);
			}
		}
		w.write(')');
	}
	
	public static void writeAtoms(Iterator<Atom> atoms, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		while (atoms.hasNext()) {
			w.write(' ');
			KifSentenceAdaptor.writeAtom(atoms.next(), w, props);
		}
	}
	
	/**
	 * The column count starts at the indent width: indent 2 with a two-space indent-string gives
	 * 4. Each prettyPrintPositiveAtom call receives the current column and the width limit and
	 * returns the new column, which is passed to the next call.
	 */
	public static void prettyPrintAtoms(int indent, Iterator<Atom> atoms, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		
		int usedInLine = indent*props.getProperty("indent-string").length();
		int lineWidth = Integer.parseInt(props.getProperty("max-line-width"));
		
		while (atoms.hasNext())
			usedInLine = PddlDomainAdaptor.prettyPrintPositiveAtom(indent+1, usedInLine, lineWidth, atoms.next(), w, props);
	}
	
	/**
	 * The goal is always wrapped in "and", even with one or no literals. The sets are copied into
	 * arrays because the PddlDomainAdaptor writers take arrays.
	 */
	private static void writeGoal(Goal goal, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		w.write("(:goal (and");
		Atom[] pGoals = new Atom[goal.positiveGoals.size()];
		pGoals = goal.positiveGoals.toArray(pGoals);
		PddlDomainAdaptor.writePositiveAtoms(pGoals, w, props);
		Atom[] nGoals = new Atom[goal.negativeGoals.size()];
		nGoals = goal.negativeGoals.toArray(nGoals);
		PddlDomainAdaptor.writeNegativeAtoms(nGoals, w, props);
		w.write("))");
	}
	
	
	private static void prettyPrintGoal(int indent, Goal goal, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:goal (and");
		
		// The prefix "(:goal (and" adds 11 columns, so indent 1 with a two-space indent-string
		// starts the count at 2 + 11 = 13.
		int usedInLine = indent*props.getProperty("indent-string").length() + "(:goal (and".length();
		int lineWidth = Integer.parseInt(props.getProperty("max-line-width"));
		for (Atom pGoal : goal.positiveGoals)
			usedInLine = PddlDomainAdaptor.prettyPrintPositiveAtom(indent+1, usedInLine, lineWidth, pGoal, w, props);
		for (Atom nGoal : goal.negativeGoals)
			usedInLine = PddlDomainAdaptor.prettyPrintNegativeAtom(indent+1, usedInLine, lineWidth, nGoal, w, props);
		
		w.write("))");
	}
	
	/**
	 * Each loop pass handles one bracketed component: the branch consumes the keyword and its
	 * contents, and the closing bracket is parsed after the branch. The loop ends at the first
	 * token that is not an opening bracket. The order of components matters. :domain must come
	 * before :objects for the objects to be typed, and before :init for the world state to receive
	 * the domain.
	 */
	protected Problem parseProblem() throws ExpressivenessException, ParseException, IOException {
		Problem result;
		NamedSymbol pname;
		Domain domain;
		WorldState initState;
		Goal goal;
		
		assert scanner.hasMore();
		
		scanner.parseToken(openbracketTT, "at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(PddlDomainAdaptor.defineTT, "at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		pname = parseProblemName(scanner, props);
		scanner.ignoreToken(ignorableTT);
		
		// Shared with the literal and typed-symbol parsers, which read the requirements and types
		// gathered here.
		PddlDomainAdaptor.ParsingContext context = new PddlDomainAdaptor.ParsingContext();
		domain = null;
		initState = null;
		goal = null;
		while (scanner.matchesNext(openbracketTT)) {
			scanner.parseToken(openbracketTT, "at beginning of problem component");
			scanner.ignoreToken(ignorableTT);
			if (scanner.matchesNext(domainTT)) {
				domain = parseDomainNB(scanner, props);
				// A domain with typing turns on the typing requirement and puts a TypingExtension
				// built from the domain's own into the context, against which later :objects are
				// resolved.
				TypingExtension domainTypes = (TypingExtension)(domain.getExtension(TypingExtension.class));
				if (domainTypes != null) {
					context.requirements.add(PddlDomainAdaptor.typingTT);
					context.types = new TypingExtension(domainTypes);
				}
			}
			else if (scanner.matchesNext(PddlDomainAdaptor.requirementsTT)) {
				// Requirements declared in the problem are added to the same context the domain
				// fills.
				PddlDomainAdaptor.parseRequirementsNB(scanner, props, context);
			}
			else if (scanner.matchesNext(objectsTT)) {
				Set<Instance> objects = parseObjectsNB(scanner, props, context);
				// Parsed objects are registered only when a type system is in the context, which
				// happens only after a typed :domain.
				if (context.types != null)
					context.types.defineObjects(objects);
			}
			else if (scanner.matchesNext(initTT)) {
				try {
					// The init atoms are parsed inside the constructor call, and domain is
					// whatever :domain has set so far, or null if none yet. Reflection failures,
					// a constructor's own included, are thrown as IllegalStateException.
					initState = (WorldState)(Class.forName(props
							.getProperty("worldstate-class"))
							.getConstructor(Set.class, Domain.class)
							.newInstance(
									parseInitNB(scanner, props, context),
									domain));
				} catch (IllegalArgumentException e) {
					throw new IllegalStateException(e);
				} catch (SecurityException e) {
					throw new IllegalStateException(e);
				} catch (InstantiationException e) {
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(e);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			else if (scanner.matchesNext(goalTT)) {
				goal = parseGoalNB(scanner, props, context);
			}
			else {
				// Any other keyword after an opening bracket stops the parse here.
				throw new ParseException("unrecognized domain component", scanner.getLineNr());
			}
			scanner.parseToken(closebracketTT, "at end of problem component");
			scanner.ignoreToken(ignorableTT);
		}
		
		// Closes the outer define bracket after the last component.
		scanner.parseToken(closebracketTT, "at end of problem definition");
		scanner.ignoreToken(ignorableTT);
		// With assertions disabled, a missing component reaches Problem as null.
		assert domain != null && initState != null && goal != null;
		
		result = new Problem(domain, initState, goal);
		// The name is set after construction because the constructor takes only domain, state and
		// goal.
		result.name = pname;
		return result;
	}
	
	/**
	 * Expects "(problem name)" and stops right after its closing bracket, leaving the whitespace
	 * that follows to the caller.
	 */
	protected static NamedSymbol parseProblemName(LexicalAnalyzer scanner, Properties props)
			throws ExpressivenessException, ParseException, IOException {
		NamedSymbol name;
		
		scanner.parseToken(openbracketTT, "at beginning of problem name declaration");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(problemTT, "at beginning of problem name declaration");
		scanner.ignoreToken(ignorableTT);
		name = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of problem name declaration");
		return name;
	}
	
	/**
	 * Called after the component's opening bracket has been consumed; the closing bracket is left
	 * to the caller. The referenced domain must already be known to Domain.forName, or a
	 * ParseException is thrown.
	 */
	protected static Domain parseDomainNB(LexicalAnalyzer scanner, Properties props)
			throws ExpressivenessException, ParseException, IOException {
		Domain result;
		
		scanner.parseToken(domainTT, "at beginning of domain reference");
		scanner.ignoreToken(ignorableTT);
		result = Domain.forName(LispSymbolAdaptor.parseNamedSymbol(scanner, props));
		scanner.ignoreToken(ignorableTT);
		if (result == null) {
			throw new ParseException("unrecognized domain", scanner.getLineNr());
		}
		
		return result;
	}
	
	/**
	 * Each pair from parseTypedSymbolsNB holds a list of names (comp1) and a type name (comp2), or
	 * null for no type. Every name in a group becomes an Instance of the same concept.
	 */
	protected static Set<Instance> parseObjectsNB(LexicalAnalyzer scanner, Properties props,
			PddlDomainAdaptor.ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		Set<Instance> result = new HashSet<Instance>();
		Instance obj;
		Concept sup;
		
		scanner.parseToken(objectsTT, "at objects declaration");
		scanner.ignoreToken(ignorableTT);
		
		for (Pair<List<NamedSymbol>,NamedSymbol> tDefs : PddlDomainAdaptor.parseTypedSymbolsNB(scanner, props, context)) {
			// With no type named, or no taxonomy defined, objects default to
			// TypingExtension.OBJECT. A type name missing from the taxonomy gives null and raises
			// the ParseException below.
			sup = (tDefs.comp2 != null && context.types.hasDefinedTaxonomy()) ? 
							context.types.getTaxonomy().getConcept(tDefs.comp2) 
							: TypingExtension.OBJECT;
			if (sup == null) {
				throw new ParseException("undeclared type: " + tDefs.comp2, scanner.getLineNr());
			}
			
			for (NamedSymbol name : tDefs.comp1) {
				obj = new Instance(name, sup);
				result.add(obj);
			}
		}
		
		scanner.ignoreToken(ignorableTT);
		return result;
	}
	
	/**
	 * Reads bracketed literals until the next token is not an opening bracket. Each literal is
	 * stored as an Atom with the same predicate and arguments. A negated literal raises an
	 * ExpressivenessException, because a world state holds only true atoms.
	 */
	protected static Set<Atom> parseInitNB(LexicalAnalyzer scanner, Properties props,
			PddlDomainAdaptor.ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(initTT, "at initial state specification");
		scanner.ignoreToken(ignorableTT);
		
		Set<Atom> result = new HashSet<Atom>();
		while (scanner.matchesNext(openbracketTT)) {
			scanner.parseToken(openbracketTT, "at beginning of literal");
			scanner.ignoreToken(ignorableTT);
			{
				Literal lit = PddlDomainAdaptor.parseLiteralNB(scanner, props, context);
				if (!lit.isPositive())
					throw new ExpressivenessException("negative literal in world state");

				result.add(new Atom(lit.getPredicate(), lit.getArguments()));
			}
			scanner.parseToken(closebracketTT, "at end of literal");
			scanner.ignoreToken(ignorableTT);
		}
		// An empty :init is caught only when assertions are enabled.
		assert !result.isEmpty();
		
		return result;
	}
	
	/**
	 * Expects one bracketed group after :goal. parseLiteralsNB reads the literals inside it, and
	 * the resulting list is handed to the Goal constructor.
	 */
	protected static Goal parseGoalNB(LexicalAnalyzer scanner, Properties props,
			PddlDomainAdaptor.ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		List<Literal> result;
		
		scanner.parseToken(goalTT, "at goal specification");
		scanner.ignoreToken(ignorableTT);
		
		scanner.parseToken(openbracketTT, "at beginning of goal");
		scanner.ignoreToken(ignorableTT);
		result = PddlDomainAdaptor.parseLiteralsNB(scanner, props, context);
		scanner.parseToken(closebracketTT, "at end of goal");
		scanner.ignoreToken(ignorableTT);
		
		return new Goal(result);
	}
}
