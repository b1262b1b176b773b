/*
 * Converts SequentialPlan objects to and from a PDDL-style s-expression of the form (define (plan
 * NAME) (:domain NAME) (:actions (:action ...) ...) (:order :sequence)). write and prettyPrint
 * pass to static writers that emit these sections in that order, the pretty form putting each
 * section on its own line one indent deeper. read points the adaptor's scanner at the input and
 * hands off to parsePlan, which walks the same sections and calls parseAction once per action.
 * Bracket and ignorable token types come from PddlDomainAdaptor, so both adaptors tokenize alike.
 * The properties set in the constructor are passed along on every call into LispSymbolAdaptor.
 */
package ai.planning.strips;

import ai.krr.LispSymbolAdaptor;
import ai.krr.NamedSymbol;
import ai.krr.fol.Constant;
import ai.krr.fol.Variable;

import inf.compilers.ExpressivenessException;
import inf.compilers.LexicalAnalyzer;
import inf.compilers.SyntaxAdaptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Implements a SyntaxAdaptor for plans in PDDL syntax.
 */
public class PddlPlanAdaptor implements SyntaxAdaptor<SequentialPlan> {
    private static final int MAXTOKLEN= 1024;
	
	/**
	 * The parser skips tokens of this type after every required token, so whatever it matches may
	 * appear between any two tokens of a plan.
	 */
	protected static LexicalAnalyzer.TokenType ignorableTT= PddlDomainAdaptor.ignorableTT;
	protected static LexicalAnalyzer.TokenType openbracketTT= PddlDomainAdaptor.openbracketTT;
	protected static LexicalAnalyzer.TokenType closebracketTT= PddlDomainAdaptor.closebracketTT;
	
	protected static LexicalAnalyzer.TokenType planTT= LexicalAnalyzer.createTokenType("plan");
	protected static LexicalAnalyzer.TokenType domainTT= LexicalAnalyzer.createTokenType(":domain");
	protected static LexicalAnalyzer.TokenType actionsTT= LexicalAnalyzer.createTokenType(":actions");
	protected static LexicalAnalyzer.TokenType orderTT= LexicalAnalyzer.createTokenType(":order");
	protected static LexicalAnalyzer.TokenType actionTT= LexicalAnalyzer.createTokenType(":action");
	protected static LexicalAnalyzer.TokenType typeTT= LexicalAnalyzer.createTokenType(":type");
	protected static LexicalAnalyzer.TokenType paramsTT= LexicalAnalyzer.createTokenType(":parameters");
	protected static LexicalAnalyzer.TokenType sequenceTT= LexicalAnalyzer.createTokenType(":sequence");
	
	/**
	 * Defaults are case-sensitive symbols, no namespaces, a two-space indent and an 80-column
	 * width; the pretty printers here read indent-string, and the other settings reach only
	 * LispSymbolAdaptor.
	 */
	public PddlPlanAdaptor() {
		scanner= new LexicalAnalyzer(MAXTOKLEN);
		props= new Properties();
		props.setProperty("case-sensitive", "true");
		props.setProperty("namespace-aware", "false");
		props.setProperty("indent-string", "  ");
		props.setProperty("max-line-width", "80");
	}
	
	/**
	 * Copies are refused, so no two adaptors obtained through clone share one scanner and property
	 * set.
	 */
	@Override
	protected PddlPlanAdaptor clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Class<SequentialPlan> getInternalClass() {
		return SequentialPlan.class;
	}

	public String getSyntaxName() {
		return "http://ai-planning.org/pddl/";
	}

	@Override
	public void write(SequentialPlan plan, Writer w) throws ExpressivenessException, IOException {
		PddlPlanAdaptor.writePlan(plan, w, props);
	}

	@Override
	public void prettyPrint(int indent, SequentialPlan plan, Writer w) throws ExpressivenessException, IOException {
		PddlPlanAdaptor.prettyPrintPlan(indent, plan, w, props);
	}

	@Override
	public SequentialPlan read(Reader r) throws ExpressivenessException, ParseException, IOException {
		SequentialPlan result= null;
		try {
			scanner.setInput(r);
			scanner.ignoreToken(ignorableTT);
			result= this.parsePlan();
		}finally {
			scanner.close();
		}
		return result;
	}

	public String getProperty(String key) {
		assert(key != null);
		return props.getProperty(key);
	}

	public void setProperty(String key, String value) {
		assert(key != null);
		props.setProperty(key, value);
	}
	
