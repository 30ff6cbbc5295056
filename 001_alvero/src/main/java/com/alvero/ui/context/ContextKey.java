package com.alvero.ui.context;

/**
 * Key of one kind of context data. Keys compare by identity; the type argument is the type of the
 * data.
 */
public final class ContextKey<DataType> {
}
