package ai.planning.strips.extensible;

/**
 * An extension to the STRIPS action language.
 *
 */
public interface Extension {

}
