package com.alvero.g.allocation;

/** A row of a heap tree that a description is shown for. */
public interface DescribedItem {
}
