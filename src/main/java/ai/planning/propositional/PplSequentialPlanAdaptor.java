package ai.planning.propositional;

import ai.krr.LispSymbolAdaptor;
import ai.krr.NamedSymbol;

import inf.compilers.ExpressivenessException;
import inf.compilers.LexicalAnalyzer;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Properties;

/**Provides functionality for reading/writing sequential plans from/to a custom ppl file.
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * BNF definition of the plan declaration is as follows:
 * 
 * <plandecl>       ::= '(' 'plan' <domaindecl> <actionsdecl> ':ordering :sequential' ')'
 * <domaindecl>     ::= ':domain' domain-name
 * <actionsdecl>    ::= ':actions' '(' ( <action> )* ')'
 * <action>         ::= '(' action-label operator-name ')'
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * 
 * @see SyntaxAdaptor 
 */
public class PplSequentialPlanAdaptor implements SyntaxAdaptor<SequentialPlan> {
	private static final int MAXTOKLEN = 512;

	/**
	 * The bracket and whitespace token types are taken from PplDomainAdaptor, so plan files are
	 * tokenized the same way as domain files.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT = PplDomainAdaptor.ignorableTT;
	protected static LexicalAnalyzer.TokenType openbracketTT = PplDomainAdaptor.openbracketTT;
	protected static LexicalAnalyzer.TokenType closebracketTT = PplDomainAdaptor.closebracketTT;
	
	/**
	 * Keyword tokens of the plan declaration, in the order they must appear: plan, :domain,
	 * :actions, :ordering, :sequential.
	 */
	protected static LexicalAnalyzer.TokenType planTT = LexicalAnalyzer.createTokenType("plan");
	protected static LexicalAnalyzer.TokenType domainTT = LexicalAnalyzer.createTokenType(":domain");
	protected static LexicalAnalyzer.TokenType actionsTT = LexicalAnalyzer.createTokenType(":actions");
	protected static LexicalAnalyzer.TokenType orderingTT = LexicalAnalyzer.createTokenType(":ordering");
	protected static LexicalAnalyzer.TokenType sequentialTT = LexicalAnalyzer.createTokenType(":sequential");
	
	/**
	 * One scanner per adaptor instance: calls to read on the same instance must not overlap, since
	 * each call resets and closes this scanner.
	 */
	protected LexicalAnalyzer scanner;
	protected Properties props;
	
	/**Constructs a new PplSequentialPlanAdaptor. */
	public PplSequentialPlanAdaptor() {
		// These properties are passed to LispSymbolAdaptor for every symbol read or written;
		// indent-string is also read by prettyPrintSequentialPlan.
		scanner = new LexicalAnalyzer(MAXTOKLEN);
		props = new Properties();
		props.setProperty("case-sensitive","true");
		props.setProperty("namespace-aware","false");
		props.setProperty("indent-string","  ");
		props.setProperty("max-line-width","80");
	}
		
	/**Clones this reader.
	 * Clones are always undefined, so this method will always throw a CloneNotSupportedException.
	 * 
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone()
	throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**Returns the internal class supported by this reader.
	 * 
	 * @return The internal class supported by this reader.
	 */
	@SuppressWarnings("unchecked")
	public Class<SequentialPlan> getInternalClass() {
		return SequentialPlan.class;
	}
	
	/**Returns the unique name of the syntax.
	 * 
	 * @return A unique name for the syntax as a URI.
	 */
	public String getSyntaxName() {
		return "http://ai-planning.org/ppl/";
	}
	
	/**Writes a sequential plan to an output stream.
	 * 
	 * @param plan The plan to output.
	 * @param w The Writer to write the plan to.
	 * @throws ExpressivenessException If the problem cannot be expressed in the current syntax.
	 * @throws IOException If an I/O-error occurred during the output of the plan.
	 */
	public void write(SequentialPlan plan, Writer w)
	throws ExpressivenessException, IOException {
		writeSequentialPlan(plan,w,props);
	}

	/**Pretty-prints a sequential plan to an output stream with optional indentation on each line.
	 * 
	 * @param indent The number of indent levels.
	 * @param plan The plan to output.
	 * @param w The Writer to write the plan to.
	 * @throws ExpressivenessException If the problem cannot be expressed in the current syntax.
	 * @throws IOException If an I/O-error occurred during the output of the plan.
	 */
	public void prettyPrint(int indent, SequentialPlan plan, Writer w)
	throws ExpressivenessException, IOException {
		prettyPrintSequentialPlan(indent,plan,w,props);
	}

	/**Reads a plan from an input stream.
	 * The domain named in the plan declaration must already be defined. 
	 * 
	 * @param r The reader the read the plan from.
	 * @return The plan.
	 * @throws ExpressivenessException If the problem cannot be expressed in the SequentialPlan class.
	 * @throws ParseException If an error occured during parsing the stream into a plan.
	 * @throws IOException If an I/O-error occurred during input of the plan.
	 */
	public SequentialPlan read(Reader r)
	throws ExpressivenessException, ParseException, IOException {
		SequentialPlan result = null;
		try {
			// Leading ignorable tokens are skipped here because parseSequentialPlan requires the
			// opening bracket as the very next token.
			scanner.setInput(r);
			scanner.ignoreToken(ignorableTT);
			result = parseSequentialPlan(scanner,props);
		}
		finally {
			// Closed even when parsing throws, so a ParseException also releases the scanner.
			scanner.close();
		}
		return result;
	}

