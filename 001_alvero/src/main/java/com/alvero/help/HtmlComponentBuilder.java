/*
 * A small builder: text sets the HTML, and build makes a non-editable, transparent editor pane in
 * the label font whose link events go to Browser.open. The text defaults to empty, so calling
 * build without text gives an empty pane.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.ui.Browser;
import com.alvero.ui.HyperlinkAdapter;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Builds a read-only view of an HTML text whose links open in the browser.
 */
public final class HtmlComponentBuilder {
    @NotNull
    private String text = "";

    @NotNull
    public static HtmlComponentBuilder create() {
        return new HtmlComponentBuilder();
    }

    @NotNull
    public HtmlComponentBuilder text(@NotNull String text) {
        this.text = text;
        return this;
    }

    @NotNull
    public JComponent build() {
        JEditorPane pane = new JEditorPane("text/html", text);
        pane.setEditable(false);
        pane.setOpaque(false);
        // Makes the pane render with its own font, set on the next line, instead of the HTML
        // renderer's default.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void onLink(@NotNull String url) {
                Browser.open(url);
            }
        });
        return pane;
    }
}
