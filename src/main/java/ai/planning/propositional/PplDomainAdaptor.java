/*
 * Reads and writes propositional planning domains in the PPL syntax shown below, turning text into
 * a Domain of ActionType operators and back. read points the scanner at the input, skips leading
 * white space and comments, then descends through parseDomain, parseOperator and parseAtoms. Each
 * parse step reads its token and then skips ignorable tokens, so every parse method starts at a
 * real token and leaves the scanner at the next one. write and prettyPrint share writeOperator and
 * writeAtoms, and both read the same properties that parsing applies to symbol names. The static
 * token types are also used by the problem adaptor.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**Provides functionality for reading/writing propositional domains from/to a custom ppl file.
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * BNF definition of the domain declaration is as follows:
 * 
 * <domaindecl>     ::= '(' 'domain' domain-name ':operators' '(' ( <operator> )* ')' ')'
 * <operator>       ::= '(' operator-name ':precondition' <atoms> ':delete' <atoms> ':add' <atoms> ')'
 * <atoms>          ::= '(' ( atom-name )* ')'
 * 
 * +--------------------------------------------------------------------------------------------------------------------------+
 * 
 * @see SyntaxAdaptor 
 */
public class PplDomainAdaptor implements SyntaxAdaptor<Domain> {
	/**
	 * Size handed to the LexicalAnalyzer that each adaptor instance creates.
	 */
	private static final int MAXTOKLEN = 512;

	/**
	 * White space and ';' comments are skipped between tokens; the other PPL adaptors share these
	 * token types.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT = LexicalAnalyzer.createTokenType("\\s+|;.*");
	protected static LexicalAnalyzer.TokenType openbracketTT = LexicalAnalyzer.createTokenType("\\(");
	protected static LexicalAnalyzer.TokenType closebracketTT = LexicalAnalyzer.createTokenType("\\)");
	
	/**
	 * Keyword token types for the fixed words of the grammar; the parse methods require them in
	 * the order the BNF gives.
	 */
	protected static LexicalAnalyzer.TokenType domainTT = LexicalAnalyzer.createTokenType("domain");
	protected static LexicalAnalyzer.TokenType operatorsTT = LexicalAnalyzer.createTokenType(":operators");
	protected static LexicalAnalyzer.TokenType preconditionTT = LexicalAnalyzer.createTokenType(":precondition");
	protected static LexicalAnalyzer.TokenType deleteTT = LexicalAnalyzer.createTokenType(":delete");
	protected static LexicalAnalyzer.TokenType addTT = LexicalAnalyzer.createTokenType(":add");
	
	/**
	 * One scanner per adaptor: read rebinds it to each new input and closes it afterwards, so one
	 * instance should read one input at a time.
	 */
	protected LexicalAnalyzer scanner;
	/**
	 * Settings that LispSymbolAdaptor applies to names (case-sensitive, namespace-aware) and that
	 * the pretty printer uses (indent-string); changed through setProperty.
	 */
	protected Properties props;
	
