/*
 * Couples a stored DataRecord with a ValueCalculator and display strings; compute hands the
 * build's report context to that calculator. The calculator, name, title and description start
 * null and are set after construction.
 */
package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.youmonitor.context.ReportContext;

/**
 * A named value computed over a build by its calculator, from the record that defines it.
 */
public abstract class Metric {
    @NotNull
    private final DataRecord data;
    /**
     * compute dereferences this, so setCalculator has to be called first.
     */
    @Nullable2
    private ValueCalculator calculator;
    @Nullable2
    private String name;
    @Nullable2
    private String title;
    @Nullable2
    private String description;

    protected Metric(@NotNull DataRecord data) {
        this.data = data;
    }

    @NotNull
    public DataRecord getData() {
        return data;
    }

    public void setCalculator(@NotNull ValueCalculator calculator) {
        this.calculator = calculator;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable2
    public String getName() {
        return name;
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    public void setDescription(@NotNull String description) {
        this.description = description;
    }

    @NotNull
    public Object compute(@NotNull ReportContext context) {
        // The result's type is the calculator's choice; ElementMetric, for one, returns a Long.
        return calculator.collect(context);
    }
}
