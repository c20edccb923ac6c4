package fr.beldelin.wear.watch.framework;

/**
 * Handed by the engine to the painter and its areas; no member is needed yet.
 */
public interface PathGiver {
}
