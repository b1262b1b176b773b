package ai.planning.propositional;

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

/**Instances of this class represent generic planning problems.
 * Planning problems can be analyzed and solved by planning systems.
 * 
 * This class only contains a default implementation of the SyntaxAdaptable interface.
 * Another syntax can be set as default using the setSyntax() method.
 * 
 * @see ai.planning.Problem
 */
public class Problem implements ai.planning.Problem<Atom>, SyntaxAdaptable {
	/**
	 * Default syntax shared by all problems. It is used by toString, writeToFile and readFromFile,
	 * whereas write, prettyPrint and read take the syntax as an argument.
	 */
	protected static SyntaxAdaptor<Problem> ioAdaptor = new PplProblemAdaptor();
	
	protected final Domain domain;
	protected final WorldState initialState;
	protected final Goal goal;
	
	/**Constructs a new Problem instance.
	 * 
	 * @param d The domain of this problem.
	 * @param s0 The initial state.
	 * @param g The goal.
	 */
	public Problem(Domain d, WorldState s0, Goal g) {
		// The components are stored as given, without copies or null checks; hashCode requires all
		// three to be non-null.
		domain = d;
		initialState = s0;
		goal = g;
	}

	/**Clones this problem.
	 * Clones are always undefined, calling this method will provoke a CloneNotSupportedException.
	 * 
	 * @return nothing. 
	 */
	@Override
	protected Problem clone()
	throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**Writes this problem to an output stream in the current syntax.
	 * 
	 * @param w The Writer to write the problem to.
	 * @param sa The syntax to use for this output.
	 * @throws ExpressivenessException If the problem cannot be expressed in the given syntax.
	 * @throws IOException If an I/O-error occurred while writing to the stream.
	 */
	public void write(Writer w, SyntaxAdaptor sa)
	throws ExpressivenessException, IOException {
		sa.write(this,w);
	}

	/**Pretty-prints this problem to an output stream in the current syntax, 
	 * with optional indentation on each line.
	 * 
	 * @param indent The number of indent levels.
	 * @param w The Writer to write the problem to.
	 * @param sa The syntax to use for this output.
	 * @throws ExpressivenessException If the problem cannot be expressed in the given syntax.
	 * @throws IOException If an I/O-error occurred while writing to the stream.
	 */
	public void prettyPrint(int indent, Writer w, SyntaxAdaptor sa)
	throws ExpressivenessException, IOException {
		sa.prettyPrint(indent,this,w);
	}

	/**Returns the domain in which this problem is defined.
	 * 
	 * @return The domain for this problem.
	 */
	public final Domain getDomain() {
		return domain;
	}

	/**Returns the initial world state for this problem.
	 * 
	 * @return The initial world state.
	 */
	public final WorldState getInitialState() {
		return initialState;
	}

	/**Returns the declarative goal for this problem.
	 * 
	 * @return The goal.
	 */
	public final Goal getGoal() {
		return goal;
	}

	/**Writes this planning problem to file.
	 * 
	 * @param file The file to write this planning problem to.
	 * @throws IOException If an I/O-error occurs while writing to the file.
	 * @throws ExpressivenessException If the planning problem cannot be expressed in the current syntax.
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
	
	/**Returns a string representation of this planning problem.
	 * 
	 * @return A string representation of this planning problem.
	 */
	@Override
	public String toString() {
		try {
			StringWriter w = new StringWriter();
			// Uses the single-line write form. Returns null, after printing the stack trace, when
			// the default syntax cannot express this problem.
			ioAdaptor.write(this,w);
			w.close();
			return w.toString();
		}
		catch (ExpressivenessException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			// A StringWriter performs no real I/O, so this branch is not expected to run.
			throw new UnknownError();
		}
	}

	/**Returns a hash code for this problem.
	 * The hash code combines the hash codes of this problem's domain, initial state and goal.
	 * 
	 * @return The non-negative hash code of this problem.
	 */
	@Override
	public int hashCode() {
		// The sum may overflow and wrap; masking the sign bit keeps the result non-negative. E.g.
		// a sum of 2147483647 + 1 wraps to -2147483648, which masks to 0.
		return (domain.hashCode()+initialState.hashCode()+goal.hashCode()) & 0x7FFFFFFF;
	}

	/**Sets the syntax to be used when writing problems.
	 * 
	 * @param sa The syntax to use. <tt>null</tt> is not allowed.
	 */
	public static void setSyntax(SyntaxAdaptor<Problem> sa) {
		assert sa != null;
		// Changes the default for every Problem, not only for ones created later.
		ioAdaptor = sa;
	}

	/**Reads a planning problem from an input stream, using the specified syntax.
	 * 
	 * @param r The input stream to read from.
	 * @param sa The syntax to use for this input.
	 * @return The input problem.
	 * @throws ExpressivenessException If the problem cannot be expressed in the current syntax.
	 * @throws ParseException If the stream cannot be successfully parsed into a planning problem.
	 * @throws IOException If an I/O-error occurred while reading from the stream.
	 */
	public static Problem read(Reader r, SyntaxAdaptor<Problem> sa)
	throws ExpressivenessException, ParseException, IOException {
		return sa.read(r);
	}

	/**Reads a planning problem from file.
	 * 
	 * @param file The file to read from.
	 * @return The input problem.
	 * @throws IOException If an I/O-error occurs while reading from the file.
	 * @throws ExpressivenessException If the planning problem cannot be expressed in the current syntax.
	 * @throws ParseException If the planning problem cannot be successfully parsed from the file.
	 */
	public static Problem readFromFile(File file)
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