	/**
	 * Writes everything on one line with one space between sections, e.g. (define (plan p)
	 * (:domain d) (:actions ...) (:order :sequence)).
	 */
	static public void writePlan(SequentialPlan plan, Writer w, Properties props) throws ExpressivenessException, IOException {
		w.write("(define ");
		PddlPlanAdaptor.writePlanName(plan, w, props);
		w.write(' ');
		PddlPlanAdaptor.writeDomain(plan.domain, w, props);
		w.write(' ');
		PddlPlanAdaptor.writeActions(plan.actions, w, props);
		w.write(' ');
		PddlPlanAdaptor.writeOrder(plan, w, props);
		w.write(')');
	}
	
	/**
	 * The opening goes at indent and each section at indent+1 with a newline between sections; the
	 * closing bracket follows the order section on its line, so the output does not end in a
	 * newline.
	 */
	static public void prettyPrintPlan(int indent, SequentialPlan plan, Writer w, 
									   Properties props) throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(define ");
		PddlPlanAdaptor.writePlanName(plan, w, props);
		w.write('\n');
		PddlPlanAdaptor.prettyPrintDomain(indent +1, plan.domain, w, props);
		w.write('\n');
		PddlPlanAdaptor.prettyPrintActions(indent + 1, plan.actions, w, props);
		w.write('\n');
		PddlPlanAdaptor.prettyPrintOrder(indent + 1, plan, w, props);
		w.write(')');
	}
	
	/**
	 * A plan with no name is given one from its objectString and keeps it, so writing changes the
	 * plan and later writes reuse that name.
	 */
	static private void writePlanName(SequentialPlan plan, Writer w, Properties props) throws ExpressivenessException, IOException {
		w.write("(plan ");
		if (plan.name == null) {
			plan.name= NamedSymbol.getInternalSymbol(plan.objectString());
		}
		LispSymbolAdaptor.writeNamedSymbol(plan.name, w, props);
		w.write(')');
	}
	
	static public void writeDomain(Domain domain, Writer w, Properties props) throws ExpressivenessException, IOException {
		w.write("(:domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		w.write(')');
	}
	
	static public void prettyPrintDomain(int indent, Domain domain, Writer w, 
										 Properties props)  throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:domain ");
		LispSymbolAdaptor.writeNamedSymbol(domain.name, w, props);
		w.write(')');
	}
	
	/**
	 * Actions are written back to back with no separator, each inside its own brackets; an empty
	 * list gives (:actions ).
	 */
	static public void writeActions(List<Action> actions, Writer w, Properties props) 
			throws ExpressivenessException, IOException {
		w.write("(:actions ");
		for (Action act : actions) {
			PddlPlanAdaptor.writeAction(act, w, props);
		}
		w.write(')');
	}
	
