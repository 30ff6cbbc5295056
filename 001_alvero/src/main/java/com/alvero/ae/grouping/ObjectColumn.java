/*
 * Builds the cell display, sorting and click handling for one column of an event tree whose rows
 * stand for either one object or a group of objects. createRenderer picks a renderer by testing
 * the column against the special columns in columnTypes and then its kind. createProvider wraps
 * that renderer in a LongSink or CellRenderer and links the two, so the table calls the provider
 * and the provider calls back into the renderer. Subclasses supply the row values through
 * numericValue, formatValue and isMarked, and comparatorFor sorts rows through the same methods.
 * Activating a stack cell starts an ObjectRefs loader, and activating an object-id cell opens a
 * tab of heap snapshot objects.
 */
package com.alvero.ae.grouping;

import collections.primitive.IntBitSet;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ActionUtils;
import com.alvero.help.CellRenderer;
import com.alvero.help.Colors;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.LongSink;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.format.TimeUnits;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.table.DataProvider;
import com.alvero.ui.table.TextKeys;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.tooltip.TooltipText;
import com.alvero.method.AppModel;
import com.alvero.method.Column;
import com.alvero.method.DerivedColumn;
import com.alvero.method.EventColumnType;
import com.alvero.method.EventTable;
import com.alvero.method.MarkerColumn;
import com.alvero.method.SpecialColumn2;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.util.BooleanFlag;
import com.alvero.util.Comparisons;
import com.alvero.util.IllegalIndexException;
import com.alvero.util.TextUtils;

import java.util.Comparator;

public abstract class ObjectColumn<T> {
    /**
     * Shown in a time cell instead of a number when hasFlag is true for a single-object row.
     */
    protected static final String NOT_CLOSED = "<Not closed>";
    // numeric value of a row that has no value in the column
    protected static final long MISSING_VALUE = -2;

    protected static final String EMPTY_TEXT = "";
    protected static final String DASH = "-";

    /**
     * Gives access to the IDE link, and is passed to loaders and to the event objects tab.
     */
    @NotNull
    private final AppResources session;
    /**
     * Holds the special columns; every test against them uses ==, so only these exact column
     * instances match.
     */
    @NotNull
    public final EventTable columnTypes;

    protected ObjectColumn(@NotNull AppResources session, @NotNull EventTable columnTypes) {
        this.session = session;
        this.columnTypes = columnTypes;
    }

    /**
     * Feeds long cells, time text, object ids, loader keys and numeric sorting. A missing value is
     * reported as MISSING_VALUE.
     */
    protected abstract long numericValue(@NotNull T row, @NotNull Column column);

    /**
     * Gives the text for text, stack and source-link cells and the path opened in the IDE. It is
     * also the key for string sorting.
     */
    @NotNull
    protected abstract String formatValue(@NotNull T row, @NotNull Column column);

    /**
     * When true, the cell is drawn in Colors.GRAYED instead of the normal style.
     */
    protected abstract boolean isMarked(@NotNull T row, @NotNull Column column);


    /**
     * Loader for the rows of an event tree
     */
    public final class ObjectRefs extends ObjectRowLoader<T> {

        public ObjectRefs(@NotNull TreeTable<T> eventTree, @NotNull AppModel model) {
            super(ObjectColumn.this.session, eventTree, model);
        }

        /**
         * Builds the loader key from the row's thread and stack values. A column that is absent or
         * a missing value leaves the defaults: thread 0 and ref -1.
         */
        @NotNull
        @Override
        LoaderKey countsFor(@NotNull T row) {
            EventTable columns = ObjectColumn.this.columnTypes;
            SpecialColumn2 oid = columns.stackColumn;
            int refOID = -1;
            if (oid != null) {
                // The value is cast to int before the test. -2 still equals MISSING_VALUE after
                // widening, so the test holds.
                int oidL = (int) ObjectColumn.this.numericValue(row, oid);
                if (oidL != MISSING_VALUE)
                    refOID = oidL;
            }
            SpecialColumn2 tid = columns.threadColumn;
            int threadID = 0;
            if (tid != null) {
                int tidL = (int) ObjectColumn.this.numericValue(row, tid);
                if (tidL != MISSING_VALUE)
                    threadID = tidL;
            }
            return new LoaderKey(threadID, refOID);
        }
    }

    /**
     * A common supertype. The renderers branch on whether a row is an IdentifiedObject or an
     * ObjectGroup.
     */
    public interface ObjectRef {
    }

    /**
     * A row referring to a single object
     */
    public interface IdentifiedObject extends ObjectRef {
        /**
         * Passed to GroupedTreePanel.isFiltered by hasFlag.
         */
        int identity();
    }

