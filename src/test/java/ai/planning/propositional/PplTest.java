/*
 * Tests propositional planning on the gripper example, with the domain and problem read fresh from
 * the example files before each test. Plans come from forward search and from a planning graph;
 * the graph result is read from its console output and replayed action by action from the initial
 * state. Other tests check an unreachable goal, that written domains, problems and plans read back
 * equal, the successor states and regressed sub-goals, and that an unknown domain name is a parse
 * error.
 */
package ai.planning.propositional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.krr.NamedSymbol;
import ai.krr.propositions.Atom;
import ai.planning.graphplan.PlanningGraph;
import ai.planning.propositional.ssp.ForwardSearchPlanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Domain domain;
	private Problem problem;

	@Before
	public void readGripper() throws Exception {
		domain = Domain.readFromFile(new File("examples/gripper/domain.ppl"));
		problem = Problem.readFromFile(new File("examples/gripper/problem.ppl"));
	}

	/**
	 * Builds a set of atoms from internal symbols, so the expected states and goals can be written
	 * as plain names.
	 */
	private static Set<Atom> atoms(String... names) {
		Set<Atom> result = new HashSet<Atom>();
		for (String name : names)
			result.add(new Atom(NamedSymbol.getInternalSymbol(name)));
		return result;
	}

	/**
	 * Captures what the runnable prints by swapping System.out for an auto-flushing buffer stream,
	 * restoring the old stream in finally even when the runnable throws.
	 */
	private static String printedBy(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void forwardSearchFindsShortestGripperPlanThatReadsBack() throws Exception {
		SequentialPlan plan = new ForwardSearchPlanner(problem).doPlanSearch();
		assertEquals(7, plan.length());
		assertTrue(plan.solves(problem));

		plan.assignTo(null);
		SequentialPlan back = new PplSequentialPlanAdaptor().read(new StringReader(plan.toString()));
		assertEquals(plan, back);
		assertTrue(back.solves(problem));
	}

	@Test
	public void graphplanPrintsPlanThatReachesGoal() {
		String printed = printedBy(() -> new PlanningGraph(problem));
		// Only the text from the first "success!!!" on is kept, then split on any line break.
		String[] lines = printed.substring(printed.indexOf("success!!!")).split("\\R");
		WorldState state = problem.getInitialState();
		int steps = 0;
		for (String line : lines) {
			ActionType op = domain.getOperator(NamedSymbol.getInternalSymbol(line.trim()));
			// Lines that name no operator are skipped, so only the plan's action lines are
			// replayed and counted.
			if (op == null)
				continue;
			Action action = new Action(op);
			assertTrue(line, action.isApplicableIn(state));
			state = action.applyIn(state);
			steps++;
		}
		assertEquals(7, steps);
		assertTrue(problem.getGoal().satisfiedIn(state));
	}

	@Test
	public void unreachableGoalGivesNoPlan() {
		// No operator adds at-b3-roomb.
		Problem lost = new Problem(domain, problem.getInitialState(), new Goal(atoms("at-b1-roomb", "at-b3-roomb")));
		assertNull(new ForwardSearchPlanner(lost).doPlanSearch());
		assertTrue(printedBy(() -> new PlanningGraph(lost)).contains("goal not achievable!"));
	}

	@Test
	public void domainAndProblemReadBackEqual() throws Exception {
		String written = domain.toString();
		File problemFile = tmp.newFile("problem.ppl");
		problem.writeToFile(problemFile);

		Domain domainBack = new PplDomainAdaptor().read(new StringReader(written));
		assertEquals(domain.getOperators(), domainBack.getOperators());
		Problem problemBack = Problem.readFromFile(problemFile);
		// Requires identity, not equality: the problem read back must refer to the same domain
		// instance just read from the string.
		assertTrue(problemBack.getDomain() == domainBack);
		assertEquals(problem.getInitialState(), problemBack.getInitialState());
		assertEquals(problem.getGoal(), problemBack.getGoal());
	}

	@Test
	public void successorsAndSubGoals() {
		Set<WorldState> successors = domain.getSuccessors(problem.getInitialState());
		// From the initial state the three successors are moving to roomb, picking up b1 and
		// picking up b2.
		assertEquals(3, successors.size());
		assertTrue(successors.contains(new WorldState(atoms("at-robby-roomb", "at-b1-rooma", "at-b2-rooma", "free"))));
		assertTrue(successors.contains(new WorldState(atoms("at-robby-rooma", "carry-b1", "at-b2-rooma"))));
		assertTrue(successors.contains(new WorldState(atoms("at-robby-rooma", "at-b1-rooma", "carry-b2"))));

		Set<Goal> subGoals = domain.getSubGoals(problem.getGoal());
		// Each sub-goal undoes dropping one ball in roomb: the robot is in roomb carrying that
		// ball, and the other ball is already there.
		assertEquals(2, subGoals.size());
		assertTrue(subGoals.contains(new Goal(atoms("carry-b1", "at-robby-roomb", "at-b2-roomb"))));
		assertTrue(subGoals.contains(new Goal(atoms("carry-b2", "at-robby-roomb", "at-b1-roomb"))));
	}

	@Test
	public void unknownDomainIsParseError() throws Exception {
		try {
			new PplProblemAdaptor().read(new StringReader("(problem :domain nowhere :init (a) :goal (b))"));
			fail();
		} catch (ParseException e) {
			// The whole input is one line, so the parse error's offset, a line number, must be 1.
			assertEquals(1, e.getErrorOffset());
		}
		try {
			new PplSequentialPlanAdaptor().read(new StringReader("(plan :domain nowhere :actions () :ordering :sequential)"));
			fail();
		} catch (ParseException e) {
			assertNotNull(e.getMessage());
		}
	}
}
