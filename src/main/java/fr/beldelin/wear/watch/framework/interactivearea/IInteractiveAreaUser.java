/*
 * Lets interactive areas ask the owning face to recompute its style.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

public interface IInteractiveAreaUser {

    /**
     * Called when an area changes what the face needs, e.g. whether it takes touches.
     */
    void computeWatchFaceStyle();
}
