/*
 * Derives higher-level answers from a ComponentContext. The session panel under tabKey yields a
 * model, its heap and its time accumulator. Object keys and a node action yield object sets, and
 * method keys or a frame node yield a method. Every helper reads through getData, so ancestor
 * lookups for each key happen once per context. The find methods return null when data is absent,
 * while the require methods call Assertions.fail or requireNonNull instead.
 */
package com.alvero.ui.context;

import com.alvero.actions.ActionRegistry;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.FrameNode;
import com.alvero.method.MethodInfo;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.allocation.ObjectRef;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.method.cpu.TimeAccumulator;
import com.alvero.target.TargetInfo;
import com.alvero.help.NodeAction;
import com.alvero.help.Scope;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;

import java.util.Objects;

import javax.swing.JComponent;

/**
 * Helpers for the context queries
 */
public class ContextQueries {
    /**
     * The heap snapshot of the session in the context, if any
     */
    public static @Nullable HeapSnapshot findTargetSet(@NotNull ComponentContext ctx) {
        // Reads the heap from findTabContext's model, not from the selected tab's model.
        AppModel tx = findTabContext(ctx);
        return tx != null ? tx.findHeap() : null;
    }

    /**
     * Like {@link #findTargetSet}, but fails if there is no heap snapshot
     */
    public static @NotNull HeapSnapshot requireTargetSet(@NotNull ComponentContext ctx) {
        HeapSnapshot result = findTargetSet(ctx);
        if (result == null) {
            Assertions.fail();
        }
        return result;
    }

    /**
     * Returns the id of the ObjectRef in the context, or 0 when there is none; findSnapshot,
     * findTargetName and hasSnapshot treat 0 as having no object.
     */
    public static int getObjectCount(@NotNull ComponentContext self) {
        ObjectRef apiSet = self.getData(ContextKeys.objectRefKey);
        return apiSet != null ? apiSet.getId() : 0;
    }

    /**
     * The set of objects related to the context
     */
    public static @NotNull ObjectBitSet findSnapshot(@NotNull ComponentContext self, @NotNull HeapSnapshot targetSet) {
        // A node action takes precedence: it fills a new, empty set from the heap, and the
        // ObjectRef id is consulted only when no action is present.
        NodeAction src = self.getData(ContextKeys.nodeActionKey);
        if (src != null) {
            ObjectBitSet result = targetSet.newObjectSet();
            src.apply(result);
            if (result != null) {
                return result;
            }
        } else {
            int id = getObjectCount(self);
            if (id != 0) {
                // With an ObjectRef id of, say, 42, the result is a fresh set with just 42 marked.
                ObjectBitSet result = targetSet.newObjectSet();
                result.mark(id);
                return result;
            } else {
                throw new RuntimeException("no objects in context");
            }
        }

        throw new IllegalStateException();
    }

    public static @Nullable ObjectBitSet resolveObjectSet(@NotNull HeapSnapshot heap, @NotNull ComponentContext ctx) {
        // Unlike findSnapshot, this reads objectKey, which holds either a prepared set or an array
        // of ids.
        Object scope = ctx.getData(ContextKeys.objectKey);
        if (scope instanceof ObjectBitSet) {
            ObjectBitSet result = (ObjectBitSet) scope;
            // An empty set is returned as null, whereas an int[] always yields a new set built
            // from its ids.
            return !result.isEmpty() ? result : null;
        } else if (scope instanceof int[]) {
            ObjectBitSet result = heap.newObjectSet();
            result.markAll((int[])scope);
            return result;
        } else if (scope != null) {
            Assertions.fail();
        }
        return null;
    }

    /**
     * The method in the context, if any
     *
     * @param requireFirstLine return null for a method without a first line
     */
    public static @Nullable MethodInfo findCachedSnapshot(@NotNull ComponentContext self, boolean requireFirstLine) {
        MethodInfo f = findFilterSettingsOrMethod(self);
        if (f == null) {
            return null;
        }

        // With requireFirstLine true, a method whose hasFirstLine is false yields null; with
        // false, any found method is returned.
        return !requireFirstLine || f.hasFirstLine() ? f : null;
    }

    public static @Nullable MethodInfo findValidSnapshot(@NotNull ComponentContext self) {
        return findCachedSnapshot(self, true);
    }

    public static @NotNull MethodInfo requireValidSnapshot(@NotNull ComponentContext self) {
        MethodInfo result = findCachedSnapshot(self, true);
        if (result == null) {
            Assertions.fail();
        }
        return result;
    }