    /**
     * A row referring to a group of objects
     */
    public interface ObjectGroup extends ObjectRef {
        /**
         * Each id is passed to column.getLong to read the object id, so these are row references,
         * not object ids.
         */
        @NotNull
        IntBitSet ids();
    }

    /**
     * All three methods are no-ops by default, so a renderer overrides only the steps it uses.
     */
    public interface Renderer<T> {
        /**
         * Renders the value of a row, either by writing formatted text
         * or by passing the long value to a `LongSink`.
         *
         * @param row   value in event tree
         * @see setSink
         */
        default void renderRow(@NotNull ChangeEvent<? extends T> evt, @NotNull T row) {
        }

        /**
         * Invokes an action relevant for the event tree
         *
         * @param eventTree the event tree
         * @param row       value in event tree
         */
        default void renderEvent(@NotNull TreeTable<?> eventTree, @NotNull T row) {
        }

        /**
         * Sets the provider the values are written to
         *
         * @param sink the data provider
         */
        default void setSink(@NotNull DataProvider<? extends T> sink) {
        }
    }

    /**
     * Base class for renderers writing long values
     */
    public static abstract class LongRenderer<T> implements Renderer<T> {
        @Nullable
        private DataProvider<? extends T> sink;
        @NotNull
        private Colors style = Colors.NORMAL;
        /**
         * A final field, so highlighted text always uses Colors.HIGHLIGHT, whatever setStyle was
         * given.
         */
        @NotNull
        private final Colors highlightStyle = Colors.HIGHLIGHT;

        /**
         * Writes the value of the row
         *
         * @param row the row
         */
        public abstract void renderValue(@NotNull T row);

        @Override
        public final void renderRow(@NotNull ChangeEvent<? extends T> evt, @NotNull T row) {
            // Resets the style on each row, so a gray set by setStyle for one row does not carry
            // over to the next.
            style = Colors.NORMAL;
            renderValue(row);
        }

        /**
         * Writes the value
         */
        protected final void writeLong(long value) {
            // If the sink is neither a LongSink nor a CellRenderer, nothing is written.
            if (sink instanceof LongSink)
                ((LongSink) sink).setValue(value);
            else if (sink instanceof CellRenderer) {
                ((CellRenderer) sink).appendStyled(Long.toString(value), style);
            }
        }

        /**
         * Writes the value with the given display text
         */
        protected final void writeText(long value, @NotNull String displayValue, boolean highlight) {
            if (sink instanceof LongSink)
                ((LongSink) sink).setText(value, displayValue, highlight);
            else if (sink instanceof CellRenderer) {
                ((CellRenderer) sink).appendStyled(displayValue, highlight ? highlightStyle : style);

            }
        }

        @Override
        public final void setSink(@NotNull DataProvider<? extends T> sink) {
            this.sink = sink;
        }

        /**
         * A LongSink gets the style at once. A CellRenderer sink only stores it for the next
         * writeLong or writeText.
         */
        protected void setStyle(@NotNull Colors style) {
            if (sink instanceof LongSink)
                ((LongSink) sink).setStyle(style);
            else if (sink instanceof CellRenderer)
                this.style = style;
        }
    }

    /**
     * Writes styled text and links into a CellRenderer. setSink must be called first, or every
     * append method reaches Assertions.fail.
     */
    public static abstract class TextRenderer<T> implements Renderer<T> {
        @Nullable
        private CellRenderer<? extends T> cell;

        @Override
        public abstract void renderRow(@NotNull ChangeEvent<? extends T> evt, @NotNull T row);

        public HyperlinkHandler appendStyled(@NotNull String name, @NotNull Colors style) {
            if (cell == null)
                Assertions.fail();
            return cell.appendStyled(name, style);
        }

        public HyperlinkHandler appendText(@NotNull String text) {
            if (cell == null)
                Assertions.fail();
            return cell.appendText(text);
        }

        public void appendLink(@Nullable String tip) {
            if (cell == null)
                Assertions.fail();
            cell.appendLink(tip);
        }

        @Override
        public final void setSink(@NotNull DataProvider<? extends T> sink) {
            // Only a CellRenderer can receive text, so any other provider fails the check.
            Assertions.check(sink instanceof CellRenderer);
            cell = (CellRenderer) sink;
        }
    }

