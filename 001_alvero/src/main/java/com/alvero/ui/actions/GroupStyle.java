package com.alvero.ui.actions;

/**
 * How a nested action group shows in a menu.
 */
public enum GroupStyle {
    INLINE,
    POPUP
}
