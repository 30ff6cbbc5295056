package com.alvero.lifecycle;

/**
 * State that is written to disk when the program saves its state.
 */
public interface Persistable {
    void save();
}
