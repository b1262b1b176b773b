package inf.compilers;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that can be written in any syntax a SyntaxAdaptor offers for it.
 */
public interface SyntaxAdaptable {

	void write(Writer w, SyntaxAdaptor sa) throws ExpressivenessException, IOException;

	void prettyPrint(int indent, Writer w, SyntaxAdaptor sa) throws ExpressivenessException, IOException;
}
