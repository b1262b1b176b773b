/*
 * Turns PDDL domain text into a Domain of ActionType operators and writes domains back as PDDL.
 * read prepares the scanner and calls parseDomain, which loops over bracketed components and hands
 * each, by its keyword, to an NB method. These methods share one ParsingContext that collects the
 * requirements, the typing extension built from :types and :predicates, and the parameter
 * variables of the action being read; the typing extension is attached to the domain at the end.
 * Writing either puts everything on one line or indents it and wraps precondition and effect
 * literals at max-line-width; both forms use the same requirement, type, predicate and parameter
 * writers.
 */
package ai.planning.strips;

import ai.krr.LispSymbolAdaptor;
import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.KifSentenceAdaptor;
import ai.krr.fol.Literal;
import ai.krr.fol.Term;
import ai.krr.fol.Variable;
import ai.krr.ontologies.Concept;
import ai.krr.ontologies.Taxonomy;
import ai.planning.strips.extensible.TypingExtension;

import inf.compilers.ExpressivenessException;
import inf.compilers.LexicalAnalyzer;
import inf.compilers.SyntaxAdaptor;
import inf.util.Pair;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads and writes STRIPS domains in PDDL domain syntax, for the requirements :strips, :typing
 * and :negative-preconditions: (define (domain NAME) (:requirements ...) (:types ...)
 * (:predicates ...) (:action NAME :parameters (...) :precondition ... :effect ...) ...).
 * Declared types are checked when reading but not kept with parameters and predicates, so the
 * domain is written with untyped parameters and predicates; the domain infers its own types from
 * the operators. The methods ending in NB read a part whose brackets the caller reads, and the
 * ignorable tokens after it.
 */
public class PddlDomainAdaptor implements SyntaxAdaptor<Domain> {

	/**
	 * Size handed to the LexicalAnalyzer that each adaptor instance creates.
	 */
	private static final int MAXTOKLEN = 1024;

	/**
	 * Same patterns as the PPL adaptors: white space and ';' comments to end of line are
	 * ignorable.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT = LexicalAnalyzer.createTokenType("\\s+|;.*");
	protected static LexicalAnalyzer.TokenType openbracketTT = LexicalAnalyzer.createTokenType("\\(");
	protected static LexicalAnalyzer.TokenType closebracketTT = LexicalAnalyzer.createTokenType("\\)");
	protected static LexicalAnalyzer.TokenType defineTT = LexicalAnalyzer.createTokenType("define");
	protected static LexicalAnalyzer.TokenType domainTT = LexicalAnalyzer.createTokenType("domain");
	protected static LexicalAnalyzer.TokenType requirementsTT = LexicalAnalyzer.createTokenType(":requirements");
	protected static LexicalAnalyzer.TokenType typesTT = LexicalAnalyzer.createTokenType(":types");
	protected static LexicalAnalyzer.TokenType predicatesTT = LexicalAnalyzer.createTokenType(":predicates");
	protected static LexicalAnalyzer.TokenType actionTT = LexicalAnalyzer.createTokenType(":action");
	protected static LexicalAnalyzer.TokenType parametersTT = LexicalAnalyzer.createTokenType(":parameters");
	protected static LexicalAnalyzer.TokenType preconditionTT = LexicalAnalyzer.createTokenType(":precondition");
	protected static LexicalAnalyzer.TokenType effectTT = LexicalAnalyzer.createTokenType(":effect");
	protected static LexicalAnalyzer.TokenType andTT = LexicalAnalyzer.createTokenType("and");
	protected static LexicalAnalyzer.TokenType notTT = LexicalAnalyzer.createTokenType("not");
	/**
	 * A lone dash separates names from their type in typed lists.
	 */
	protected static LexicalAnalyzer.TokenType dashTT = LexicalAnalyzer.createTokenType("-");
	/**
	 * A variable is '?' followed by any characters except white space, brackets and ';'; the
	 * parser strips the '?' to get the Variable name.
	 */
	protected static LexicalAnalyzer.TokenType variableTT = LexicalAnalyzer.createTokenType("\\?[^\\s();]+");
	/**
	 * The only three requirements parseRequirementsNB accepts; any other one stops reading.
	 */
	protected static LexicalAnalyzer.TokenType stripsTT = LexicalAnalyzer.createTokenType(":strips");
	protected static LexicalAnalyzer.TokenType typingTT = LexicalAnalyzer.createTokenType(":typing");
	protected static LexicalAnalyzer.TokenType negPrecondsTT = LexicalAnalyzer.createTokenType(":negative-preconditions");