    /**
     * The checks run in order: stack, thread, start or end time, timestamp, source link or text
     * columns first, then EventColumnType, then long or counter. A column matching an earlier test
     * never reaches a later branch.
     */
    @NotNull
    public final Renderer<T> createRenderer(@NotNull AppModel model, @NotNull Column column) {
        EventTable columns = columnTypes;
        if (column == columns.stackColumn
                || column == columns.threadColumn
                || column == columns.startTimeColumn
                || column == columns.endTimeColumn
                || column.isTimestamp()
                || column.isSourceLink()
                || column.isText()) {
            return new TextRenderer<T>() {
                @Override
                public void renderRow(@NotNull ChangeEvent<? extends T> evt, @NotNull T row) {
                    // The gray style applies to plain text and time values. Stack traces and
                    // source links are drawn as hyperlinks no matter what isMarked returns.
                    Colors style = isMarked(row, column) ? Colors.GRAYED : Colors.NORMAL;
                    if (column == columns.stackColumn) {
                        String stackTrace = formatValue(row, column);
                        // A dash or empty trace has nothing to open, so it is drawn as plain text
                        // with no link.
                        if (DASH.equals(stackTrace) || EMPTY_TEXT.equals(stackTrace))
                            appendStyled(stackTrace, style);
                        else {
                            appendStyled(stackTrace, Colors.HYPERLINK);
                            if (evt.interactive)
                                appendLink("Open full stack");
                        }
                    } else if (column.isSourceLink()) {
                        appendStyled(formatValue(row, column), Colors.HYPERLINK);
                        if (evt.interactive)
                            appendLink("Open in IDE");
                    } else if (column == columns.threadColumn || column.isText()) {
                        String st = formatValue(row, column);
                        appendStyled(TextUtils.forDisplay(st), style);
                        // Only when the event asks for keys is the text key set, keyed on the raw
                        // value rather than the display form.
                        if (evt.collectKeys)
                            evt.textKey = TextKeys.keyOf(st);
                        if (evt.interactive) {
                            // long values are also shown in the tooltip
                            evt.tooltip = TooltipText.wrap(st.length() > 50 ? st : null, 100);
                        }
                    } else if (column == columns.startTimeColumn
                            || column == columns.endTimeColumn
                            || column.isTimestamp()) {
                        // The flag takes priority: a flagged single-object row shows NOT_CLOSED
                        // and no number is read.
                        if (row instanceof IdentifiedObject && hasFlag((IdentifiedObject) row, column))
                            appendStyled(NOT_CLOSED, style);
                        else {
                            // For groups, the start, end and marker columns write nothing. Other
                            // timestamp columns still show a value.
                            if (row instanceof ObjectGroup
                                    && (column == columns.startTimeColumn
                                    || column == columns.endTimeColumn
                                    || column instanceof MarkerColumn))
                                ; // not shown for object groups
                            else {
                                long micros = numericValue(row, column);
                                String text;
                                // Timestamp columns divide by 1000 when TimeSettings.mksTimes is
                                // set and by 1,000,000 otherwise. For example, 5,000,000 becomes
                                // 5000 or 5 before CountFormat.format.
                                if (column.isTimestamp()) {
                                    if (TimeSettings.mksTimes)
                                        micros /= 1000;
                                    else
                                        micros /= 1000000;
                                    text = CountFormat.format(micros);
                                } else {
                                    // Other time columns always divide by 1,000,000 and format the
                                    // result as milliseconds. For example, 2,500,000 becomes 2,
                                    // because the division is integer.
                                    micros /= 1000000;
                                    text = CountFormat.formatTime(micros, TimeUnits.MILLIS);
                                }
                                appendStyled(text, style);
                                if (evt.collectKeys)
                                    evt.textKey = TextKeys.keyOf(text);
                            }
                        }
                    } else
                        throw new IllegalIndexException(column);
                }

                @Override
                public void renderEvent(@NotNull TreeTable<?> eventTree, @NotNull T row) {
                    // Clicks on other text columns do nothing. A stack click loads references into
                    // the same tree.
                    if (column == columns.stackColumn) {
                        new ObjectRefs((TreeTable<T>) eventTree, model).start();
                    } else if (column.isSourceLink()) {
                        String file = formatValue(row, column);
                        // Opens the file text of the row in the IDE, relative to the model's
                        // snapshot header.
                        ObjectColumn.this.session.getIdeLink().open(model.getSnapshotHeader(), file);
                    }
                }
            };
        } else if (column instanceof EventColumnType) {
            EventColumnType eventColumn = (EventColumnType) column;
            return new TextRenderer<T>() {
                @Override
                public void renderRow(@NotNull ChangeEvent<? extends T> evt, @NotNull T row) {
                    // Without a heap snapshot, object ids are still shown but never linked.
                    // Interactive events get a tooltip explaining why, worded by whether a live
                    // session exists.
                    HeapSnapshot snapshot = model.findHeap();
                    if (snapshot == null)
                        if (evt.interactive)
                            evt.tooltip = model.getLiveSession() != null
                                    ? "To see the object detail, you need to capture a memory snapshot"
                                    : "The object details are available in memory snapshots only";

                    if (row instanceof IdentifiedObject) {
                        int id = (int) numericValue(row, column);
                        // An id of 0 means no object and shows as a grayed "null".
                        if (id == 0)
                            appendStyled("null", Colors.GRAYED);
                        else {
                            String idStr = '#' + String.valueOf(id);
                            if (snapshot == null)
                                appendText(idStr);
                            else if (snapshot.forwardIdMap.get(id) != 0) {
                                appendStyled(idStr, Colors.HYPERLINK);
                                if (evt.interactive)
                                    appendLink("Open the object");
                            } else {
                                appendText(idStr);
                                appendStyled(" (collected)", Colors.GRAYED);
                            }
                        }
                    } else if (row instanceof ObjectGroup) {
                        ObjectGroup values = (ObjectGroup) row;
                        if (snapshot == null) {
                            // The bit set removes duplicates and zero ids are skipped. For
                            // example, references to objects 7, 7 and 0 show "1 object".
                            IntBitSet ids = new IntBitSet();
                            values.ids()
                                    .forEach(ref -> {
                                        int objectId = (int) column.getLong(ref);
                                        if (objectId == 0)
                                            return true;
                                        ids.add(objectId);
                                        return true;
                                    });
                            int count = ids.size();
                            appendText(count + (count == 1 ? " object" : " objects"));
                        } else {
                            // Each nonzero id is sorted into live or collected by the forward id
                            // map. Zero ids only set the null flag.
                            BooleanFlag nullObject = new BooleanFlag();
                            IntBitSet liveObjects = new IntBitSet();
                            IntBitSet garbage = new IntBitSet();
                            values.ids()
                                    .forEach(ref -> {
                                        int objectId = (int) column.getLong(ref);
                                        if (objectId == 0)
                                            nullObject.set(true);
                                        else {
                                            if (snapshot.forwardIdMap.get(objectId) != 0)
                                                liveObjects.add(objectId);
                                            else
                                                garbage.add(objectId);
                                        }
                                        return true;
                                    });
                            int live = liveObjects.size();
                            int uncollected = garbage.size();
                            // With no live and no collected ids, the group must have held only
                            // null references. An empty group reaches Assertions.fail.
                            if (live + uncollected == 0) {
                                if (!nullObject.get())
                                    Assertions.fail();
                                appendStyled("null", Colors.GRAYED);
                            } else {
                                // Both parts can appear, for example 3 live and 2 collected give
                                // "3 live, 2 collected". Only the live part is a link.
                                if (live != 0) {
                                    appendStyled(live + " live", Colors.HYPERLINK);
                                    if (evt.interactive)
                                        appendLink(live == 1 ? "Open the object" : "Open the objects");
                                }
                                if (uncollected != 0) {
                                    if (live != 0)
                                        appendText(", ");
                                    appendText(uncollected + " collected");
                                }
                            }
                        }
                    }
                }

                @Override
                public void renderEvent(@NotNull TreeTable<?> eventTree, @NotNull T row) {
                    // Needs a snapshot, because findEventRefs calls getHeapSnapshot.
                    ObjectBitSet values = findEventRefs(model, eventColumn, row);
                    // Sealed before being handed to the tab.
                    values.seal();
                    ComponentContext context = new ComponentContext(eventTree);
                    SessionStatusPanel panel = context
                            .requireData(ContextKeys.tabKey);
                    ActionUtils.prepare(context);
                    // The tab title is singular only when exactly one object was marked.
                    panel.getTabs()
                            .addTab(values.count() == 1 ? "Event Object" : "Event Objects",
                                    new EventObjectsLink(
                                            ObjectColumn.this.session, model,
                                            values,
                                            "Object(s) corresponding to events"
                                    ));
                }
            };
        } else if (column.isLong() || column.isCounter())
            return new LongRenderer<T>() {
                @Override
                public void renderValue(@NotNull T row) {
                    // Single-object rows write nothing for derived columns.
                    if(row instanceof IdentifiedObject && column instanceof DerivedColumn)
                        return;
                    long value = numericValue(row, column);
                    // A group with no value leaves the cell empty. A single-object row still
                    // writes the value it gets.
                    if (row instanceof ObjectGroup)
                        if (value == MISSING_VALUE)
                            return;
                    if (isMarked(row, column))
                        setStyle(Colors.GRAYED);
                    writeLong(value);
                }
            };
        else
            throw new IllegalArgumentException("Unknown column type: " + column);
    }

