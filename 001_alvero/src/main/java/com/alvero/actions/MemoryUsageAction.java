/*
 * Internal action that opens a small window showing the used and total JVM heap. Clicking the
 * button forces a garbage collection and refreshes the text, and a timer refreshes it every 500 ms
 * while the window is shown.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.Timer;

public final class MemoryUsageAction extends ActionItem {
    public MemoryUsageAction() {
        this.setTitle("(Internal) View Memory Usage");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        JButton label = new JButton();
        refreshMemoryLabel(label);

        label.setFocusable(false);

        label.addActionListener((e) -> {
            System.gc();
            refreshMemoryLabel(label);
        });

        // A Swing Timer fires on the event dispatch thread, so the label updates stay on that
        // thread.
        Timer timerTask = new Timer(500, (e) -> refreshMemoryLabel(label));

        JFrame jFrame = new JFrame("Memory Usage") {
            // The timer starts only once the frame gets its native peer and stops in dispose, so a
            // closed window stops polling.
            @Override
            public void addNotify() {
                super.addNotify();
                timerTask.start();
            }

            @Override
            public void dispose() {
                timerTask.stop();
                super.dispose();
            }
        };
        jFrame.setFocusableWindowState(false);
        // Value 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window calls dispose and
        // stops the timer.
        jFrame.setDefaultCloseOperation(2);
        jFrame.getContentPane().setLayout(new BorderLayout());
        jFrame.getContentPane().add(label, "Center");
        jFrame.pack();
        jFrame.setLocationRelativeTo(null);
        jFrame.setVisible(true);
    }

    private static void refreshMemoryLabel(JButton label) {
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // Used memory is total minus free, shown in whole mebibytes by integer division; 300 MiB
        // total with 100 MiB free shows "Memory: 200M of 300M".
        label.setText("Memory: " + (totalMemory - freeMemory) / 1048576L + "M of " + totalMemory / 1048576L + "M");
    }
}
