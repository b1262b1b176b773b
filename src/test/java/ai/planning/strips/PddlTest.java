/*
 * Checks the PDDL adaptors for domains, problems and plans on the dwr example files. Each test
 * writes a value out, as flat or pretty text, reads it back and requires equal content, or a plan
 * that still solves the problem. A domain is read before every test, and problems name their
 * domain, so they bind to the domain read most recently. Other tests cover the world-state classes
 * chosen by property, the types and instances of the example, and the exceptions and line numbers
 * reported for faulty input.
 */
package ai.planning.strips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.Term;
import ai.planning.strips.ssp.GndFwdSearchPlanner;

import inf.compilers.ExpressivenessException;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class PddlTest {

	private Domain domain;

	@Before
	public void readDomain() throws Exception {
		// Runs before each test, so a problem naming dwr finds a domain whichever test runs first.
		domain = readDomain(new FileReader("examples/dwr/domain.pddl"));
	}

	/**
	 * Closes the reader in finally, so a failed parse still releases the file; the domain is used
	 * only through its return value.
	 */
	private static Domain readDomain(Reader in) throws Exception {
		try {
			return new PddlDomainAdaptor().read(in);
		} finally {
			in.close();
		}
	}

	private static Problem readProblem(PddlProblemAdaptor adaptor, String file) throws Exception {
		try (Reader in = new FileReader(file)) {
			return adaptor.read(in);
		}
	}

	@Test
	public void writtenPlanReadsBack() throws Exception {
		Problem problem = readProblem(new PddlProblemAdaptor(), "examples/dwr/problem2.pddl");
		SequentialPlan plan = new GndFwdSearchPlanner(problem).nextPlan();
		StringWriter out = new StringWriter();
		// The plan is printed and then parsed again, so the check covers both the printer and the
		// reader.
		new PddlPlanAdaptor().prettyPrint(0, plan, out);

		SequentialPlan back = new PddlPlanAdaptor().read(new StringReader(out.toString()));
		// Besides equality of the actions, the name must survive and the plan read back must still
		// reach the goal.
		assertEquals(plan, back);
		assertEquals(plan.name, back.name);
		assertTrue(back.solves(problem));
	}

	@Test
	public void writtenDomainPlansTheSameProblems() throws Exception {
		StringWriter pretty = new StringWriter();
		new PddlDomainAdaptor().prettyPrint(0, domain, pretty);
		StringWriter flat = new StringWriter();
		new PddlDomainAdaptor().write(domain, flat);

		// Both the pretty-printed and the flat text must read back to a domain that plans the same
		// way.
		for (String written : new String[] {pretty.toString(), flat.toString()}) {
			Domain back = readDomain(new StringReader(written));
			// Operators are compared by their printed form, not by object equality.
			assertEquals(domain.getOperators().toString(), back.getOperators().toString());
			// The problem is read again after each domain is read back, and the identity check
			// below requires that it binds to that newest domain object.
			Problem problem = readProblem(new PddlProblemAdaptor(), "examples/dwr/problem2.pddl");
			assertTrue(problem.getDomain() == back);
			SequentialPlan plan = new GndFwdSearchPlanner(problem).nextPlan();
			// Problem2 needs six actions with either form of the domain.
			assertEquals(6, plan.length());
			assertTrue(plan.solves(problem));
		}
	}

	@Test
	public void writtenProblemReadsBack() throws Exception {
		Problem problem = readProblem(new PddlProblemAdaptor(), "examples/dwr/problem2.pddl");
		StringWriter flat = new StringWriter();
		new PddlProblemAdaptor().write(problem, flat);
		StringWriter pretty = new StringWriter();
		new PddlProblemAdaptor().prettyPrint(0, problem, pretty);

		for (String written : new String[] {flat.toString(), pretty.toString()}) {
			Problem back = new PddlProblemAdaptor().read(new StringReader(written));
			// Size is compared first, so a count mismatch is reported before the full set
			// comparison.
			assertEquals(problem.getInitialState().size(), back.getInitialState().size());
			assertEquals(problem.getInitialState(), back.getInitialState());
			assertEquals(problem.getGoal(), back.getGoal());
		}
	}

	@Test
	public void hashedSetStatePlansTheSameProblem() throws Exception {
		PddlProblemAdaptor adaptor = new PddlProblemAdaptor();
		// The property names the WorldState class by its full name, and the problem's initial
		// state must be built as that class.
		adaptor.setProperty("worldstate-class", "ai.planning.strips.HashedSetState");
		Problem problem = readProblem(adaptor, "examples/dwr/problem2.pddl");
		assertTrue(problem.getInitialState() instanceof HashedSetState);
		SequentialPlan plan = new GndFwdSearchPlanner(problem).nextPlan();
		assertEquals(6, plan.length());
		assertTrue(plan.solves(problem));
	}

	@Test
	public void worldStatesKeepTheirOwnAtoms() throws Exception {
		// loaded(r1, c1) is a ground atom used to change states and undo the change.
		Atom loaded = new Atom(NamedSymbol.getInternalSymbol("loaded"), new Term[] {
				new Constant(NamedSymbol.getInternalSymbol("r1")), new Constant(NamedSymbol.getInternalSymbol("c1"))});
		for (String stateClass : new String[] {"ai.planning.strips.ModelBasedState", "ai.planning.strips.HashedSetState"}) {
			PddlProblemAdaptor adaptor = new PddlProblemAdaptor();
			adaptor.setProperty("worldstate-class", stateClass);
			WorldState init = readProblem(adaptor, "examples/dwr/problem1.pddl").getInitialState();
			// static atoms are iterated and printed too
			int nrAtoms = 0;
			// The loop advances by calling next() in its update part and only counts, so the count
			// must agree with size().
			for (Iterator<Atom> atoms = init.iterator(); atoms.hasNext(); atoms.next())
				nrAtoms++;
			assertEquals(stateClass, init.size(), nrAtoms);

			// Adding and then retracting the same atom on a clone must give a state equal to the
			// original, with the same hash code.
			WorldState copy = init.clone();
			copy.add(loaded);
			copy.retract(loaded);
			assertEquals(stateClass, init, copy);
			assertEquals(stateClass, init.hashCode(), copy.hashCode());

			// After a fresh clone the original is changed, and the clone must still falsify the
			// atom, so the two share no atom storage.
			copy = init.clone();
			init.add(loaded);
			assertTrue(stateClass, copy.falsifies(loaded));
		}
		// A domain with one argument-free predicate checks how a single atom in the initial state
		// is printed.
		readDomain(new StringReader("(define (domain still) (:predicates (p)))"));
		Problem still = new PddlProblemAdaptor().read(new StringReader("(define (problem q) (:domain still) (:init (p)) (:goal (p)))"));
		assertEquals("{(p) }", still.getInitialState().toString());
	}

	@Test
	public void typesAndInstancesFollowTheExample() throws Exception {
		Problem problem = readProblem(new PddlProblemAdaptor(), "examples/dwr/problem2.pddl");
		// The example domain declares three types.
		assertEquals(3, domain.getDomainTypes().size());
		Domain.DomainType[] at = domain.getSignature(NamedSymbol.getInternalSymbol("at"));
		Domain.DomainType[] in = domain.getSignature(NamedSymbol.getInternalSymbol("in"));
		// The second argument of at and of in have the same type object, which is checked by
		// identity.
		assertTrue(at[1] == in[1]);
		assertEquals(names("r1", "r2"), problem.getInstances(at[0]));
		assertEquals(names("l1", "l2", "l3", "l4"), problem.getInstances(at[1]));
		assertEquals(names("c1", "c2"), problem.getInstances(in[0]));
	}

	/**
	 * Builds the expected instance set from interned symbols, so assertEquals uses set equality
	 * and ignores order.
	 */
	private static Set<NamedSymbol> names(String... names) {
		Set<NamedSymbol> result = new HashSet<NamedSymbol>();
		for (String name : names)
			result.add(NamedSymbol.getInternalSymbol(name));
		return result;
	}

	private static final String PROBLEM_HEAD = "(define (problem p) (:domain dwr)\n"
			+ "(:objects r1 - robot l1 - location)\n";

	@Test
	public void mistakesInFilesAreReported() throws Exception {
		// The whole domain file is read as text, so each case can replace one fragment; if a
		// fragment is not found the text stays valid and the check fails with no parse error.
		String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/dwr/domain.pddl")));
		// line 15 holds the precondition of move
		assertParseError(15, () -> readDomain(new StringReader(text.replace("(at ?r ?from) (not", "(at ?r) (not"))));
		assertParseError(14, () -> readDomain(new StringReader(text.replace("robot ?from - location ?to - location)", "robot ?from - location ?to - place)"))));
		assertParseError(16, () -> readDomain(new StringReader(text.replace("(not (at ?r ?from))", "(not (at ?x ?from))"))));
		assertParseError(1, () -> new PddlProblemAdaptor().read(new StringReader(
				"(define (problem p) (:domain nowhere) (:init (at r1 l1)) (:goal (at r1 l1)))")));
		assertParseError(2, () -> new PddlProblemAdaptor().read(new StringReader(
				"(define (problem p) (:domain dwr)\n(:objects r1 - droid) (:init (at r1 l1)) (:goal (at r1 l1)))")));
		assertParseError(3, () -> new PddlProblemAdaptor().read(new StringReader(
				PROBLEM_HEAD + "(:init (at r1 l1 l1)) (:goal (at r1 l1)))")));
		// A negated atom in :init is not a parse error; it raises ExpressivenessException instead.
		try {
			new PddlProblemAdaptor().read(new StringReader(
					PROBLEM_HEAD + "(:init (not (at r1 l1))) (:goal (at r1 l1)))"));
			fail();
		} catch (ExpressivenessException e) {
			assertNotNull(e.getMessage());
		}
		// the initial state is built for the domain, so :init cannot come first
		try {
			new PddlProblemAdaptor().read(new StringReader(
					"(define (problem p) (:init (at r1 l1)) (:domain dwr) (:goal (at r1 l1)))"));
			fail();
		} catch (IllegalStateException e) {
			// Reading :init before :domain gives IllegalStateException with its cause attached.
			assertNotNull(e.getCause());
		}
		assertParseError(1, () -> new PddlPlanAdaptor().read(new StringReader(
				"(define (plan p) (:domain dwr) (:actions (:action @1 :type fly :parameters ( r1 ))) (:order :sequence))")));
		// a keyword matches whole tokens only
		assertParseError(1, () -> new PddlPlanAdaptor().read(new StringReader(
				"(define (planet p) (:domain dwr) (:actions) (:order :sequence))")));
		// :action written in place of :actions must be rejected.
		assertParseError(1, () -> new PddlPlanAdaptor().read(new StringReader(
				"(define (plan p) (:domain dwr) (:action) (:order :sequence))")));
		StringBuilder longName = new StringBuilder();
		for (int i = 0; i < 1100; i++)
			longName.append('x');
		assertParseError(1, () -> readDomain(new StringReader("(define (domain " + longName + "))")));
	}

	/**
	 * Unlike Runnable, this lets each lambda throw checked exceptions, including ParseException.
	 */
	private interface Read {
		Object run() throws Exception;
	}

	/**
	 * The error offset of the ParseException holds the line number, and its message is shown if
	 * the line is wrong; any other exception propagates and fails the test.
	 */
	private static void assertParseError(int lineNr, Read read) throws Exception {
		try {
			read.run();
			fail("no parse error");
		} catch (ParseException e) {
			assertEquals(e.getMessage(), lineNr, e.getErrorOffset());
		}
	}
}
