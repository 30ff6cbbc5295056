package com.alvero.ui.action;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.actions.GroupStyle;
import com.alvero.ui.context.ComponentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of actions, separators and nested groups. An INLINE group shows its items in
 * place; a POPUP group is a submenu with the group's title.
 */
public class ActionGroup extends ActionItem {
    @NotNull
    private final ArrayList<ActionItem> items = new ArrayList<>();
    @NotNull
    private GroupStyle style = GroupStyle.INLINE;

    public ActionGroup(@NotNull ActionItem... items) {
        this.items.addAll(Arrays.asList(items));
    }

    public void add(@NotNull ActionItem item) {
        items.add(item);
    }

    public void add(@NotNull ActionItem item, int index) {
        items.add(index, item);
    }

    public void addSeparator() {
        items.add(new Separator(null));
    }

    /**
     * A separator with a title, for the items that follow.
     */
    public void addSection(@NotNull String title) {
        items.add(new Separator(title));
    }

    public void clearItems() {
        items.clear();
    }

    @NotNull
    public List<ActionItem> getItems() {
        return items;
    }

    public void setStyle(@NotNull GroupStyle style) {
        this.style = style;
    }

    @NotNull
    public GroupStyle getStyle() {
        return style;
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
    }

    public static final class Separator extends ActionItem {
        public Separator(@Nullable String title) {
            if (title != null) {
                setTitle(title);
            }
            setEnabled(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
        }
    }
}
