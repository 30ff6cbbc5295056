/*
 * Gives the TOMCAT server type and app name to callers that need only those. Patching and the file
 * filter both throw UnsupportedOperationException.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class TomcatDescriptor extends StartupScript {
    public TomcatDescriptor() {
        super(null, null);
    }

    @Override
    @NotNull
    public ServerType getServerType() {
        return ServerType.TOMCAT;
    }

    @Override
    @NotNull
    public String getAppName() {
        return "Tomcat";
    }

    @Override
    public boolean patchFile(File file) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public FileFilter getFileFilter() {
        throw new UnsupportedOperationException();
    }
}
