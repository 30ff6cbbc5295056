package com.alvero.layout;

/**
 * Where the detail tabs of a view go: below the view or on its right.
 */
public enum TabLayout {
  BOTTOM,
  RIGHT
}
