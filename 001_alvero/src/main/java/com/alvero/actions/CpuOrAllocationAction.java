package com.alvero.actions;

import com.alvero.ui.action.ActionItem;

/**
 * An action on the selected method of a CPU or an allocation call tree; the subclass's enablement
 * tells which.
 */
public abstract class CpuOrAllocationAction extends ActionItem {
}