	/**Constructs a new PplDomainAdaptor. */
	public PplDomainAdaptor() {
		scanner = new LexicalAnalyzer(MAXTOKLEN);
		props = new Properties();
		// Defaults: names are read as written, with no name-space prefixes, and each indent level
		// is two spaces.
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
	
	public Class<Domain> getInternalClass() {
		return Domain.class;
	}
	
	public String getSyntaxName() {
		// The same syntax name as PplProblemAdaptor, since both describe the PPL format.
		return "http://ai-planning.org/ppl/";
	}
	
	public void write(Domain domain, Writer w)
	throws ExpressivenessException, IOException {
		writeDomain(domain,w,props);
	}
	
	public void prettyPrint(int indent, Domain domain, Writer w)
	throws ExpressivenessException, IOException {
		prettyPrintDomain(indent,domain,w,props);
	}
	
	/**Reads a domain from an input stream; the domain is registered under its name.
	 */
	public Domain read(Reader r)
	throws ExpressivenessException, ParseException, IOException {
		Domain result = null;
		// The finally block closes the scanner even when parsing throws; in that case the
		// exception propagates and nothing is returned.
		try {
			scanner.setInput(r);
			// parseDomain expects the opening bracket as the next token, so leading white space
			// and comments must be skipped first.
			scanner.ignoreToken(ignorableTT);
			result = parseDomain(scanner,props);
		}
		finally {
			scanner.close();
		}
		return result;
	}
	
	public String getProperty(String key) {
		// The assert only runs with assertions enabled; without them a null key reaches
		// Properties, which rejects null keys.
		assert key != null;
		return props.getProperty(key);
	}
	
	public void setProperty(String key, String value) {
		assert key != null;
		props.setProperty(key,value);
	}
	
	/**
	 * Writes the whole domain on one line, e.g. "(domain d :operators ((op :precondition (a)
	 * :delete (a) :add (b))))".
	 */
	protected static void writeDomain(Domain domain, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		w.write("(domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name,w,props);
		// Operators go back to back inside one list with no separator, e.g. two operators give
		// ':operators ((op1 ...)(op2 ...))'.
		w.write(" :operators (");
		for (ActionType op : domain.operators) {
			writeOperator(op,w,props);
		}
		w.write("))");
	}
	
	/**
	 * Puts each operator on its own line at indent+2.
	 */
	protected static void prettyPrintDomain(int indent, Domain domain, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		// indent-string is repeated indent times at the start of a line, e.g. indent 1 with two
		// spaces puts two spaces before '(domain'.
		String indstr = props.getProperty("indent-string");
		LispSymbolAdaptor.writeIndent(indent,indstr,w);
		w.write("(domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name,w,props);
		w.write('\n');
		// ':operators' goes on its own line, one level deeper than '(domain'.
		LispSymbolAdaptor.writeIndent(indent+1,indstr,w);
		w.write(":operators (");
		for (ActionType op : domain.operators) {
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent+2,indstr,w);
			writeOperator(op,w,props);
		}
		// Both closing brackets follow the last operator on its line, and no newline is written
		// after them.
		w.write("))");
	}
	
	/**
	 * Writes one operator as (name :precondition (...) :delete (...) :add (...)), the keyword
	 * order parseOperator requires, so the output can be read back.
	 */
	private static void writeOperator(ActionType op, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		w.write('(');
		LispSymbolAdaptor.writeNamedSymbol(op.name,w,props);
		w.write(" :precondition ");
		writeAtoms(op.preconds,w,props);
		w.write(" :delete ");
		// The :delete list comes from negEffects and the :add list from posEffects.
		writeAtoms(op.negEffects,w,props);
		w.write(" :add ");
		writeAtoms(op.posEffects,w,props);
		w.write(')');
	}
	
	/**
	 * Writes the atoms in brackets, separated by single spaces.
	 */
	protected static void writeAtoms(Atom[] atoms, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		// There is no leading or trailing space: atoms a and b give '(a b)', and an empty array
		// gives '()'.
		w.write('(');
		for (int i = 0; i < atoms.length; i++) {
			if (i > 0)
				w.write(' ');
			LispSymbolAdaptor.writeNamedSymbol(atoms[i].getSymbol(),w,props);
		}
		w.write(')');
	}
	
	protected static void writeAtoms(Collection<Atom> atoms, Writer w, Properties props)
	throws ExpressivenessException, IOException {
		// The collection becomes an array in its iteration order, so the written order is whatever
		// order the collection yields.
		writeAtoms(atoms.toArray(new Atom[atoms.size()]),w,props);
	}
	
	protected static Domain parseDomain(LexicalAnalyzer scanner, Properties props)
	throws ExpressivenessException, ParseException, IOException {
		// Relies on read having skipped leading ignorable tokens, so the next token is the opening
		// bracket.
		assert scanner.hasMore();
		scanner.parseToken(openbracketTT,"at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(domainTT,"at beginning of domain definition");
		scanner.ignoreToken(ignorableTT);
		// The domain name goes through the same symbol rules as every other name, so
		// case-sensitive and namespace-aware apply to it too.
		NamedSymbol name = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(operatorsTT,"at beginning of operators");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT,"at beginning of operators");
		scanner.ignoreToken(ignorableTT);
		List<ActionType> ops = new ArrayList<ActionType>();
		// Each operator starts with '('. The loop stops at the first other token, which must be
		// the ')' closing the list, so ':operators ()' gives a domain with no operators.
		while (scanner.matchesNext(openbracketTT)) {
			ops.add(parseOperator(scanner,props));
		}
		scanner.parseToken(closebracketTT,"at end of operators");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT,"at end of domain definition");
		// Trailing white space and comments after the last bracket are consumed; any other text
		// after the domain is not looked at.
		scanner.ignoreToken(ignorableTT);
		// The operators keep their file order in the list passed to Domain.
		return new Domain(name,ops);
	}
	
	/**
	 * The atoms keep the order of the file, so a domain read back from what was written has equal
	 * operators.
	 */
	private static ActionType parseOperator(LexicalAnalyzer scanner, Properties props)
	throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(openbracketTT,"at beginning of operator");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol name = LispSymbolAdaptor.parseNamedSymbol(scanner,props);
		scanner.ignoreToken(ignorableTT);
		// The operator name goes into each error message, which locates the operator whose keyword
		// is missing.
		scanner.parseToken(preconditionTT,"in operator "+name);
		scanner.ignoreToken(ignorableTT);
		// parseAtoms also skips the ignorable tokens after its list, so the next keyword can be
		// parsed at once.
		List<Atom> pre = parseAtoms(scanner,props);
		scanner.parseToken(deleteTT,"in operator "+name);
		scanner.ignoreToken(ignorableTT);
		List<Atom> del = parseAtoms(scanner,props);
		scanner.parseToken(addTT,"in operator "+name);
		scanner.ignoreToken(ignorableTT);
		List<Atom> add = parseAtoms(scanner,props);
		scanner.parseToken(closebracketTT,"at end of operator "+name);
		scanner.ignoreToken(ignorableTT);
		// The lists become arrays in file order, given as precondition, delete and add.
		return new ActionType(name,pre.toArray(new Atom[pre.size()]),del.toArray(new Atom[del.size()]),
				add.toArray(new Atom[add.size()]));
	}
	
	/**
	 * Reads a bracketed list of atom names and the ignorable tokens after it.
	 */
	protected static List<Atom> parseAtoms(LexicalAnalyzer scanner, Properties props)
	throws ExpressivenessException, ParseException, IOException {
		List<Atom> result = new ArrayList<Atom>();
		scanner.parseToken(openbracketTT,"at beginning of atoms");
		scanner.ignoreToken(ignorableTT);
		// The loop stops only at ')'. Any other token is read as an atom name, and a '(' or a name
		// starting with '?' does not fit the symbol token type.
		while (!scanner.matchesNext(closebracketTT)) {
			// Each name becomes a new propositional Atom. Duplicate names stay as separate
			// entries, and atoms with the same symbol are equal because symbols are interned.
			result.add(new Atom(LispSymbolAdaptor.parseNamedSymbol(scanner,props)));
			scanner.ignoreToken(ignorableTT);
		}
		scanner.parseToken(closebracketTT,"at end of atoms");
		scanner.ignoreToken(ignorableTT);
		return result;
	}
}
