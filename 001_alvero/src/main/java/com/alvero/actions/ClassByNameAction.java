/*
 * Lets the user pick a class in the heap snapshot by name and opens a tab with the matching
 * java.lang.Class objects, optionally together with all subclasses. perform prefills the chooser
 * with a normalized name from the context. The chooser callback builds a sealed object set and
 * hands it to an EventObjectsLink in reference-explorer select mode.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.help.ActionUtils;
import com.alvero.help.EventObjectsLink;
import com.alvero.ui.action.ActionItem;
import com.alvero.help.chooser.ClassChooser;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.method.AppModel;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.method.heap.ClassHierarchy;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.ClassNames;
import com.alvero.g.allocation.HeapSnapshot;

import java.util.Objects;

/**
 * Shows instances of java.lang.Class searched by name.
 */
public final class ClassByNameAction extends ActionItem {

    /**
     * Supplies the settings and icons for the chooser and the session for the opened link.
     */
    @NotNull
    private final AppResources session;

    public ClassByNameAction(@NotNull AppResources session) {
        this.session = session;

        setTitle("Class Itself (java.lang.Class) by Name...");
        setDescription("View java.lang.Class instances which correspond to specified class; use to explore static fields");
        setShortcut("control shift C");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel status = context.requireData(ContextKeys.tabKey);
        AppModel appModel = status.getConfig();
        final HeapSnapshot heap = appModel.getHeapSnapshot();

        // findTargetName may return null; the chooser then opens without a prefilled filter and
        // normalization is skipped.
        String initialFilter = ContextQueries.findTargetName(context);
        if (initialFilter != null) initialFilter = ClassNames.normalize(initialFilter);
        ClassChooser.show(heap, session.getSettings(), initialFilter, "Open Classes (java.lang.Class)", "Include subclasses{I}", false, true,
                (panel, item) -> {
            // The callback casts the panel to ChooserPanel to read the subclasses checkbox, so it
            // relies on ClassChooser passing that type.
            boolean includeSubclasses = ((ClassChooser.ChooserPanel) panel).subclassesCheckBox.isSelected();
            int classId = item.classId;
            // requireNonNull fails fast if the chosen id has no class info in this heap.
            ClassInfo mainClass = Objects.requireNonNull(heap.getClassInfo(classId));
            String mainClassName = mainClass.getName();
            ObjectBitSet selection;
            if (includeSubclasses) {
                selection = ClassHierarchy.withSubclasses(heap, classId);
            } else {
                // Without subclasses the fresh set holds only the chosen class id.
                selection = heap.newObjectSet();
                selection.mark(classId);
            }
            // The set is sealed before it is handed to the link.
            selection.seal();
            String mainClassSnippet = mainClass.getShortName();
            ActionUtils.prepare(context);
            // The tab title uses the short class name and the link description uses the full name;
            // both get "and subclasses" appended when subclasses are included.
            status.getTabs().addTab(
                    includeSubclasses ? "Class " + mainClassSnippet + " and subclasses" : "Class " + mainClassSnippet,
                    new EventObjectsLink(session, appModel, selection,
                            includeSubclasses ? "Class " + mainClassName + " and subclasses" : "Class " + mainClassName,
                            EventObjectsLink.Mode.SELECT_REF_EXPLORER));
        }, session.getIcons(), session.getSettings()
        );
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // Enabled whenever the context yields a heap snapshot, regardless of what is selected.
        setEnabled(ContextQueries.findTargetSet(context) != null);
    }
}