    /**
     * Each call builds a new renderer and provider pair, wired both ways through setSink. The
     * provider must be the renderer's sink for output to land anywhere.
     */
    @NotNull
    public final DataProvider<T> createProvider(@NotNull AppModel model, @NotNull Column column) {
        Renderer<T> renderer = createRenderer(model, column);
        if (renderer instanceof LongRenderer) {
            LongRenderer<T> longRenderer = (LongRenderer<T>) renderer;
            LongSink<T> res = new LongSink<T>() {
                @Override
                protected void update(@NotNull T row) {
                    // Calls renderValue directly, skipping renderRow and its style reset.
                    longRenderer.renderValue(row);
                }
            };
            longRenderer.setSink(res);
            return res;
        } else if (renderer instanceof TextRenderer) {
            TextRenderer<T> cellRenderer = (TextRenderer<T>) renderer;
            DataProvider.Alignment alignment;
            EventTable columns = columnTypes;
            // Text-like columns align left; time and object-id columns align right.
            if (column == columns.stackColumn
                    || column == columns.threadColumn
                    || column.isSourceLink()
                    || column.isText())
                alignment = DataProvider.Alignment.LEFT;
            else
                alignment = DataProvider.Alignment.RIGHT;
            CellRenderer<T> res = new CellRenderer<T>() {
                {
                    setAlignment(alignment);
                }

                @Override
                protected void render(@NotNull ChangeEvent<? extends T> evt) {
                    cellRenderer.renderRow(evt, evt.value);
                }

                @Override
                protected void activate(@NotNull TreeTable<?> eventTree, @NotNull T row) {
                    cellRenderer.renderEvent(eventTree, row);
                }
            };
            cellRenderer.setSink(res);
            return res;
        } else
            throw new IllegalIndexException(renderer);
    }

