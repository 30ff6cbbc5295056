/*
 * Finds SQL texts that differ only in literal values and could therefore share one parameterized
 * statement. collectFindings reads query texts from the Query column of SQL.Command and from the
 * SQL column of prepared statements that have an Open event, and passes each through parameterize.
 * Results are grouped under the rewritten text, and only groups whose original texts are not all
 * identical are reported. parameterize parses the text with the ANTLR SQL grammar and records the
 * offsets of constants inside search conditions, expression lists and update assignments. It then
 * rebuilds the string with @n names or "?" in their place.
 */
package com.alvero.problems.sql;

import a.a.r;
import a.a.x;

import com.alvero.analysis.ProgressTracker;
import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.Column;
import com.alvero.snapshot.RecordIterator;
import com.alvero.snapshot.Snapshot;
import com.alvero.snapshot.SnapshotProvider;
import com.alvero.snapshot.Table;
import com.alvero.snapshot.text.QueryText;
import com.alvero.sqlgrammar.SqlLexer;
import com.alvero.sqlgrammar.SqlParser;
import com.alvero.sqlgrammar.SqlParserBaseListener;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public final class QueryParametrization extends ProblemInspection {

    public QueryParametrization (@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Queries can be parametrized", "queries-can-be-parametrized", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find similar queries that can potentially be optimized by using SQL parameters.\n\n" +
                "Possible problems: inefficient code.\n";
    }

    @Override
    protected void setupColumns (FindingColumns set) {
        set.addField("Query", "Query", "SQL.Command");
        // For a QueryFinding this column shows the group key, which is the parameterized text and
        // not any original query; for every other finding it yields null.
        set.addComputed("Query", finding -> {
            if (finding instanceof QueryFinding) return ((QueryFinding) finding).query;
            return null;
        });
        set.addField("Connection String", "Connection String", "SQL");
        set.addStackTrace("Stack Trace", "SQL.Command");
    }

    /**
     * Bundles all record findings that share one parameterized text into a single group finding.
     */
    static class QueryFinding extends GroupFinding {
        final String query;
        public QueryFinding (String query, ArrayList<RecordFinding> occurrences) {
            super(occurrences.toArray(new RecordFinding[0]));
            this.query = query;
        }
    }

    /**
     * Accumulates occurrences for one parameterized text, keeping the original text of the first
     * occurrence to compare later ones against.
     */
    static class QueryGroup {
        @NotNull public final String query;
        boolean uniform = true; // stays true while every query added to the group has the same text
        public final ArrayList<RecordFinding> occurrences = new ArrayList<>(1);

        QueryGroup (@NotNull String query) {
            this.query = query;
        }

        void addOccurrence(@NotNull String query, @NotNull RecordFinding occurrence) {
            // Once a differing text is seen the flag stays false. For example, "... where id = 1"
            // followed by "... where id = 2" clears it, while repeating the same text twice keeps
            // it true.
            if (uniform && !query.equals(this.query)) uniform = false;
            occurrences.add(occurrence);
        }
    }

    @Override
    protected void collectFindings(@NotNull ArrayList<ProblemInspection.Finding> occurrences) {
        // Keyed by the parameterized text, so queries that differ only in the replaced literals
        // land in the same group.
        final Map<String, QueryGroup> queryGroups = new HashMap<>();
        // Empty texts, texts that fail to parse and texts that parameterize rejects are dropped
        // silently, so they never form or join a group.
        final BiConsumer<String, RecordFinding> occurrenceProcessor = (query, occurrence) -> {
            if (query.isEmpty())
                return;
            final String parameterizedQuery;
            try {
                parameterizedQuery = parameterize(query, true);
            } catch (Throwable t) {
                // ex. parsing exception
                return;
            }
            if (parameterizedQuery == null) return; // not a supported statement or nothing to parametrize
            QueryGroup group = queryGroups.get(parameterizedQuery);
            if (group == null) {
                // The group remembers the first original text it sees, and addOccurrence compares
                // every later text against it.
                group = new QueryGroup(query);
                queryGroups.put(parameterizedQuery, group);
            }
            group.addOccurrence(query, occurrence);
        };

        final ProgressTracker progress = ProgressTracker.current();
        final Snapshot snapshot = snapshotProvider.getSnapshot();

        // Either the table or its Query column may be absent; in that case this whole pass is
        // skipped.
        Table commands = snapshot.getTables().find("SQL.Command");
        Column commandQuery = commands == null ? null : commands.getColumn("Query");
        if (commandQuery != null) {
            // The column must hold references into the snapshot's string pool, because its integer
            // values are looked up there below.
            if (!commandQuery.isStringRef()) Assertions.fail();
            // Commands fill the first half of the progress range, and prepared statements fill the
            // second half up to 99.
            ProgressTracker.Range progCommands = progress.startRange(0, 50, commands.getRecordCount());
            try {
                RecordIterator rows = commands.records();
                while (rows.hasNext()) {
                    progCommands.advance();
                    int row = rows.nextRecord();
                    int queryId = commandQuery.getInt(row);
                    // An id of zero or less means there is no text; the empty string is then
                    // skipped by the processor.
                    String query = queryId > 0 ? StringUtils.asString(snapshot.getStrings().get(queryId)) : "";
                    occurrenceProcessor.accept(query, new RecordFinding(commands, row));
                }
            } finally {
                // Ending the range in finally keeps the tracker's ranges balanced even if a record
                // throws.
                progress.endRange();
            }
        }

        Table openCommands = snapshot.getTables().find("SQL.Prepared Statement");
        Column commandSql = openCommands == null ? null : openCommands.getColumn("SQL");
        if (commandSql != null) {
            if (!commandSql.isStringRef()) Assertions.fail();
            // Only prepared statements returned by recordsWithEvent for the Open event are
            // examined.
            x openRecords = recordsWithEvent(snapshot, "SQL.Prepared Statement", "Open");
            ProgressTracker.Range progressCommands = progress.startRange(50, 99, openRecords.size());
            try {
                openRecords.a(row -> {
                    progressCommands.advance();
                    int sqlId = commandSql.getInt(row);
                    String query = sqlId > 0 ? StringUtils.asString(snapshot.getStrings().get(sqlId)) : "";
                    occurrenceProcessor.accept(query, new RecordFinding(openCommands, row));
                    return true;
                });
            } finally {
                progress.endRange();
            }
        }

        // A group with one occurrence, or with only identical texts, stays uniform and is not
        // reported. Findings come out in HashMap order, so their sequence is unspecified.
        for (Map.Entry<String, QueryGroup> entry : queryGroups.entrySet())
            if (!entry.getValue().uniform)
                occurrences.add(new QueryFinding(entry.getKey(), entry.getValue().occurrences));
    }

    /**
     * Replaces the literals of a select, insert, delete or update statement with parameters,
     * either named (@1, @2, ...) or as "?".
     */
    @Nullable
    public static String parameterize(@NotNull String query, boolean namedParameters) {
        // Only texts whose normalized form starts with select, insert, delete or update are
        // parsed; anything else returns null. All offsets below refer to the normalized text, not
        // the original.
        String normalized = QueryText.normalize(query);
        if (!StringUtils.hasPrefix(normalized, "select") && !StringUtils.hasPrefix(normalized, "insert") && !StringUtils.hasPrefix(normalized, "delete") && !StringUtils.hasPrefix(normalized, "update")) {
            return null;
        }
        SqlLexer lexer = new SqlLexer(CharStreams.fromString(normalized));
        // Removing ANTLR's default console listeners keeps malformed SQL from printing to the
        // console during the parse.
        lexer.removeErrorListeners();
        SqlParser parser = new SqlParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        // start and stop index of each literal to replace, stored in pairs
        r literalBounds = new r(2);
        // Only needed for named parameters; with "?" it stays null and is never touched, because
        // every use is guarded by namedParameters.
        Set<String> usedNames = namedParameters ? new HashSet<>(1) : null;
        parser.addParseListener(new SqlParserBaseListener() {
            // The nesting depth of search conditions, expression lists and update assignments;
            // constants outside these, where the depth is zero, stay in the text unchanged.
            int inScope = 0;

            @Override
            public void visitTerminal(TerminalNode node) {
                // remember names already present so generated parameters do not clash with them
                if (namedParameters) {
                    Token symbol = node.getSymbol();
                    // Existing @-prefixed local names are collected so that the generator at the
                    // end can skip over them.
                    if (symbol.getType() == SqlLexer.LOCAL_ID) {
                        String text = symbol.getText();
                        if (text.startsWith("@")) {
                            usedNames.add(text);
                        }
                    }
                }
            }

            @Override
            public void enterSearchCondition(SqlParser.SearchConditionContext context) {
                inScope++;
            }

            @Override
            public void exitSearchCondition(SqlParser.SearchConditionContext context) {
                inScope--;
            }

            @Override
            public void enterExpressionList(SqlParser.ExpressionListContext context) {
                inScope++;
            }

            @Override
            public void exitExpressionList(SqlParser.ExpressionListContext context) {
                inScope--;
            }

            @Override
            public void enterUpdateElem(SqlParser.UpdateElemContext context) {
                inScope++;
            }

            @Override
            public void exitUpdateElem(SqlParser.UpdateElemContext context) {
                inScope--;
            }

            @Override
            public void exitConstant(SqlParser.ConstantContext context) {
                if (inScope > 0) {
                    // Both indexes are character offsets into the normalized text, and the stop
                    // index is inclusive.
                    literalBounds.dK(context.start.getStartIndex());
                    literalBounds.dK(context.stop.getStopIndex());
                }
            }
        });
        // The parse listener fires while script() parses, so the offsets and used names are
        // complete once it returns.
        parser.script();
        if (literalBounds.kL()) {
            return null;
        }
        // Offsets are always stored in start/stop pairs, so an odd count would break the loop
        // below.
        if (literalBounds.size() % 2 != 0) {
            Assertions.fail();
        }
        StringBuilder builder = new StringBuilder(normalized.length());
        int from = 0;
        int parameterIndex = 1;
        // For "select * from t where a = 10", the pair is 26 and 27. The loop copies "select *
        // from t where a = " and appends @1, then from becomes 28.
        for (int i = 0; i < literalBounds.size(); i += 2) {
            builder.append(normalized, from, literalBounds.cP(i));
            if (namedParameters) {
                String name;
                // Numbers advance past names already in the query; if @1 is present, the first
                // literal becomes @2.
                do {
                    name = "@" + parameterIndex++;
                } while (usedNames.contains(name));
                builder.append(name);
            } else {
                builder.append("?");
            }
            // Plus one because the stored stop index is inclusive, so copying resumes just after
            // the literal.
            from = literalBounds.cP(i + 1) + 1;
        }
        // Copies whatever follows the last replaced literal.
        builder.append(normalized, from, normalized.length());
        return builder.toString();
    }
}
