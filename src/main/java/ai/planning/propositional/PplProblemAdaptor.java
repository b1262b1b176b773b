/*
 * Reads and writes propositional planning problems in PPL: the name of a domain, an initial state
 * and a goal, the last two given as bracketed atom lists. The bracket and ignorable token types,
 * and the reading and writing of atom lists, come from PplDomainAdaptor, so atoms look the same in
 * both kinds of file. Reading looks up the named domain in Domain.allDomains and fails if it is
 * absent, so a domain must be loaded or built before any problem that names it. As in the domain
 * adaptor, each parse step skips the ignorable tokens that follow it.
 */
package ai.planning.propositional;

import ai.krr.LispSymbolAdaptor;
import ai.krr.NamedSymbol;
import ai.krr.propositions.Atom;

import inf.compilers.ExpressivenessException;
import inf.compilers.LexicalAnalyzer;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Properties;

/**Provides functionality for reading/writing propositional problems from/to a custom ppl file.
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * BNF definition of the problem declaration is as follows:
 * 
 * <problemdecl>    ::= '(' 'problem' ':domain' domain-name ':init' <atoms> ':goal' <atoms> ')'
 * <atoms>          ::= '(' ( atom-name )* ')'
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * 
 * @see SyntaxAdaptor 
 */
public class PplProblemAdaptor implements SyntaxAdaptor<Problem> {
	/**
	 * Size handed to the LexicalAnalyzer that each adaptor instance creates.
	 */
	private static final int MAXTOKLEN = 512;

	/**
	 * Shared with PplDomainAdaptor, so both adaptors skip the same white space and ';' comments
	 * and match the same brackets.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT = PplDomainAdaptor.ignorableTT;
	protected static LexicalAnalyzer.TokenType openbracketTT = PplDomainAdaptor.openbracketTT;
	protected static LexicalAnalyzer.TokenType closebracketTT = PplDomainAdaptor.closebracketTT;
	
	/**
	 * ':domain' here introduces the name of the problem's domain; it is a different token from the
	 * bare 'domain' keyword of domain files.
	 */
	protected static LexicalAnalyzer.TokenType problemTT = LexicalAnalyzer.createTokenType("problem");
	protected static LexicalAnalyzer.TokenType domainTT = LexicalAnalyzer.createTokenType(":domain");
	protected static LexicalAnalyzer.TokenType initTT = LexicalAnalyzer.createTokenType(":init");
	protected static LexicalAnalyzer.TokenType goalTT = LexicalAnalyzer.createTokenType(":goal");
	
	/**
	 * read rebinds this scanner to each input and closes it afterwards, so one instance should
	 * read one input at a time.
	 */
	protected LexicalAnalyzer scanner;
	protected Properties props;
	
	/**Constructs a new PplProblemAdaptor. */
	public PplProblemAdaptor() {
		scanner = new LexicalAnalyzer(MAXTOKLEN);
		props = new Properties();
		// These defaults match PplDomainAdaptor's, which keeps domain lookup by name working; with
		// case-sensitive false here only, a domain named Log would be looked up as log, a
		// different symbol.
		props.setProperty("case-sensitive","true");
		props.setProperty("namespace-aware","false");
		props.setProperty("indent-string","  ");
		props.setProperty("max-line-width","80");
	}
	
	/**Clones are always undefined, so this method will always throw a CloneNotSupportedException.
	 * 
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone()
	throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public Class<Problem> getInternalClass() {
		return Problem.class;
	}
	
	public String getSyntaxName() {
		return "http://ai-planning.org/ppl/";
	}
	
	public void write(Problem problem, Writer w)
	throws ExpressivenessException, IOException {
		writeProblem(problem,w,props);
	}
	
	public void prettyPrint(int indent, Problem problem, Writer w)
	throws ExpressivenessException, IOException {
		prettyPrintProblem(indent,problem,w,props);
	}
	
	/**Reads a problem from an input stream.
	 * The domain named in the problem declaration must already be defined. 
	 */
	public Problem read(Reader r)
	throws ExpressivenessException, ParseException, IOException {
		Problem result = null;
		// The finally block closes the scanner even when parsing throws, for example on an
		// undefined domain.
		try {
			scanner.setInput(r);
			// parseProblem expects the opening bracket as the next token, so leading white space
			// and comments are skipped first.
			scanner.ignoreToken(ignorableTT);
			result = parseProblem(scanner,props);
		}
		finally {
			scanner.close();
		}
		return result;
	}
	
