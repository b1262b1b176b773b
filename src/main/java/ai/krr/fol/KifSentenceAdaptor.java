package ai.krr.fol;

import ai.krr.LispSymbolAdaptor;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

/**
 * Writes first-order sentences in KIF syntax, e.g. the atom (at ?r l1).
 */
public class KifSentenceAdaptor {

	public static void writeAtom(Atom atom, Writer w, Properties props) throws IOException {
		w.write('(');
		LispSymbolAdaptor.writeNamedSymbol(atom.getPredicate(), w, props);
		for (Term arg : atom.getArguments()) {
			w.write(' ');
			if (arg instanceof Variable)
				w.write(arg.toString());
			else
				LispSymbolAdaptor.writeSymbol(((Constant) arg).getSymbol(), w, props);
		}
		w.write(')');
	}
}
