/*
 * Abstract base for STRIPS world states made of ground atoms. Subclasses supply storage, lookup,
 * entailment and iteration. The base builds bulk add and retract, the all-atoms check, equality
 * and a cached additive hash on top of them. MetaIterator and NoElementIterator are iterator
 * helpers for subclasses.
 */
package ai.planning.strips;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * World state abstraction with iterator over atomic facts
 */
public abstract class WorldState implements ai.planning.WorldState<Atom> {
	
	/**
	 * Flattens a collection of collections. innerIt is non-null exactly while an element remains,
	 * because nextCollection skips empty inner collections and sets it to null at the end. For
	 * example, [[a],[],[b]] yields a, then b.
	 */
	protected static class MetaIterator<E> implements Iterator<E> {
		
		private Iterator<? extends Collection<E>> outerIt;
		private Iterator<E> innerIt;
		public MetaIterator(Collection<? extends Collection<E>> cse ) {
			outerIt = cse.iterator();
			nextCollection();
		}
		public boolean hasNext() {
			if(innerIt!=null) return true;
			return false;
		}
		public E next() {
			if(innerIt==null) throw new NoSuchElementException();
			assert(innerIt.hasNext());
			E result = innerIt.next();
			if(!innerIt.hasNext()) {
				nextCollection();
			}
			return result;
		}
		public void remove() { throw new UnsupportedOperationException(); }
		
		private void nextCollection() {
			do {
				if(outerIt.hasNext()) {
					Collection<E> ce = outerIt.next();
					if(!ce.isEmpty()) {
						innerIt = ce.iterator();
						return;
					}
				} else {
					innerIt = null;
					return;
				}
			} while (true);
		}
	}
	
	protected static class NoElementIterator<E> implements Iterator<E> {
		public boolean hasNext() { return false; }
		public E next() { throw new NoSuchElementException(); }
		public void remove() { throw new NoSuchElementException(); }
	}
	
	protected final Domain domain;
	public WorldState(Domain domain) {
		this.domain = domain;
	}
	public abstract WorldState clone();
	public abstract int size(); 
	public abstract int size(NamedSymbol predicate); 
	
	public abstract void add(Atom a);
	public abstract void retract(Atom a);
	
	public abstract boolean entails(Atom atom);
	public abstract boolean falsifies(Atom atom);
	public abstract Iterator<Atom> iterator();
	public abstract Iterator<Atom> iterator(NamedSymbol predicate);
	
	public void addAll(Atom[] atoms) { 
		for( Atom atom: atoms) { add(atom);	}
	}
	public void retractAll(Atom[] atoms) { 
		for( Atom atom: atoms) { retract(atom); }
	}
	/**
	 * Returns false only when some atom is falsified, so an atom that is neither entailed nor
	 * falsified still passes. An empty array gives true.
	 */
	public boolean entailsAll(Atom[] atoms) {  
		for( Atom atom: atoms) { 
			if( falsifies(atom) ) return false;
		}
		return true;
	}
	
	public final Domain getDomain() {
		return domain;
	}
	
	public boolean equals(Object obj) {
		if( obj instanceof WorldState ) {
			 return equals((WorldState)obj);
		}
		return false;
	}
	/**
	 * States are equal when their sizes match and the other state falsifies none of this state's
	 * atoms.
	 */
	public boolean equals(WorldState state) { 
		if( size() != state.size()) return false;
		Iterator<Atom> iterator = iterator();
		while( iterator.hasNext() ) {
			Atom atom = iterator.next();
			if( state.falsifies(atom)) return false;
		}
		return true;
	}
	
	protected int hashValue;
	/**
	 * The sum of the atom hashes does not depend on iteration order. The mask clears the sign bit,
	 * so the stored value is never negative.
	 */
	public int hashCode() {
		if( hashValue >= 0) return hashValue;
		hashValue = 0;
		for( Atom atom: this ) {
			hashValue += atom.hashCode();
		}
		hashValue = hashValue & 0x7fffffff;
		return hashValue;
	}
	
	
}
