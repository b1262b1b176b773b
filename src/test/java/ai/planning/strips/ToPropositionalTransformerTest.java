/*
 * Checks that a PDDL problem on the dwr example is turned into a propositional one, in three ways.
 * The command-line entry point writes that problem to a file. A plan found by the propositional
 * forward search maps back to a first-order plan that solves the original problem. A planning
 * graph places atoms in the expected first layers. The dwr domain is read before every test, so
 * the problem files can bind to it.
 */
package ai.planning.strips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.fol.Constant;
import ai.krr.fol.Term;
import ai.planning.propositional.ssp.ForwardSearchPlanner;
import ai.planning.strips.graphplan.PlanningGraph;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

public class ToPropositionalTransformerTest {

	@Before
	public void readDomain() throws Exception {
		// The domain object is not kept; reading it lets later problems naming dwr find it.
		try (Reader in = new FileReader("examples/dwr/domain.pddl")) {
			new PddlDomainAdaptor().read(in);
		}
	}

	private static Problem readProblem(String file) throws Exception {
		try (Reader in = new FileReader(file)) {
			return new PddlProblemAdaptor().read(in);
		}
	}

	/**
	 * Builds a ground first-order atom whose arguments are all interned constants.
	 */
	private static Atom atom(String predicate, String... args) {
		Term[] terms = new Term[args.length];
		for (int i = 0; i < args.length; i++)
			terms[i] = new Constant(NamedSymbol.getInternalSymbol(args[i]));
		return new Atom(NamedSymbol.getInternalSymbol(predicate), terms);
	}

	/**
	 * Builds a propositional atom; this name class differs from the first-order Atom imported
	 * above.
	 */
	private static ai.krr.propositions.Atom proposition(String name) {
		return new ai.krr.propositions.Atom(NamedSymbol.getInternalSymbol(name));
	}

	@Test
	public void mainWritesPropositionalProblemToTemporaryDirectory() throws Exception {
		// main writes its output to this name in the temporary directory, and it is deleted first
		// so that reading it afterwards proves this run wrote it.
		File out = new File(System.getProperty("java.io.tmpdir"), "problem-dwr8324-s100.ppl");
		out.delete();
		PrintStream stdout = System.out;
		// Output from main is discarded and standard output is restored in finally.
		System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
		try {
			ToPropositionalTransformer.main(new String[] {"examples/dwr/domain.pddl", "examples/dwr/problem1.pddl"});
		} finally {
			System.setOut(stdout);
		}
		ai.planning.propositional.Problem written = ai.planning.propositional.Problem.readFromFile(out);
		// Each proposition is named by joining the predicate and its arguments with underscores,
		// so at(r1, l1) becomes at_r1_l1.
		assertTrue(written.getInitialState().entails(proposition("at_r1_l1")));
		assertTrue(written.getInitialState().entails(proposition("notoccupied_l2")));
		// notoccupied_l1 must not hold in the initial state, while notoccupied_l2 must.
		assertFalse(written.getInitialState().entails(proposition("notoccupied_l1")));
		assertNotNull(written.getDomain().getOperator(NamedSymbol.getInternalSymbol("move_r1_l1_l2")));
		assertTrue(written.getGoal().getPositiveGoals().contains(proposition("in_c1_l2")));
	}

	@Test
	public void propositionalPlansMapBackToSolutions() throws Exception {
		for (String file : new String[] {"examples/dwr/problem1.pddl", "examples/dwr/problem2.pddl"}) {
			Problem problem = readProblem(file);
			ToPropositionalTransformer transformer = new ToPropositionalTransformer(problem);
			ai.planning.propositional.SequentialPlan pPlan =
					new ForwardSearchPlanner(transformer.getPropositionalProblem()).doPlanSearch();
			assertTrue(pPlan.solves(transformer.getPropositionalProblem()));

			// The mapped plan keeps one action per propositional action and refers to the very
			// domain object of the problem.
			SequentialPlan plan = transformer.transformPlan(pPlan);
			assertEquals(pPlan.length(), plan.length());
			assertTrue(plan.getDomain() == problem.getDomain());
			assertTrue(plan.solves(problem));
		}
	}

	@Test
	public void planningGraphFindsFirstLayers() throws Exception {
		Problem problem = readProblem("examples/dwr/problem1.pddl");
		// Layer 0 holds the initial atoms; loading c1 first appears in layer 1, and c1 at l2 in
		// layer 2, which is also the layer count.
		PlanningGraph graph = new PlanningGraph(problem, false);
		assertTrue(graph.supportsGoal());
		assertEquals(0, graph.firstLayer(atom("in", "c1", "l1")));
		assertEquals(1, graph.firstLayer(atom("loaded", "r1", "c1")));
		assertEquals(2, graph.firstLayer(atom("in", "c1", "l2")));
		assertEquals(2, graph.nrOfLayers());

		// Goal takes positive and negative atom sets; c1 at l3 must not be supported from
		// problem1's initial state.
		Goal away = new Goal(new HashSet<Atom>(java.util.Arrays.asList(atom("in", "c1", "l3"))), new HashSet<Atom>());
		assertFalse(new PlanningGraph(new Problem(problem.getDomain(), problem.getInitialState(), away), false).supportsGoal());
	}
}
