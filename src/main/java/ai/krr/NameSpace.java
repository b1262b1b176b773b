package ai.krr;

import java.util.HashMap;
import java.util.Map;

/**
 * A name space holds one named symbol per name. Name spaces themselves are unique by name.
 */
public class NameSpace {

	private static final Map<String,NameSpace> allNameSpaces = new HashMap<String,NameSpace>();

	/** The name space of the internal symbols; its name is empty. */
	static final NameSpace INTERNAL = forName("");

	private final String name;
	private final Map<String,NamedSymbol> symbols = new HashMap<String,NamedSymbol>();

	private NameSpace(String name) {
		this.name = name;
	}

	/**
	 * @return the name space of the given name, created on first use
	 */
	public static synchronized NameSpace forName(String name) {
		return allNameSpaces.computeIfAbsent(name, NameSpace::new);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the symbol of the given name in this name space, always the same object
	 */
	public synchronized NamedSymbol getNamedSymbol(String name) {
		return symbols.computeIfAbsent(name, n -> new NamedSymbol(n, this));
	}
}
