package ai.krr;

/**
 * A symbol identified by its name within a name space. Named symbols are interned: a name space
 * hands out one object per name, so they can be compared with ==.
 */
public class NamedSymbol extends Symbol {

	private final String name;
	private final NameSpace nameSpace;

	NamedSymbol(String name, NameSpace nameSpace) {
		this.name = name;
		this.nameSpace = nameSpace;
	}

	/**
	 * @return the symbol of the given name in the internal name space
	 */
	public static NamedSymbol getInternalSymbol(String name) {
		return NameSpace.INTERNAL.getNamedSymbol(name);
	}

	public String getName() {
		return name;
	}

	public NameSpace getNameSpace() {
		return nameSpace;
	}

	/**
	 * Never negative, so it can serve as an array index modulo the array length.
	 */
	public int hashCode() {
		return name.hashCode() & Integer.MAX_VALUE;
	}

	public String toString() {
		return name;
	}
}
