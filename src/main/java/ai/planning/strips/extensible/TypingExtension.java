package ai.planning.strips.extensible;

import ai.krr.NamedSymbol;
import ai.krr.fol.Atom;
import ai.krr.ontologies.Concept;
import ai.krr.ontologies.Instance;
import ai.krr.ontologies.Taxonomy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements an object module which essentially represents types of objects
 * armed with inheritance.  It defines subtypes and instances.
 *
 */

public class TypingExtension implements Extension {

    /**
     * Each hierarchy has a specific most-general concept which is also the default concept
     * for all objects explicitly declared in scope of the hierarchy.
     */
    public static final Concept OBJECT = new Concept(NamedSymbol.getInternalSymbol("object"));

    protected Taxonomy concepts = null;
    protected Map<NamedSymbol,Instance> objects = null;
    protected Map<NamedSymbol,Atom> predicates = null;


    public TypingExtension() {
    }

    /**
     * The taxonomy and predicate map are shared with the source, but the object map is copied, so
     * objects defined on this copy do not appear in the source. Twice the entry count as capacity
     * leaves room for some growth before the map resizes.
     */
    public TypingExtension(TypingExtension tExt) {
        concepts = tExt.concepts;
        predicates = tExt.predicates;
        if (tExt.objects != null) {
            objects = new HashMap<NamedSymbol,Instance>(tExt.objects.size() * 2);
            objects.putAll(tExt.objects);
        }
    }

    /* OBJECT METHODS */

    public void defineObject(Instance obj) {
        // The map is created on first use, so hasDefinedObjects stays false until an object is
        // defined. An object with an already used name replaces the earlier one.
        if (objects == null) objects = new HashMap<NamedSymbol,Instance>();
        objects.put(obj.getName(), obj);
    }

    public void defineObjects(Collection<Instance> objs) {
        for (Instance obj: objs) {
            defineObject(obj);
        }
    }

    public boolean hasDefinedObjects() {
        if (objects != null)
            return true;
        else
            return false;
    }

    public boolean definesObject(NamedSymbol obj) {
        if (objects != null && objects.containsKey(obj))
            return true;
        else
            return false;
    }


    /* TAXONOMY METHODS */

    public void setTaxonomy(Taxonomy types) {
        this.concepts = types;
    }

    public Taxonomy getTaxonomy() {
        return concepts;
    }

    public boolean hasDefinedTaxonomy() {
        if (concepts != null)
            return true;
        else
            return false;
    }

    public boolean definesConcept(NamedSymbol obj) {
        if (concepts != null && concepts.containsConcept(obj))
            return true;
        else
            return false;
    }

    public Collection<Instance> getObjects() {
        // No object defined yet gives an empty collection.
        return objects == null ? Collections.<Instance>emptyList() : objects.values();
    }


    /* TEMPLATE METHODS */

    public void definePredicate(Atom atom) {
        if (predicates == null) predicates = new HashMap<NamedSymbol,Atom>();
        // Keyed by predicate symbol, so a later declaration of the same predicate replaces the
        // earlier one and only one arity is kept per predicate.
        predicates.put(atom.getPredicate(), atom);
    }

    public boolean hasDefinedPredicates() {
        if (predicates != null)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the given atom is declared to have the correct number of arguments.
     */
    public boolean matchesTemplate(Atom atom) {
        // With no declared predicates, every atom fails the template check.
        if (predicates == null)
            return false;

        Atom decl = predicates.get(atom.getPredicate());
        if (decl == null || decl.getArguments().length != atom.getArguments().length)
            return false;
        else
            return true;
    }


}
