package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.model.heap.sets.PredefinedSet;

import java.util.List;

/**
 * The predefined sets the user chooses from.
 */
public final class SetStore {
    @NotNull
    public List<PredefinedSet> getSets() {
        return List.of(PredefinedSet.ALL);
    }
}
