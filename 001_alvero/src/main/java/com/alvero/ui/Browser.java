package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.util.MessageDialogs;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens web pages in the system's browser. An address that starts with "/" or is empty is a page
 * of the product's web site, whose address the system property alvero.site gives.
 */
public final class Browser {
    @NotNull
    public static final String SITE = System.getProperty("alvero.site", "https://www.example.com");

    public static void open(@NotNull String url) {
        String address = url.isEmpty() || url.startsWith("/") ? SITE + url : url;
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(address));
                return;
            } catch (IOException | RuntimeException e) {
                MessageDialogs.showError("Cannot open " + address + " in the browser: " + e.getMessage());
                return;
            }
        }
        MessageDialogs.showInformation("This system has no browser that Java can start.\nOpen " + address + " in your browser.", "Web Browser");
    }
}