	/**
	 * What has been declared so far in a domain or problem file: the requirements, the typing
	 * (with :typing), and the variables of the action being read.
	 */
	public static class ParsingContext {
		/**
		 * Holds the requirement token types seen so far, e.g. typingTT; a requirement listed twice
		 * is stored once.
		 */
		public Set<LexicalAnalyzer.TokenType> requirements = new HashSet<LexicalAnalyzer.TokenType>();
		/**
		 * Stays null until :requirements names :typing or a :types section appears. While it is
		 * null, predicate declarations are not recorded, atoms are not checked against templates,
		 * and any typed variable is an error.
		 */
		public TypingExtension types = null;
		/**
		 * Maps parameter names without their '?' to Variable objects. It is set only while
		 * parseActionNB runs and is null otherwise, so a variable outside an action counts as
		 * undeclared.
		 */
		protected Map<String,Variable> variables = null;
	}

	/**
	 * read rebinds this scanner to each input and closes it afterwards, so one instance should
	 * read one input at a time.
	 */
	protected LexicalAnalyzer scanner;
	protected Properties props;

	public PddlDomainAdaptor() {
		this.scanner = new LexicalAnalyzer(MAXTOKLEN);
		this.props = new Properties();
		// Defaults: names are read as written, with no name-space prefixes, two-space indentation,
		// and wrapping at 80 columns in prettyPrintAction.
		this.props.setProperty("case-sensitive", "true");
		this.props.setProperty("namespace-aware", "false");
		this.props.setProperty("indent-string", "  ");
		this.props.setProperty("max-line-width", "80");
	}

	protected PddlDomainAdaptor clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Class<Domain> getInternalClass() {
		return Domain.class;
	}

	public String getSyntaxName() {
		// A different syntax name from the PPL adaptors, which identifies the PDDL format.
		return "http://ai-planning.org/pddl/";
	}

	public void write(Domain domain, Writer w) throws ExpressivenessException, IOException {
		writeDomain(domain, w, this.props);
	}

	public void prettyPrint(int indent, Domain domain, Writer w) throws ExpressivenessException, IOException {
		prettyPrintDomain(indent, domain, w, this.props);
	}

	/**
	 * The domain read is registered under its name, so problems and plans can name it.
	 */
	public Domain read(Reader r) throws ExpressivenessException, ParseException, IOException {
		Domain result = null;
		// The finally block closes the scanner even when parsing throws.
		try {
			scanner.setInput(r);
			// parseDomain expects '(' as the next token, so leading white space and comments are
			// skipped first.
			scanner.ignoreToken(ignorableTT);
			result = parseDomain();
		} finally {
			scanner.close();
		}
		return result;
	}

	public String getProperty(String key) {
		assert key != null;
		return this.props.getProperty(key);
	}

	public void setProperty(String key, String value) {
		assert key != null;
		this.props.setProperty(key, value);
	}

