/*
 * Renders one method as a rich label through a HyperlinkHandler: an optional filter-state icon,
 * the qualified method name and an optional source note, each written after a row-height gap.
 * Callers set it up with the chained setters, which only store values, and then call write().
 * write() does nothing while no item is set. The defaults show the header and the note but leave
 * the mode UNDEFINED, so no icon appears until setMode is called with a method-list mode.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.types.ClassRef;
import com.alvero.method.MethodInfo;
import com.alvero.help.Colors;
import com.alvero.help.IconRegistry;
import com.alvero.help.Spacing;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.text.icon.LabeledIcon;
import com.alvero.util.IllegalIndexException;

import io.reactivex.rxjava3.annotations.Nullable;

import java.util.Objects;

public final class MethodLabelWriter {
    private final @NotNull HyperlinkHandler writer;
    private final @NotNull IconRegistry labelFactory;

    private boolean showHeader = true;
    private boolean useDisplayName = true;
    private boolean showNote = true;
    /**
     * Colors applied to the source note in writeNote.
     */
    private @NotNull Colors style = Colors.GRAYED;
    private @NotNull CallTreeKind mode = CallTreeKind.UNDEFINED;
    private @Nullable MethodInfo item;

    public MethodLabelWriter(@NotNull HyperlinkHandler writer, @NotNull IconRegistry labelFactory) {
        this.writer = writer;
        this.labelFactory = labelFactory;
    }

    public @NotNull MethodLabelWriter setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public @NotNull MethodLabelWriter setUseDisplayName(boolean useDisplayName) {
        this.useDisplayName = useDisplayName;
        return this;
    }

    public @NotNull MethodLabelWriter setShowNote(boolean showNote) {
        this.showNote = showNote;
        return this;
    }

    public @NotNull MethodLabelWriter setItem(@Nullable MethodInfo item) {
        this.item = item;
        return this;
    }

    public @NotNull MethodLabelWriter setMode(@NotNull CallTreeKind mode) {
        this.mode = mode;
        return this;
    }

    public @NotNull MethodLabelWriter setStyle(@NotNull Colors style) {
        this.style = style;
        return this;
    }

    public void write() {
        if (item == null) return;
        writeHeader();
        writeName();
        writeNote();
    }

    private void writeHeader() {
        if (!showHeader) return;
        // An UNDEFINED mode skips the icon entirely instead of reaching the throwing default
        // branch below.
        if (mode == CallTreeKind.UNDEFINED) return;
        MethodInfo item = Objects.requireNonNull(this.item);

        LabeledIcon icon;
        writer.appendGap(Spacing.ROW_HEIGHT);
        // isEnabled picks both the arrow icon variant and the label text shown with it.
        boolean filterItem = item.isEnabled();
        switch (mode) {
            case METHOD_LIST:
            case METHOD_LIST_CALL_COUNTING: {
                icon = labelFactory.labeledIcon(labelFactory.getCallArrowIcon(filterItem),
                        filterItem ? "Filtered method" : "Non-filtered method");
                break;
            }
            default: {
                // Any other defined mode has no icon mapping and fails here.
                throw new IllegalIndexException(mode);
            }
        }
        writer.appendIcon(icon);
    }

    private void writeName() {
        writer.appendGap(Spacing.ROW_HEIGHT);
        MethodInfo item = Objects.requireNonNull(this.item);
        // There are three layouts: special items show only their name, non-Java items print
        // themselves, and the rest get a package-qualified name with bold class and method parts.
        if (item.special) {
            writer.appendText(item.getName());
        } else if (item.isNonJava()) {
            item.printMethodName(writer);
        } else {
            ClassRef declaringClass = item.getDeclaringClass();
            String packageName = declaringClass.getPackageName();
            // An empty package name writes no leading dot; for package a.b, class C and method run
            // the output is a.b. then bold C, a dot, bold run and the signature text.
            if (!packageName.isEmpty()) {
                writer.appendText(packageName).appendText(".");
            }
            writer.appendStyled(declaringClass.getShortName(), Colors.BOLD);
            writer.appendText(".");
            // With useDisplayName false, getUnsuffixedName is shown instead of getName.
            String methodName = this.useDisplayName ? item.getName() : item.getUnsuffixedName();
            int lastDot = -1;
            if (lastDot < 0) {
                writer.appendStyled(methodName, Colors.BOLD);
            } else {
                writer
                        .appendText(methodName.substring(0, lastDot + 1))
                        .appendStyled(methodName.substring(lastDot + 1), Colors.BOLD);
            }
            writer.appendText(item.getSignature().getDisplayText());
        }
    }

    private void writeNote() {
        if (!showNote) return;
        MethodInfo item = Objects.requireNonNull(this.item);
        String sourceName = item.getSourceName();
        // A null source name writes nothing, not even the gap.
        if (sourceName == null) return;

        writer.appendGap(Spacing.ROW_HEIGHT);
        writer.appendStyled(sourceName, style);
    }
}
