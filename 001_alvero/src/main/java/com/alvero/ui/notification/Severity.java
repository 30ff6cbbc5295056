/*
 * Notification levels, each with a fixed background color from the public background field.
 */
package com.alvero.ui.notification;

import com.alvero.annotations.NotNull;

import java.awt.Color;

public enum Severity {
    INFO(new Color(0xE8F1FB)),
    WARNING(new Color(0xFDF3D0)),
    DANGER(new Color(0xFADBD8));

    @NotNull
    public final Color background;

    Severity(@NotNull Color background) {
        this.background = background;
    }
}
