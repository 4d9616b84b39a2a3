package mojo.ui;

/**
 * Key navigation between widgets. No key reaches a scene, so it has no behaviour and a scene does
 * not keep it.
 */
public final class Navigator {
}
