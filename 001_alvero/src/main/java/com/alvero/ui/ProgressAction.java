package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.help.ProgressMonitor;

/**
 * Work that reports its progress.
 */
public interface ProgressAction {
    void run(@NotNull ProgressMonitor monitor) throws Exception;
}
