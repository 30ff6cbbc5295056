package com.alvero.core;

/**
 * The environment the program runs in.
 */
public final class Environment {
}