    /**
     * Text columns sort by formatValue and long or counter columns by numericValue. Columns
     * matching neither test throw IllegalArgumentException.
     */
    @NotNull
    public Comparator<T> comparatorFor(@NotNull Column column) {
        if (column == columnTypes.stackColumn
                || column == columnTypes.threadColumn
                || column.isSourceLink()
                || column.isText())
            return new StringComparator(column);
        else if (column.isLong() || column.isCounter())
            return new LongComparator(column);
        else
            throw new IllegalArgumentException("Unknown type: " + column);
    }

    /**
     * When true, time cells of this object show NOT_CLOSED.
     */
    protected boolean hasFlag(@NotNull IdentifiedObject value, @NotNull Column column) {
        return GroupedTreePanel.isFiltered(value.identity(), column, columnTypes);
    }

    @NotNull
    private ObjectBitSet findEventRefs(@NotNull AppModel model, @NotNull EventColumnType eventColumn, @NotNull T event) {
        HeapSnapshot snapshot = model.getHeapSnapshot();
        ObjectBitSet values = snapshot.newObjectSet();
        if (event instanceof IdentifiedObject) {
            int eventRef = (int) ObjectColumn.this.numericValue(event, eventColumn);
            int index = snapshot.forwardIdMap.get(eventRef);
            values.mark(index);
        } else {
            ObjectGroup collection = (ObjectGroup) event;
            collection.ids()
                    .forEach((objectId) -> {
                        int index = snapshot.forwardIdMap.get((int) eventColumn.getLong(objectId));
                        if (index != 0)
                            values.mark(index);
                        return true;
                    });
        }
        return values;
    }

    @NotNull
    public ObjectColumn<T>.ObjectRefs createLoader(@NotNull TreeTable<T> eventTree, @NotNull AppModel model) {
        return new ObjectRefs(eventTree, model);
    }

    /**
     * Orders rows by their formatted text through Comparisons.compare.
     */
    private final class StringComparator implements Comparator<T> {
        @NotNull
        private final Column column;

        public StringComparator(@NotNull Column column) {
            this.column = column;
        }

        @Override
        public int compare(@NotNull T row1, @NotNull T row2) {
            return Comparisons.compare(
                    ObjectColumn.this.formatValue(row1, column),
                    ObjectColumn.this.formatValue(row2, column)
            );
        }
    }

    /**
     * Orders rows by their numeric values, so missing values (-2) sort among the numbers.
     */
    private final class LongComparator implements Comparator<T> {
        private final Column column;

        public LongComparator(Column column) {
            this.column = column;
        }

        @Override
        public int compare(@NotNull T row1, @NotNull T row2) {
            return Comparisons.compare(
                    ObjectColumn.this.numericValue(row1, column),
                    ObjectColumn.this.numericValue(row2, column)
            );
        }
    }
}
