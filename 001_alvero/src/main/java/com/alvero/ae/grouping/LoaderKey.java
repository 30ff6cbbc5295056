package com.alvero.ae.grouping;

/**
 * What the full stack of an event row is loaded for: its thread (0 for none) and its stack trace
 * (-1 for none).
 */
final class LoaderKey {
  final int thread;
  final int stack;

  LoaderKey(int thread, int stack) {
    this.thread = thread;
    this.stack = stack;
  }
}
