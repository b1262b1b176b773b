package inf.util;

/**
 * Two components kept together, both public.
 */
public class Pair<A,B> {

	public A comp1;
	public B comp2;

	public Pair(A comp1, B comp2) {
		this.comp1 = comp1;
		this.comp2 = comp2;
	}
}