	public String getProperty(String key) {
		assert key != null;
		return props.getProperty(key);
	}
	
	public void setProperty(String key, String value) {
		assert key != null;
		props.setProperty(key,value);
	}
	
	protected static void writeProblem(Problem problem, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		// Single-line form, e.g. '(problem :domain d :init (a b) :goal (c))'. Only the domain's
		// name is written, not its operators.
		w.write("(problem :domain ");
		LispSymbolAdaptor.writeNamedSymbol(problem.domain.name,w,props);
		w.write(" :init ");
		// Uses the domain adaptor's atom-list writer, so the lists come out in the same bracketed
		// form parseAtoms reads.
		PplDomainAdaptor.writeAtoms(problem.initialState.holding,w,props);
		w.write(" :goal ");
		PplDomainAdaptor.writeAtoms(problem.goal.goals,w,props);
		w.write(')');
	}
	
	/**
	 * Puts :domain, :init and :goal on lines of their own at indent+1.
	 */
	protected static void prettyPrintProblem(int indent, Problem problem, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		String indstr = props.getProperty("indent-string");
		LispSymbolAdaptor.writeIndent(indent,indstr,w);
		// '(problem' stands alone on the first line and each section follows on its own line one
		// level deeper; the closing bracket follows the goal list with no newline after it.
		w.write("(problem"+'\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":domain ");
		LispSymbolAdaptor.writeNamedSymbol(problem.domain.name,w,props);
		w.write('\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":init ");
		PplDomainAdaptor.writeAtoms(problem.initialState.holding,w,props);
		w.write('\n');
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":goal ");
		PplDomainAdaptor.writeAtoms(problem.goal.goals,w,props);
		w.write(')');
	}
	
	protected static Problem parseProblem(LexicalAnalyzer scanner, Properties props)
	throws ExpressivenessException, ParseException, IOException {
		// Relies on read having skipped leading ignorable tokens.
		assert scanner.hasMore();
		scanner.parseToken(openbracketTT,"at beginning of problem definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(problemTT,"at beginning of problem definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(domainTT,"at beginning of problem");
		scanner.ignoreToken(ignorableTT);
		// The name is read with this adaptor's properties, and the resulting symbol is the key for
		// the domain lookup.
		NamedSymbol dName = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		// As for plans, the domain must have been read or built before.
		Domain domain = Domain.allDomains.get(dName);
		// An unknown name is a parse error reported at the current line; no empty domain is
		// created.
		if (domain==null)
			throw new ParseException("undefined domain: "+dName,scanner.getLineNr());
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(initTT,"at initial state");
		scanner.ignoreToken(ignorableTT);
		// The atom list goes into a HashSet, so duplicate names collapse into one atom and the
		// file order is not kept.
		WorldState init = new WorldState(new HashSet<Atom>(PplDomainAdaptor.parseAtoms(scanner,props)));
		scanner.parseToken(goalTT,"at goal");
		scanner.ignoreToken(ignorableTT);
		// The goal atoms are collected the same way, so duplicates collapse here as well.
		Goal goal = new Goal(new HashSet<Atom>(PplDomainAdaptor.parseAtoms(scanner,props)));
		// White space and comments after the final bracket are consumed.
		scanner.parseToken(closebracketTT,"at end of problem definition");
		scanner.ignoreToken(ignorableTT);
		// The problem refers to the domain object found in Domain.allDomains itself.
		return new Problem(domain,init,goal);
	}
}