    /**
     * Like {@link #findValidSnapshot}, but null for special, constructor or own methods
     */
    public static @Nullable MethodInfo findUnflaggedSnapshot(@NotNull ComponentContext self) {
        MethodInfo f = findCachedSnapshot(self, true);
        return f == null || f.special || f.constructor || f.own ? null : f;
    }

    /**
     * The method given in the context, or else the method of the frame node in the context
     */
    private static @Nullable MethodInfo findFilterSettingsOrMethod(@NotNull ComponentContext self) {
        MethodInfo fs = self.getData(ContextKeys.methodInfoKey);
        if (fs != null) {
            return fs;
        }
        FrameNode e = self.getData(ContextKeys.frameNodeKey);
        // A root frame node maps to no method. The frame id is resolved through the active model's
        // session, so a frame node without a model also gives null.
        if (e == null || e.isRootNode()) {
            return null;
        }
        AppModel tx = findActiveContext(self);
        return tx == null ? null : tx.getSession().findFrameInfo(e.getId());
    }

    /**
     * The model of the selected tab, or else the model of the session in the context
     */
    public static @Nullable AppModel findActiveContext(@NotNull ComponentContext self) {
        // The selected tab's model wins over the panel's own model; both come from the same tabKey
        // panel.
        AppModel r = findSelectedTabContext(self);
        if (r != null) {
            return r;
        }

        return findTabContext(self);
    }

    public static @NotNull AppModel requireActiveContext(@NotNull ComponentContext self) {
        return Objects.requireNonNull(findActiveContext(self));
    }

    public static @Nullable SessionStatusPanel findLiveTab(@NotNull ComponentContext self) {
        SessionStatusPanel t = self.getData(ContextKeys.tabKey);
        // Yields the panel only when its model's allocation profiling mode is not ALLOC_MODE_OFF.
        return t != null && t.getConfig().getAllocationProfilingMode() != AllocationProfilingMode.ALLOC_MODE_OFF ? t : null;
    }

    public static @Nullable SessionStatusPanel findOtherTab(@NotNull ComponentContext self) {
        SessionStatusPanel t = self.getData(ContextKeys.tabKey);
        // Yields the panel only when the CPU profiling mode of its model's session is not
        // CPU_MODE_OFF.
        return t != null && t.getConfig().getSession().getCpuProfilingMode() != CpuProfilingMode.CPU_MODE_OFF ? t : null;
    }

    /**
     * The model of the component selected in the session tabs, if any
     */
    public static @Nullable AppModel findSelectedTabContext(@NotNull ComponentContext self) {
        SessionStatusPanel t = self.getData(ContextKeys.tabKey);
        if (t == null) {
            return null;
        }

        // The selected tab component is cast to JComponent and its model comes from
        // ActionRegistry; no selection gives null.
        JComponent l = (JComponent) t.getTabs().getSelectedComponent();
        return l == null ? null : ActionRegistry.instance.getModelOf(l);
    }

    public static @Nullable AppModel findTabContext(@NotNull ComponentContext self) {
        SessionStatusPanel t = self.getData(ContextKeys.tabKey);
        return t != null ? t.getConfig() : null;
    }

    public static @Nullable String findTargetName(@NotNull ComponentContext self) {
        TargetInfo targetInfo = self.getData(ContextKeys.targetInfoKey);
        if (targetInfo != null) {
            return targetInfo.getName();
        }

        // Without target info, the ObjectRef id is used to look up its class name in the tab's
        // heap; an id of 0 or no heap gives null.
        int x = getObjectCount(self);
        if (x == 0) {
            return null;
        }

        HeapSnapshot heap = findTargetSet(self);
        return (heap == null) ? null : heap.getClassOfResolved(x).getName();
    }

    /**
     * Whether the context has a heap snapshot and objects to act upon
     */
    public static boolean hasSnapshot(@NotNull ComponentContext self) {
        // Requires a heap plus either a nonzero ObjectRef id or a node action, the two sources
        // findSnapshot can turn into a set.
        return findTargetSet(self) != null && (getObjectCount(self) != 0 || self.hasData(ContextKeys.nodeActionKey));
    }

    public static @Nullable TimeAccumulator findFilterSettings(@NotNull ComponentContext self) {
        AppModel tx = findTabContext(self);
        return tx != null ? tx.getSession().getTimeAccumulator() : null;
    }

    public static @NotNull Scope getTrackingMode(@NotNull ComponentContext context) {
        Scope mode = context.getData(ContextKeys.scopeKey);
        return mode != null ? mode : Scope.CPU;
    }
}
