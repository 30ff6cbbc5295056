/*
 * Collects what the About panel should show and lays it out in one vertical Box when build is
 * called. addHeader, addTitle and addDetails only record state, so they can be called in any order
 * before build. Each build call makes new components.
 */
package com.alvero.about;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.version.ProductVersion;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The content of the About dialog: the product's icon and name, its version, and the Java runtime
 * it runs on.
 */
public final class AboutBuilder {
    @Nullable
    private Icon icon;
    @NotNull
    private String productName = "";
    /**
     * Whether build adds the version line.
     */
    private boolean title;
    /**
     * Whether build adds the runtime, VM and OS lines.
     */
    private boolean details;

    public void addHeader(@Nullable Icon icon, @NotNull String productName) {
        this.icon = icon;
        this.productName = productName;
    }

    public void addTitle() {
        title = true;
    }

    public void addDetails() {
        details = true;
    }

    @NotNull
    public JComponent build() {
        Box box = Box.createVerticalBox();
        JLabel header = new JLabel(productName, icon, JLabel.LEADING);
        // The header is bold, at one and a half times the label's default font size.
        header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() * 1.5f));
        box.add(header);
        if (title) {
            box.add(new JLabel("Version " + ProductVersion.getVersion()));
        }
        if (details) {
            // A 10-pixel gap separates the details from the header and the version.
            box.add(Box.createVerticalStrut(10));
            box.add(new JLabel("Runtime: Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
            box.add(new JLabel("VM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
            box.add(new JLabel("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"));
        }
        // The empty border is 5 pixels at the top, left and right and 15 pixels at the bottom.
        box.setBorder(BorderFactory.createEmptyBorder(5, 5, 15, 5));
        return box;
    }
}
