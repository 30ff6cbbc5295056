package com.alvero.method.allocation;

/**
 * The heap object a view's selection stands for.
 */
public final class ObjectRef {
    private final int id;

    public ObjectRef(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
