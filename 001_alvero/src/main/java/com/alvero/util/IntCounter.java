/*
 * A mutable int that starts at zero or at a given value; increment and add change it in place and
 * wrap on overflow.
 */
package com.alvero.util;

public final class IntCounter {
  private int value;

  public IntCounter() {
  }

  public IntCounter(int value) {
    this.value = value;
  }

  public int get() {
    return value;
  }

  public void set(int value) {
    this.value = value;
  }

  public void increment() {
    value++;
  }

  public void add(int delta) {
    value += delta;
  }
}
