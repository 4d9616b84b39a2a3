package mojo.ui;

/**
 * Key navigation between widgets. No key reaches a scene, so it has no behaviour; a scene only
 * keeps it.
 */
public final class Navigator {
}
