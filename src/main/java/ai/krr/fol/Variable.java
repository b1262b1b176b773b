package ai.krr.fol;

/**
 * A variable, equal to any other variable of the same name. Its name is kept without the leading
 * '?', which toString adds.
 */
public class Variable extends Term {

	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object obj) {
		return obj instanceof Variable && ((Variable) obj).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode() & Integer.MAX_VALUE;
	}

	public String toString() {
		return "?" + name;
	}
}
