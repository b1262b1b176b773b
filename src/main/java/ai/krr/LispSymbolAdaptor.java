package ai.krr;

import inf.compilers.LexicalAnalyzer;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Properties;

/**
 * Reads and writes symbols in Lisp-like syntaxes. With the property case-sensitive set to false,
 * names are read in lower case. With namespace-aware set to true, a name "ns:name" stands for the
 * symbol name of name space ns, and symbols outside the internal name space are written that way.
 */
public class LispSymbolAdaptor {

	/** A symbol token: anything but white space, brackets and ';', not starting with '?'. */
	public static final LexicalAnalyzer.TokenType symbolTT = LexicalAnalyzer.createTokenType("[^\\s();?][^\\s();]*");

	public static NamedSymbol parseNamedSymbol(LexicalAnalyzer scanner, Properties props)
			throws ParseException, IOException {
		String name = scanner.parseToken(symbolTT, "as symbol");
		if ("false".equals(props.getProperty("case-sensitive")))
			name = name.toLowerCase();
		int colon = name.indexOf(':');
		if ("true".equals(props.getProperty("namespace-aware")) && colon > 0)
			return NameSpace.forName(name.substring(0, colon)).getNamedSymbol(name.substring(colon + 1));
		return NamedSymbol.getInternalSymbol(name);
	}

	public static void writeNamedSymbol(NamedSymbol symbol, Writer w, Properties props) throws IOException {
		if ("true".equals(props.getProperty("namespace-aware")) && symbol.getNameSpace() != NameSpace.INTERNAL) {
			w.write(symbol.getNameSpace().getName());
			w.write(':');
		}
		w.write(symbol.getName());
	}

	/**
	 * Named symbols are the only kind of symbol, so this writes a named symbol.
	 */
	public static void writeSymbol(Symbol symbol, Writer w, Properties props) throws IOException {
		writeNamedSymbol((NamedSymbol) symbol, w, props);
	}

	public static void writeIndent(int indent, String indentString, Writer w) throws IOException {
		for (int i = 0; i < indent; i++)
			w.write(indentString);
	}
}
