package com.alvero.model.allocation;

import com.alvero.g.allocation.DescribedItem;

/**
 * A heap tree row showing one object; slot is the reference slot of the row above that holds it,
 * -1 when no field leads to it.
 */
public class ObjectItem implements DescribedItem {
    public final int objectId;
    public final int slot;

    public ObjectItem(int objectId, int slot) {
        this.objectId = objectId;
        this.slot = slot;
    }
}
