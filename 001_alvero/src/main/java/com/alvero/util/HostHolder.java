/*
 * A ResultHolder fixed to String values; it adds no members.
 */
package com.alvero.util;

public final class HostHolder extends ResultHolder<String> {
}
