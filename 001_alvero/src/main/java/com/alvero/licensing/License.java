package com.alvero.licensing;

/**
 * An installed licence. The program installs none, so there is never an instance.
 */
public final class License {
  private License() {
  }
}
