/*
 * An enum of tree table modes whose only constant is DEFAULT.
 */
package com.alvero.ui.tree;

public enum TreeTableMode {
  DEFAULT
}
