package com.alvero.ui.tree.nodes;

import com.alvero.annotations.Nullable;
import com.alvero.method.allocation.ObjectRef;

import javax.swing.JPanel;

/**
 * A view of the classes of one class loader; classRef is the loader.
 */
public class NodeView extends JPanel {
    @Nullable
    public ObjectRef classRef;
}
