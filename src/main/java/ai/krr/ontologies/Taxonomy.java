package ai.krr.ontologies;

import ai.krr.NamedSymbol;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of concepts by name, kept in the order they were added.
 */
public class Taxonomy {

	private final Map<NamedSymbol,Concept> concepts = new LinkedHashMap<NamedSymbol,Concept>();

	/**
	 * A concept of an already used name replaces the earlier one.
	 */
	public void addConcept(Concept concept) {
		concepts.put(concept.getName(), concept);
	}

	public boolean containsConcept(NamedSymbol name) {
		return concepts.containsKey(name);
	}

	/**
	 * @return the concept of the given name, or null if there is none
	 */
	public Concept getConcept(NamedSymbol name) {
		return concepts.get(name);
	}

	public Collection<Concept> getConcepts() {
		return concepts.values();
	}
}
