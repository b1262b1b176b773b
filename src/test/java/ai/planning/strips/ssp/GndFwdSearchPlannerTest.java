/*
 * Runs the grounded forward-search planner on the dwr example in three ways. The command-line
 * entry point prints the plans, which must parse back and solve their problems. The planner is
 * built with a search engine and heuristic chosen by class, once for each graph type, and once
 * with a state limit. A goal that cannot be reached must give no plan. Tests that build problems
 * themselves first read the domain, so the problems can bind to it.
 */
package ai.planning.strips.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.planning.strips.PddlDomainAdaptor;
import ai.planning.strips.PddlPlanAdaptor;
import ai.planning.strips.PddlProblemAdaptor;
import ai.planning.strips.Problem;
import ai.planning.strips.SequentialPlan;
import ai.search.SearchEngine;
import ai.search.informed.AStarSearcherForIntCostFn;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

public class GndFwdSearchPlannerTest {

	private static final String DOMAIN = "examples/dwr/domain.pddl";

	private static Problem readProblem(String file) throws Exception {
		try (Reader in = new FileReader(file)) {
			return new PddlProblemAdaptor().read(in);
		}
	}

	/**
	 * The parsed domain is not kept; reading it lets later problems naming dwr find it.
	 */
	private static void readDomain() throws Exception {
		try (Reader in = new FileReader(DOMAIN)) {
			new PddlDomainAdaptor().read(in);
		}
	}

	@Test
	public void mainPrintsShortestPlansThatReadBack() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, so all printed output reaches the buffer before it is split.
		System.setOut(new PrintStream(buffer, true));
		try {
			GndFwdSearchPlanner.main(new String[] {DOMAIN, "examples/dwr/problem1.pddl", "examples/dwr/problem2.pddl"});
		} finally {
			System.setOut(stdout);
		}
		// The text before the first problem forms part 0, so two problems give three parts.
		String[] parts = buffer.toString().split("reading problem ");
		assertEquals(3, parts.length);
		// Problem1 needs 3 actions and problem2 needs 6.
		int[] lengths = {3, 6};
		for (int i = 1; i <= 2; i++) {
			assertTrue(parts[i].contains("domain: dwr"));
			assertTrue(parts[i].contains("initial state: {"));
			assertTrue(parts[i].contains("states generated."));
			assertTrue(parts[i].contains("plan (" + lengths[i-1] + " actions):"));
			// The plan is printed last in each part, so the text from its define to the end of the
			// part is parsed as a plan.
			String printed = parts[i].substring(parts[i].indexOf("(define (plan"));
			SequentialPlan plan = new PddlPlanAdaptor().read(new StringReader(printed));
			assertEquals(lengths[i-1], plan.length());
			assertTrue(plan.solves(readProblem("examples/dwr/problem" + i + ".pddl")));
		}
	}

	@Test
	public void searcherFoundByReflectionPlansWithinItsLimit() throws Exception {
		readDomain();
		Problem problem = readProblem("examples/dwr/problem2.pddl");
		// Every graph type with a limit of 100000 states must still find the six-action plan.
		for (SearchEngine.GraphType type : SearchEngine.GraphType.values()) {
			GndFwdSearchPlanner planner = new GndFwdSearchPlanner(problem, AStarSearcherForIntCostFn.class,
					GndFwdSearchPlanner.DefaultHeuristic.class, type, 100000);
			SequentialPlan plan = planner.nextPlan();
			assertEquals(6, plan.length());
			assertTrue(plan.solves(problem));
		}
		GndFwdSearchPlanner limited = new GndFwdSearchPlanner(problem, AStarSearcherForIntCostFn.class,
				GndFwdSearchPlanner.DefaultHeuristic.class, SearchEngine.GraphType.GRAPH, 10);
		// With a limit of 10 the search stops without a plan, after generating exactly 10 states.
		assertNull(limited.nextPlan());
		assertEquals(10, limited.getSearcher().getNrOfGeneratedStates());
	}

	@Test
	public void unreachableGoalGivesNoPlan() throws Exception {
		readDomain();
		// l2 is not adjacent to l1 in this direction, so the robot cannot leave l1.
		Problem problem = new PddlProblemAdaptor().read(new StringReader("(define (problem stuck) (:domain dwr)"
				+ " (:init (adjacent l2 l1) (at r1 l1) (occupied l1) (unloaded r1) (in c1 l1)) (:goal (in c1 l2)))"));
		GndFwdSearchPlanner planner = new GndFwdSearchPlanner(problem);
		assertNull(planner.nextPlan());
		// Exactly three states are generated before the search runs out of moves.
		assertEquals(3, planner.getSearcher().getNrOfGeneratedStates());
	}
}
