package ai.krr.ontologies;

import ai.krr.NamedSymbol;

/**
 * A named concept (a type) with at most one super concept.
 */
public class Concept {

	private final NamedSymbol name;
	private final Concept superConcept;

	public Concept(NamedSymbol name) {
		this(name, null);
	}

	public Concept(NamedSymbol name, Concept superConcept) {
		this.name = name;
		this.superConcept = superConcept;
	}

	public NamedSymbol getName() {
		return name;
	}

	/**
	 * @return the super concept, or null for a root concept
	 */
	public Concept getSuperConcept() {
		return superConcept;
	}

	public String toString() {
		return name.toString();
	}
}
