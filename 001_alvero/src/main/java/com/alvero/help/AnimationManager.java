package com.alvero.help;

/**
 * The main window's animation manager.
 */
public final class AnimationManager {
}
