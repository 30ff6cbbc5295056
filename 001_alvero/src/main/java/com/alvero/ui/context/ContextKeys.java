/*
 * Declares the shared keys used to store and look up context values. Each is a distinct ContextKey
 * instance, and SupplierList matches keys by identity. So keys with the same value type, such as
 * profilingSessionKey, callTreeKey and WHAT_IF, never see each other's suppliers. The type
 * parameter fixes what a supplier for the key returns.
 */
package com.alvero.ui.context;

import com.alvero.annotations.NotNull;
import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.classes.Field;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameNode;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRef;
import com.alvero.method.ProfilingSession;
import com.alvero.g.allocation.InstanceInfo;
import com.alvero.method.allocation.ObjectRef;
import com.alvero.target.TargetInfo;
import com.alvero.help.NodeAction;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.ae.calltree.SourcePoint;
import com.alvero.types.ClassRef;
import com.alvero.ui.overlay.AppFrame;
import com.alvero.ae.session.SessionStatusPanel;

import java.awt.Point;
import java.util.List;

/**
 * Keys for context queries
 */
public class ContextKeys {
    public static final @NotNull ContextKey<AppFrame> appFrameKey = new ContextKey<>();
    public static final @NotNull ContextKey<ProfilingSession> profilingSessionKey = new ContextKey<>();
    public static final @NotNull ContextKey<FrameNode> frameNodeKey = new ContextKey<>();
    public static final @NotNull ContextKey<InstanceInfo> instanceInfoKey = new ContextKey<>();
    public static final @NotNull ContextKey<TargetInfo> targetInfoKey = new ContextKey<>();
    /**
     * Filled by ContextRegistry.addBindings with the list it was given.
     */
    public static final @NotNull ContextKey<List<? extends SettingEntry>> settingEntriesKey = new ContextKey<>();
    public static final @NotNull ContextKey<NodeAction> nodeActionKey = new ContextKey<>();
    /**
     * ContextQueries reads its getId, and an id of 0 counts as no object.
     */
    public static final @NotNull ContextKey<ObjectRef> objectRefKey = new ContextKey<>();
    public static final @NotNull ContextKey<MethodInfo> methodInfoKey = new ContextKey<>();
    /**
     * Every ComponentContext supplies this itself, from PopupMenus.locationOf on its component.
     */
    public static final @NotNull ContextKey<Point> pointKey = new ContextKey<>();
    /**
     * ContextQueries derives the session model from this panel via getConfig, and the selected
     * tab's model via getTabs.
     */
    public static final @NotNull ContextKey<SessionStatusPanel> tabKey = new ContextKey<>();
    public static final @NotNull ContextKey<SourcePoint> sourcePointKey = new ContextKey<>();
    /**
     * The selected thread of a thread dump table, and all of its threads.
     */
    public static final @NotNull ContextKey<ThreadDumpElement> threadNodeKey = new ContextKey<>();
    public static final @NotNull ContextKey<List<? extends ThreadDumpElement>> threadNodesKey = new ContextKey<>();
    public static final @NotNull ContextKey<FinalizerInfo> finalizerInfoKey = new ContextKey<>();
    /**
     * When unset, ContextQueries.getTrackingMode falls back to Scope.CPU.
     */
    public static final @NotNull ContextKey<Scope> scopeKey = new ContextKey<>();
    /**
     * ContextQueries.resolveObjectSet accepts an ObjectBitSet or an int[] here; any other non-null
     * value reaches Assertions.fail.
     */
    public static final @NotNull ContextKey<Object> objectKey = new ContextKey<>();
    public static final @NotNull ContextKey<MethodRef> methodRefKey = new ContextKey<>();
    /**
     * The session the selected call tree shows, which what-if calculations start from.
     */
    public static final @NotNull ContextKey<ProfilingSession> callTreeKey = new ContextKey<>();
    /**
     * The what-if session a CPU (What-If) tab shows.
     */
    public static final @NotNull ContextKey<ProfilingSession> WHAT_IF = new ContextKey<>();
    public static final @NotNull ContextKey<Field> fieldKey = new ContextKey<>();
    public static final @NotNull ContextKey<ClassRef> classKey = new ContextKey<>();
}