	/**
	 * Each action goes on its own line at indent+1, and the closing bracket follows the last
	 * action directly.
	 */
	static public void prettyPrintActions(int indent, List<Action> actions, Writer w, Properties props) 
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:actions ");
		for (Action act : actions) {
			w.write('\n');
			LispSymbolAdaptor.writeIndent(indent +1, props.getProperty("indent-string"), w);
			PddlPlanAdaptor.writeAction(act, w, props);
		}
		w.write(')');
	}
	
	/**
	 * Parameter values are written in the order of the action type's declared variables, each
	 * looked up in act.params, so a type whose two variables are bound to a and b gives
	 * :parameters ( a b )).
	 */
	static public void writeAction(Action act, Writer w, Properties props) throws ExpressivenessException, IOException {
		w.write("(:action ");
		w.write(act.addrString());
		w.write(" :type ");
		LispSymbolAdaptor.writeNamedSymbol(act.actionType.name, w, props);
		w.write(" :parameters (");
		for (Variable var : act.actionType.params) {
			w.write(' ');
			LispSymbolAdaptor.writeSymbol(act.params.getValue(var).getSymbol(), w, props);
		}
		w.write(" ))");		
	}
	
	/**
	 * Only sequential order is written, so the plan argument is not read.
	 */
	static public void writeOrder(SequentialPlan plan, Writer w, Properties props) 
			throws ExpressivenessException, IOException {
		w.write("(:order :sequence)");
	}
	
	static public void prettyPrintOrder(int indent, SequentialPlan plan, Writer w, Properties props) 
			throws ExpressivenessException, IOException {
		LispSymbolAdaptor.writeIndent(indent, props.getProperty("indent-string"), w);
		w.write("(:order :sequence)");
	}

	// The parser:
	
	protected LexicalAnalyzer scanner;
	protected Properties props;
	
	/**
	 * Reads what writePlan and prettyPrintPlan write. The plan keeps its name, and the domain
	 * named by :domain must be known.
	 */
	protected SequentialPlan parsePlan() throws ExpressivenessException, ParseException, IOException {
		assert this.scanner.hasMore();
		scanner.parseToken(openbracketTT, "at beginning of plan definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(PddlDomainAdaptor.defineTT, "at beginning of plan definition");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT, "at beginning of plan name declaration");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(planTT, "at beginning of plan name declaration");
		scanner.ignoreToken(ignorableTT);
		// The name is kept until the plan is built below, since the plan needs the domain first.
		NamedSymbol name= LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of plan name declaration");
		scanner.ignoreToken(ignorableTT);
		
		scanner.parseToken(openbracketTT, "at beginning of domain reference");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(domainTT, "at beginning of domain reference");
		scanner.ignoreToken(ignorableTT);
		// A failed lookup becomes a ParseException carrying the scanner's current line number.
		Domain domain= Domain.forName(LispSymbolAdaptor.parseNamedSymbol(scanner, props));
		if (domain == null) {
			throw new ParseException("unrecognized domain", scanner.getLineNr());
		}
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of domain reference");
		scanner.ignoreToken(ignorableTT);
		
		SequentialPlan result= new SequentialPlan(domain);
		result.name= name;
		scanner.parseToken(openbracketTT, "at beginning of actions");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(actionsTT, "at beginning of actions");
		scanner.ignoreToken(ignorableTT);
		// Each action starts with an open bracket, so the loop stops at the closing bracket of
		// :actions; actions are appended in file order, and an empty (:actions ) gives a plan with
		// no actions.
		while (scanner.matchesNext(openbracketTT)) {
			result.append(this.parseAction(domain));
		}
		scanner.parseToken(closebracketTT, "at end of actions");
		scanner.ignoreToken(ignorableTT);
		
		scanner.parseToken(openbracketTT, "at beginning of order");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(orderTT, "at beginning of order");
		scanner.ignoreToken(ignorableTT);
		// Only :sequence is accepted as the order, which is all writeOrder emits.
		scanner.parseToken(sequenceTT, "at order");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of order");
		scanner.ignoreToken(ignorableTT);
		// Ignorable tokens after the last bracket are consumed too.
		scanner.parseToken(closebracketTT, "at end of plan definition");
		scanner.ignoreToken(ignorableTT);
		return result;
	}
	
	/**
	 * Reads (:action ADDRESS :type OPERATOR :parameters ( CONSTANT ... )); the address is skipped.
	 */
	protected Action parseAction(Domain domain) throws ExpressivenessException, ParseException, IOException {
		scanner.parseToken(openbracketTT, "at beginning of action");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(actionTT, "at beginning of action");
		scanner.ignoreToken(ignorableTT);
		// The action address must scan as a single symbol token.
		scanner.parseToken(LispSymbolAdaptor.symbolTT, "at action address");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(typeTT, "at action type");
		scanner.ignoreToken(ignorableTT);
		NamedSymbol opName= LispSymbolAdaptor.parseNamedSymbol(scanner, props);
		// The cast means the domain's operator for this name has to be an ActionType.
		ActionType type= (ActionType)domain.getOperator(opName);
		if (type == null) {
			throw new ParseException("unrecognized operator: " + opName, scanner.getLineNr());
		}
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(paramsTT, "at action parameters");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(openbracketTT, "at beginning of action parameters");
		scanner.ignoreToken(ignorableTT);
		List<Constant> params= new ArrayList<Constant>();
		// Constants are collected up to the closing bracket and counted only afterwards; e.g.
		// three constants for a two-parameter operator raise a ParseException before that bracket
		// is consumed.
		while (!scanner.matchesNext(closebracketTT)) {
			params.add(new Constant(LispSymbolAdaptor.parseNamedSymbol(scanner, props)));
			scanner.ignoreToken(ignorableTT);
		}
		if (params.size() != type.params.length) {
			throw new ParseException("wrong number of parameters for " + opName, scanner.getLineNr());
		}
		scanner.parseToken(closebracketTT, "at end of action parameters");
		scanner.ignoreToken(ignorableTT);
		scanner.parseToken(closebracketTT, "at end of action");
		scanner.ignoreToken(ignorableTT);
		// The constants are passed in file order, which is the order writeAction used for the
		// type's variables.
		return new Action(type, params, false);
	}
}