	/**
	 * Single-line form: (define (domain d) (:requirements ...) ... (:action ...)).
	 */
	public static void writeDomain(Domain domain, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		// Typing comes from the domain's extension; without one, the :types and :predicates
		// sections are left out entirely.
		TypingExtension types = (TypingExtension) domain.getExtension(TypingExtension.class);
		w.write("(define (domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		w.write(") ");
		writeRequirements(domain, types, w);
		if (types != null) {
			w.write(' ');
			writeTypes(types, w, props);
			w.write(' ');
			// Predicates are declared only when there is typing, right after the types.
			writePredicates(domain, w, props);
		}
		// Each action starts with a space, e.g. ' (:action a :parameters (?x) :precondition (and
		// (p ?x)) :effect (and (not (p ?x))))'.
		for (ActionType op : domain.operators) {
			w.write(" (:action ");
			LispSymbolAdaptor.writeNamedSymbol(op.name, w, props);
			w.write(" :parameters ");
			writeParameters(op, w);
			// Both conditions are always wrapped in 'and', giving '(and)' when empty, and all
			// positive literals come before all negative ones.
			w.write(" :precondition (and");
			writePositiveAtoms(op.positivePreconds, w, props);
			writeNegativeAtoms(op.negativePreconds, w, props);
			w.write(") :effect (and");
			writePositiveAtoms(op.positiveEffects, w, props);
			writeNegativeAtoms(op.negativeEffects, w, props);
			w.write("))");
		}
		w.write(')');
	}

