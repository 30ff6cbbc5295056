package com.alvero.ui.notification;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A message shown in a corner of the main window. The message may hold HTML tags; line breaks
 * are kept. Without a duration it stays until it is closed.
 */
public final class Notification {
    @NotNull
    private final Severity severity;
    @Nullable
    private String title;
    @NotNull
    private String message = "";
    private int duration;

    public Notification(@NotNull Severity severity) {
        this.severity = severity;
    }

    @NotNull
    public Severity getSeverity() {
        return severity;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@NotNull String message) {
        this.message = message;
    }

    /**
     * Milliseconds until the notification closes itself; 0 keeps it open.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
