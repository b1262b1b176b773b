package inf.compilers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;

/**
 * Reads and writes objects of the internal class T in one concrete syntax. Properties tune the
 * reading and writing.
 */
public interface SyntaxAdaptor<T> {

	Class<T> getInternalClass();

	/**
	 * @return a URI naming the syntax
	 */
	String getSyntaxName();

	void write(T obj, Writer w) throws ExpressivenessException, IOException;

	void prettyPrint(int indent, T obj, Writer w) throws ExpressivenessException, IOException;

	T read(Reader r) throws ExpressivenessException, ParseException, IOException;

	String getProperty(String key);

	void setProperty(String key, String value);
}