	public static void prettyPrintDomain(int indent, Domain domain, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		TypingExtension types = (TypingExtension) domain.getExtension(TypingExtension.class);
		String indstr = props.getProperty("indent-string");
		LispSymbolAdaptor.writeIndent(indent, indstr, w);
		w.write("(define (domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		// Requirements, types and predicates each go on their own line at indent+1.
		w.write(")\n");
		LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
		writeRequirements(domain, types, w);
		if (types != null) {
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
			writeTypes(types, w, props);
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
			writePredicates(domain, w, props);
		}
		for (ActionType op : domain.operators) {
			w.write('\n');
			// Each action starts on a new line; prettyPrintAction indents it one level deeper than
			// '(define'.
			prettyPrintAction(indent+1, op, w, props);
		}
		// The closing bracket of define follows the last action with no newline.
		w.write(')');
	}

	private static void prettyPrintAction(int indent, ActionType op, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		String indstr = props.getProperty("indent-string");
		// max-line-width must hold an integer; any other value makes Integer.parseInt throw a
		// NumberFormatException here.
		int lineWidth = Integer.parseInt(props.getProperty("max-line-width"));
		LispSymbolAdaptor.writeIndent(indent, indstr, w);
		w.write("(:action ");
		LispSymbolAdaptor.writeNamedSymbol(op.name, w, props);
		w.write('\n');
		LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
		w.write(":parameters ");
		writeParameters(op, w);
		w.write('\n');
		LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
		w.write(":precondition (and");
		// The column reached after the header; with indent 1 and a two-space indent string this is
		// 2*2+18 = 22, since ':precondition (and' has 18 characters.
		int usedInLine = (indent+1)*indstr.length() + ":precondition (and".length();
		// Each call returns the new column, which is passed on to the next call, so every wrap
		// decision sees the text already on the line; wrapped literals start at indent+2.
		for (Atom atom : op.positivePreconds)
			usedInLine = prettyPrintPositiveAtom(indent+2, usedInLine, lineWidth, atom, w, props);
		for (Atom atom : op.negativePreconds)
			usedInLine = prettyPrintNegativeAtom(indent+2, usedInLine, lineWidth, atom, w, props);
		// ')' closes the precondition's 'and', and ':effect' starts a new line.
		w.write(")\n");
		LispSymbolAdaptor.writeIndent(indent+1, indstr, w);
		w.write(":effect (and");
		// ':effect (and' has 12 characters, so the same example starts at column 4+12 = 16.
		usedInLine = (indent+1)*indstr.length() + ":effect (and".length();
		for (Atom atom : op.positiveEffects)
			usedInLine = prettyPrintPositiveAtom(indent+2, usedInLine, lineWidth, atom, w, props);
		for (Atom atom : op.negativeEffects)
			usedInLine = prettyPrintNegativeAtom(indent+2, usedInLine, lineWidth, atom, w, props);
		// Closes both the effect's 'and' and the action.
		w.write("))");
	}

	/**
	 * :strips always, :typing with a typing extension, :negative-preconditions when an operator
	 * has one.
	 */
	private static void writeRequirements(Domain domain, TypingExtension types, Writer w) throws IOException {
		// ':strips' is always listed first.
		w.write("(:requirements :strips");
		if (types != null)
			w.write(" :typing");
		// Stops at the first operator that has a negative precondition, so the keyword is written
		// at most once; negative effects alone do not add it.
		for (ActionType op : domain.operators) {
			if (op.negativePreconds.length > 0) {
				w.write(" :negative-preconditions");
				break;
			}
		}
		w.write(')');
	}

	/**
	 * Each type is written with its super type, e.g. (:types robot - object).
	 */
	private static void writeTypes(TypingExtension types, Writer w, Properties props) throws IOException {
		w.write("(:types");
		// Without a defined taxonomy, the section is written as '(:types)'.
		if (types.hasDefinedTaxonomy()) {
			for (Concept type : types.getTaxonomy().getConcepts()) {
				// Root concepts such as object have no super type and are skipped. Every other
				// type gets its own dash, even when supers repeat, e.g. ' a - t b - t'.
				if (type.getSuperConcept() == null)
					continue;
				w.write(' ');
				LispSymbolAdaptor.writeNamedSymbol(type.getName(), w, props);
				w.write(" - ");
				LispSymbolAdaptor.writeNamedSymbol(type.getSuperConcept().getName(), w, props);
			}
		}
		w.write(')');
	}

	/**
	 * Declares each relation the operators use, with as many untyped arguments as it has there.
	 */
	private static void writePredicates(Domain domain, Writer w, Properties props) throws IOException {
		// The LinkedHashMap keeps predicates in the order they are first met. putIfAbsent keeps
		// the first arity found, so a predicate used with differing argument counts is declared
		// with the count of its first use.
		Map<NamedSymbol,Integer> arities = new LinkedHashMap<NamedSymbol,Integer>();
		for (ActionType op : domain.operators) {
			// Per operator the arrays are scanned in this order: positive and negative
			// preconditions, then positive and negative effects.
			for (Atom[] atoms : new Atom[][] {op.positivePreconds, op.negativePreconds, op.positiveEffects, op.negativeEffects})
				for (Atom atom : atoms)
					arities.putIfAbsent(atom.getPredicate(), atom.getArguments().length);
		}
		w.write("(:predicates");
		for (Map.Entry<NamedSymbol,Integer> pred : arities.entrySet()) {
			w.write(" (");
			LispSymbolAdaptor.writeNamedSymbol(pred.getKey(), w, props);
			// Arguments are named ?x1 to ?xn, e.g. arity 2 gives '(at ?x1 ?x2)' and arity 0 gives
			// '(p)'.
			for (int i = 1; i <= pred.getValue(); i++)
				w.write(" ?x" + i);
			w.write(')');
		}
		w.write(')');
	}

	private static void writeParameters(ActionType op, Writer w) throws IOException {
		w.write('(');
		for (int i = 0; i < op.params.length; i++) {
			if (i > 0)
				w.write(' ');
			// Parameters are printed through Variable.toString, which adds the '?', and carry no
			// types.
			w.write(op.params[i].toString());
		}
		w.write(')');
	}

	/**
	 * Writes each atom after a space.
	 */
	public static void writePositiveAtoms(Atom[] atoms, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		// Each atom is preceded by a space, so after '(and' the output reads '(and (p ?x) (q))';
		// an empty array writes nothing.
		for (Atom atom : atoms) {
			w.write(' ');
			KifSentenceAdaptor.writeAtom(atom, w, props);
		}
	}

	/**
	 * Writes each atom negated, (not ATOM), after a space.
	 */
	public static void writeNegativeAtoms(Atom[] atoms, Writer w, Properties props)
			throws ExpressivenessException, IOException {
		for (Atom atom : atoms) {
			w.write(" (not ");
			KifSentenceAdaptor.writeAtom(atom, w, props);
			w.write(')');
		}
	}

	/**
	 * Writes the atom after a space, or on a new line at the given indent when it would pass the
	 * line width.
	 *
	 * @param usedInLine the column reached in the current line
	 * @return the column reached after the atom
	 */
	public static int prettyPrintPositiveAtom(int indent, int usedInLine, int lineWidth, Atom atom, Writer w,
			Properties props) throws ExpressivenessException, IOException {
		// The atom is written to a string first so that its length is known before deciding
		// whether to wrap.
		StringWriter sw = new StringWriter();
		KifSentenceAdaptor.writeAtom(atom, sw, props);
		return prettyPrintText(indent, usedInLine, lineWidth, sw.toString(), w, props);
	}

	public static int prettyPrintNegativeAtom(int indent, int usedInLine, int lineWidth, Atom atom, Writer w,
			Properties props) throws ExpressivenessException, IOException {
		StringWriter sw = new StringWriter();
		// The whole '(not ...)' text is measured as one piece, so a negation is never split across
		// lines.
		sw.write("(not ");
		KifSentenceAdaptor.writeAtom(atom, sw, props);
		sw.write(')');
		return prettyPrintText(indent, usedInLine, lineWidth, sw.toString(), w, props);
	}

	private static int prettyPrintText(int indent, int usedInLine, int lineWidth, String text, Writer w,
			Properties props) throws IOException {
		String indstr = props.getProperty("indent-string");
		// The column at which a fresh line at this indent begins its text.
		int lineStart = indent*indstr.length();
		// Wraps when a space plus the text would pass lineWidth, unless nothing stands past the
		// indent yet. E.g. column 70, width 80 and a text of 12 characters give 70+1+12 = 83 > 80,
		// so the text moves to a new line.
		if (usedInLine + 1 + text.length() > lineWidth && usedInLine > lineStart) {
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent, indstr, w);
			w.write(text);
			// On the new line no leading space is written, so the column is the indent width plus
			// the text: at indent 3 with two-space indents, 6+12 = 18.
			return lineStart + text.length();
		}
		w.write(' ');
		w.write(text);
		// Without a wrap the column grows by the space plus the text.
		return usedInLine + 1 + text.length();
	}

