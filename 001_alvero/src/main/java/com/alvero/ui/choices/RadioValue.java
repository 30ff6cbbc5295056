package com.alvero.ui.choices;

/**
 * One choice of a radio group.
 */
public final class RadioValue {
}