	/**Returns the value of the <tt>key</tt> property.
	 * 
	 * @param key Name of the property.
	 * @return Value of the property, or <tt>null</tt> if it is not set.
	 * @see setProperty(String,String)
	 */
	public String getProperty(String key) {
		assert key != null;
		return props.getProperty(key);
	}
	
	/**Sets the property <tt>key</tt> to <tt>value</tt>.
	 * 
	 * @param key Name of the property.
	 * @param value The new value for this property.
	 * @see getProperty(String)
	 */
	public void setProperty(String key, String value) {
		assert key != null;
		props.setProperty(key,value);
	}

	/**
	 * Writes the whole plan on one line with no separator between actions, e.g. a two-action plan
	 * gives "(plan :domain d :actions ((a1 op1)(a2 op2)) :ordering :sequential)". The parser
	 * accepts this form.
	 */
	protected static void writeSequentialPlan(SequentialPlan plan, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		w.write("(plan :domain ");
		LispSymbolAdaptor.writeNamedSymbol(plan.domain.name,w,props);
		w.write(" :actions (");
		for (Action act : plan.actions) {
			writeAction(act,w,props);
		}
		w.write(") :ordering :sequential)");
	}
	
	/**
	 * Lays the plan out with :domain, :actions and :ordering at indent+1 and each action on its
	 * own line at indent+2. The closing bracket of the action list follows the last action, and an
	 * empty plan prints ":actions ()".
	 */
	protected static void prettyPrintSequentialPlan(int indent, SequentialPlan plan, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		String indstr = props.getProperty("indent-string");
		LispSymbolAdaptor.writeIndent(indent,indstr,w);
		w.write("(plan"+'\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":domain ");
		LispSymbolAdaptor.writeNamedSymbol(plan.domain.name,w,props);
		w.write('\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":actions (");
		for (Action act : plan.actions) {
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent+2,indstr,w);
			writeAction(act,w,props);
		}
		w.write(")"+'\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":ordering :sequential)");
	}
	
	private static void writeAction(Action action, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		// Every action needs a label, set either by SequentialPlan.assignTo or by parsing. The
		// label is written first and the operator name second, as parseAction expects.
		assert action.getLabel() != null;

		w.write('(');
		LispSymbolAdaptor.writeNamedSymbol(action.getLabel(),w,props);
		w.write(' ');
		LispSymbolAdaptor.writeNamedSymbol(action.type.getName(),w,props);
		w.write(')');
	}

	protected static SequentialPlan parseSequentialPlan(LexicalAnalyzer scanner, Properties props)
	throws ExpressivenessException, ParseException, IOException {
		assert scanner.hasMore();
		scanner.parseToken(openbracketTT,"at beginning of plan definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(planTT,"at beginning of plan definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(domainTT,"at beginning of plan");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol dName = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		scanner.ignoreToken(ignorableTT);
		// The domain must already be registered in Domain.allDomains under the parsed name;
		// otherwise reading fails with a ParseException carrying the current line number.
		Domain domain = Domain.allDomains.get(dName);
		if (domain==null)
			throw new ParseException("undefined domain: "+dName,scanner.getLineNr());
		SequentialPlan result = new SequentialPlan(domain);
		// The label map is filled during parsing, so a parsed plan already supports getAction, and
		// a later assignTo on it fails its assertion.
		result.lblToActionMap = new HashMap<NamedSymbol,Action>();
		scanner.parseToken(actionsTT,"at beginning of actions");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT,"at beginning of actions");
		scanner.ignoreToken(ignorableTT);
		// Actions are read while the next token is an opening bracket, so "()" yields a plan with
		// no actions. A repeated label replaces the earlier map entry, but both actions stay in
		// the sequence.
		while (scanner.matchesNext(openbracketTT)) {
			Action action = parseAction(scanner,props,domain);
			result.actions.addLast(action);
			result.lblToActionMap.put(action.label,action);
		}
		scanner.parseToken(closebracketTT,"at end of actions");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(orderingTT,"at end of plan");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(sequentialTT,"at ordering");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT,"at end of plan");
		// Trailing ignorable tokens after the final bracket are consumed as well.
		scanner.ignoreToken(ignorableTT);
		return result;
	}

	private static Action parseAction(LexicalAnalyzer scanner, Properties props, Domain domain)
	throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(openbracketTT,"at beginning of action");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol lbl = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		scanner.ignoreToken(ignorableTT);
		NamedSymbol tName = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		scanner.ignoreToken(ignorableTT);
		// The operator is looked up by name in the plan's domain, and the label is attached before
		// returning so the caller can key the map by it.
		Action result = new Action(domain.getOperator(tName));
		result.setLabel(lbl);
		scanner.parseToken(closebracketTT,"at end of problem name declaration");
		scanner.ignoreToken(ignorableTT);
		return result;
	}
}