	protected Domain parseDomain() throws ExpressivenessException, ParseException, IOException {
		// Relies on read having skipped leading ignorable tokens.
		assert scanner.hasMore();

		scanner.parseToken(openbracketTT, "at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(defineTT, "at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT, "at domain name declaration");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(domainTT, "at domain name declaration");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol name = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of domain name declaration");
		scanner.ignoreToken(ignorableTT);

		// One context serves the whole domain, so declarations affect only the components that
		// come after them; :requirements and :types must precede the predicates and actions that
		// use types.
		ParsingContext context = new ParsingContext();
		List<ActionType> ops = new ArrayList<ActionType>();
		while (scanner.matchesNext(openbracketTT)) {
			// The component's bracket is read here and its keyword only peeked at, so each NB
			// method starts at its own keyword and leaves the closing bracket to this loop.
			scanner.parseToken(openbracketTT, "at beginning of domain component");
			scanner.ignoreToken(ignorableTT);
			if (scanner.matchesNext(requirementsTT))
				parseRequirementsNB(scanner, props, context);
			else if (scanner.matchesNext(typesTT))
				parseTypesNB(scanner, props, context);
			else if (scanner.matchesNext(predicatesTT))
				parsePredicatesNB(scanner, props, context);
			else if (scanner.matchesNext(actionTT))
				ops.add(parseActionNB(scanner, props, context));
			else
				throw new ParseException("unrecognized domain component", scanner.getLineNr());
			scanner.parseToken(closebracketTT, "at end of domain component");
			scanner.ignoreToken(ignorableTT);
		}
		scanner.parseToken(closebracketTT, "at end of domain definition");
		scanner.ignoreToken(ignorableTT);

		// The typing extension, if any, is attached only after all actions are built.
		Domain result = new Domain(name, ops);
		if (context.types != null)
			result.useExtension(context.types);
		return result;
	}

