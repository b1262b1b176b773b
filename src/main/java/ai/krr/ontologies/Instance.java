package ai.krr.ontologies;

import ai.krr.NamedSymbol;

/**
 * A named object that is an instance of a concept.
 */
public class Instance {

	private final NamedSymbol name;
	private final Concept concept;

	public Instance(NamedSymbol name, Concept concept) {
		this.name = name;
		this.concept = concept;
	}

	public NamedSymbol getName() {
		return name;
	}
}