	/**
	 * :typing gives the context a typing extension, if it has none yet.
	 */
	public static void parseRequirementsNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(requirementsTT, "at requirements declaration");
		scanner.ignoreToken(ignorableTT);
		// Reads requirement keywords until the ')' that closes the component.
		while (!scanner.matchesNext(closebracketTT)) {
			LexicalAnalyzer.TokenType requirement = null;
			for (LexicalAnalyzer.TokenType tt : new LexicalAnalyzer.TokenType[] {stripsTT, typingTT, negPrecondsTT})
				if (scanner.matchesNext(tt))
					requirement = tt;
			// A keyword other than the three supported ones ends reading with an
			// ExpressivenessException, not a ParseException.
			if (requirement == null)
				throw new ExpressivenessException("unsupported requirement in line " + scanner.getLineNr());
			scanner.parseToken(requirement, "in requirements");
			scanner.ignoreToken(ignorableTT);
			context.requirements.add(requirement);
			// When :typing is listed again, or after :types has already created the extension, the
			// existing extension is kept.
			if (requirement == typingTT && context.types == null)
				context.types = new TypingExtension();
		}
	}

	/**
	 * Reads a list such as "a b - t c": the pairs ([a, b], t) and ([c], null).
	 */
	public static List<Pair<List<NamedSymbol>,NamedSymbol>> parseTypedSymbolsNB(LexicalAnalyzer scanner,
			Properties props, ParsingContext context) throws ExpressivenessException, ParseException, IOException {
		List<Pair<List<NamedSymbol>,NamedSymbol>> result = new ArrayList<Pair<List<NamedSymbol>,NamedSymbol>>();
		List<NamedSymbol> names = new ArrayList<NamedSymbol>();
		while (!scanner.matchesNext(closebracketTT)) {
			// The dash is tested before a symbol is read because '-' also fits the symbol token
			// type.
			if (scanner.matchesNext(dashTT)) {
				scanner.parseToken(dashTT, "in typed list");
				scanner.ignoreToken(ignorableTT);
				// The names gathered so far get this type; a dash with no names before it adds a
				// pair with an empty list.
				result.add(new Pair<List<NamedSymbol>,NamedSymbol>(names, LispSymbolAdaptor.parseNamedSymbol(scanner, props)));
				names = new ArrayList<NamedSymbol>();
			} else {
				names.add(LispSymbolAdaptor.parseNamedSymbol(scanner, props));
			}
			scanner.ignoreToken(ignorableTT);
		}
		// Names after the last dash form a final pair with a null type, and an empty list gives no
		// pairs.
		if (!names.isEmpty())
			result.add(new Pair<List<NamedSymbol>,NamedSymbol>(names, null));
		return result;
	}

	/**
	 * Reads typed variables such as "?a ?b - t", checking each type against :types.
	 */
	private static List<Variable> parseTypedVariablesNB(LexicalAnalyzer scanner, Properties props,
			ParsingContext context) throws ExpressivenessException, ParseException, IOException {
		List<Variable> result = new ArrayList<Variable>();
		while (!scanner.matchesNext(closebracketTT)) {
			if (scanner.matchesNext(dashTT)) {
				scanner.parseToken(dashTT, "in typed list");
				scanner.ignoreToken(ignorableTT);
				NamedSymbol type = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
				// The type is checked but not kept, so the returned variables are untyped; e.g.
				// '?r - robot' needs robot declared in :types earlier.
				if (context.types == null || !context.types.definesConcept(type))
					throw new ParseException("undeclared type: " + type, scanner.getLineNr());
			} else {
				// substring(1) drops the '?', matching how Variable stores its name.
				result.add(new Variable(scanner.parseToken(variableTT, "in variable list").substring(1)));
			}
			scanner.ignoreToken(ignorableTT);
		}
		return result;
	}

	/**
	 * Builds the taxonomy of the context's typing. A super type not declared before is declared
	 * as a subtype of object.
	 */
	private static void parseTypesNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(typesTT, "at types declaration");
		scanner.ignoreToken(ignorableTT);
		// A :types section creates the extension even when :requirements did not name :typing.
		if (context.types == null)
			context.types = new TypingExtension();
		// Each :types section builds a new taxonomy, and that taxonomy is what setTaxonomy
		// receives at the end.
		Taxonomy taxonomy = new Taxonomy();
		taxonomy.addConcept(TypingExtension.OBJECT);
		for (Pair<List<NamedSymbol>,NamedSymbol> tDefs : parseTypedSymbolsNB(scanner, props, context)) {
			// Names listed without a type get object as their super type.
			Concept sup = TypingExtension.OBJECT;
			if (tDefs.comp2 != null) {
				// A super type already declared in this section is reused; an undeclared one is
				// added at once as a subtype of object.
				sup = taxonomy.getConcept(tDefs.comp2);
				if (sup == null) {
					sup = new Concept(tDefs.comp2, TypingExtension.OBJECT);
					taxonomy.addConcept(sup);
				}
			}
			// object itself is never added again, so it stays the root; comparing with != works
			// because symbols are interned.
			for (NamedSymbol type : tDefs.comp1)
				if (type != TypingExtension.OBJECT.getName())
					taxonomy.addConcept(new Concept(type, sup));
		}
		context.types.setTaxonomy(taxonomy);
	}

	/**
	 * With typing, each declaration becomes a predicate template of the context's typing.
	 */
	private static void parsePredicatesNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(predicatesTT, "at predicates declaration");
		scanner.ignoreToken(ignorableTT);
		while (scanner.matchesNext(openbracketTT)) {
			scanner.parseToken(openbracketTT, "at beginning of predicate declaration");
			scanner.ignoreToken(ignorableTT);
			NamedSymbol predicate = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
			scanner.ignoreToken(ignorableTT);
			// Argument types are checked against :types and then dropped.
			List<Variable> args = parseTypedVariablesNB(scanner, props, context);
			scanner.parseToken(closebracketTT, "at end of predicate declaration");
			scanner.ignoreToken(ignorableTT);
			// Without typing, declarations are parsed and thrown away, so later atoms are not
			// checked against them.
			if (context.types != null)
				context.types.definePredicate(new Atom(predicate, args.toArray(new Term[args.size()])));
		}
	}

	/**
	 * The action's variables are one Variable object per name, so the groundings of its atoms
	 * share them.
	 */
	private static ActionType parseActionNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(actionTT, "at action definition");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol name = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		scanner.ignoreToken(ignorableTT);

		List<Variable> params = new ArrayList<Variable>();
		List<Literal> preconds = new ArrayList<Literal>();
		List<Literal> effects = new ArrayList<Literal>();
		// A fresh variable map for each action, so parameter names are local to one action.
		context.variables = new HashMap<String,Variable>();
		// :parameters, :precondition and :effect are each optional but must come in this order; a
		// missing one leaves its list empty.
		if (scanner.matchesNext(parametersTT)) {
			scanner.parseToken(parametersTT, "in action " + name);
			scanner.ignoreToken(ignorableTT);
			scanner.parseToken(openbracketTT, "at beginning of parameters");
			scanner.ignoreToken(ignorableTT);
			for (Variable var : parseTypedVariablesNB(scanner, props, context)) {
				// put returns the earlier variable for a repeated name, so '(?x ?x)' fails on the
				// second ?x.
				if (context.variables.put(var.getName(), var) != null)
					throw new ParseException("duplicate parameter: " + var, scanner.getLineNr());
				params.add(var);
			}
			scanner.parseToken(closebracketTT, "at end of parameters");
			scanner.ignoreToken(ignorableTT);
		}
		if (scanner.matchesNext(preconditionTT)) {
			scanner.parseToken(preconditionTT, "in action " + name);
			scanner.ignoreToken(ignorableTT);
			preconds = parseBracketedLiterals(scanner, props, context);
		}
		if (scanner.matchesNext(effectTT)) {
			scanner.parseToken(effectTT, "in action " + name);
			scanner.ignoreToken(ignorableTT);
			effects = parseBracketedLiterals(scanner, props, context);
		}
		// Cleared so that variables in later components count as undeclared.
		context.variables = null;
		return new ActionType(name, params, preconds, effects);
	}

	private static List<Literal> parseBracketedLiterals(LexicalAnalyzer scanner, Properties props,
			ParsingContext context) throws ExpressivenessException, ParseException, IOException {
		// Handles the outer brackets of a condition, so both '(and (p) (q))' and a single '(p)' go
		// through parseLiteralsNB.
		scanner.parseToken(openbracketTT, "at beginning of condition");
		scanner.ignoreToken(ignorableTT);
		List<Literal> result = parseLiteralsNB(scanner, props, context);
		scanner.parseToken(closebracketTT, "at end of condition");
		scanner.ignoreToken(ignorableTT);
		return result;
	}

	/**
	 * Reads "and" followed by bracketed literals, or the inside of one literal.
	 */
	public static List<Literal> parseLiteralsNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		List<Literal> result = new ArrayList<Literal>();
		// Without 'and', the bracket holds one literal, e.g. '(p ?x)' gives a list of one.
		if (!scanner.matchesNext(andTT)) {
			result.add(parseLiteralNB(scanner, props, context));
			return result;
		}
		scanner.parseToken(andTT, "at conjunction");
		scanner.ignoreToken(ignorableTT);
		// Literals are read as long as '(' follows, so '(and)' gives an empty list.
		while (scanner.matchesNext(openbracketTT)) {
			scanner.parseToken(openbracketTT, "at beginning of literal");
			scanner.ignoreToken(ignorableTT);
			result.add(parseLiteralNB(scanner, props, context));
			scanner.parseToken(closebracketTT, "at end of literal");
			scanner.ignoreToken(ignorableTT);
		}
		return result;
	}

	/**
	 * Reads "p t1 ... tn" or "not (p t1 ... tn)". Variables must be parameters of the action being
	 * read; with typing, the atom must match its predicate's declaration.
	 */
	public static Literal parseLiteralNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		// Unless 'not' comes first, the bracket's content is read as a positive atom.
		if (!scanner.matchesNext(notTT))
			return new Literal(parseAtomNB(scanner, props, context), true);
		scanner.parseToken(notTT, "at negation");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT, "at beginning of negated atom");
		scanner.ignoreToken(ignorableTT);
		Atom atom = parseAtomNB(scanner, props, context);
		scanner.parseToken(closebracketTT, "at end of negated atom");
		scanner.ignoreToken(ignorableTT);
		return new Literal(atom, false);
	}

	private static Atom parseAtomNB(LexicalAnalyzer scanner, Properties props, ParsingContext context)
			throws ExpressivenessException, ParseException, IOException {
		// The line number is taken before reading, so a template error points at the line where
		// the atom starts.
		int lineNr = scanner.getLineNr();
		NamedSymbol predicate = LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		scanner.ignoreToken(ignorableTT);
		List<Term> args = new ArrayList<Term>();
		while (!scanner.matchesNext(closebracketTT)) {
			// Variables are tested first because the symbol token type cannot start with '?'.
			if (scanner.matchesNext(variableTT)) {
				String vname = scanner.parseToken(variableTT, "as argument").substring(1);
				// Variables are looked up, not created, so every use shares the parameter's
				// Variable object; outside an action the map is null and every variable is
				// undeclared.
				Variable var = (context.variables == null) ? null : context.variables.get(vname);
				if (var == null)
					throw new ParseException("undeclared variable: ?" + vname, scanner.getLineNr());
				args.add(var);
			} else {
				// Any other token becomes a new Constant for its symbol; constants compare by
				// symbol identity, so equal names give equal constants.
				args.add(new Constant(LispSymbolAdaptor.parseNamedSymbol(scanner, props)));
			}
			scanner.ignoreToken(ignorableTT);
		}
		Atom result = new Atom(predicate, args.toArray(new Term[args.size()]));
		// The template check runs only when typing has predicate declarations; e.g. with '(at ?r
		// ?l)' declared, '(at ?r)' fails.
		if (context.types != null && context.types.hasDefinedPredicates() && !context.types.matchesTemplate(result))
			throw new ParseException("undeclared predicate or wrong number of arguments: " + result, lineNr);
		return result;
	}
}
