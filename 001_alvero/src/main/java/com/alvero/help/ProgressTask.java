/*
 * Runs a ProgressAction with a monitor tied to a dialog, and the constructor does not return until
 * the action has ended. Called on the event dispatch thread, it starts a daemon worker thread for
 * the action and shows the dialog through the main window's dialog service. The worker queues the
 * dialog's close on the event dispatch thread once the action returns. Called on any other thread,
 * it runs the action on that thread and never shows the dialog. In both cases the dialog's monitor
 * is the thread's current instance while the action runs. A failure caught there is rethrown from
 * the constructor after the work ends.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.help.app.Application;
import com.alvero.ui.ProgressAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs work in the background while the main window shows its progress in a modal dialog; the
 * constructor returns when the work is done and rethrows what it threw. With the flag 1 the dialog
 * has a Cancel button, which sets the monitor's cancel token.
 */
public final class ProgressTask {
    public ProgressTask(@NotNull String title, int cancelable, @NotNull ProgressAction action) {
        // Only the value 1 gives a Cancel button; any other value gives none.
        ProgressDialog dialog = new ProgressDialog(cancelable == 1);
        // Carries a failure from the worker thread back to the thread running the constructor.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Runnable work = () -> {
            // Saves the thread's current monitor and restores it in finally, so nested tasks on
            // one thread get their outer monitor back.
            ProgressMonitor outer = ProgressMonitor.instance();
            ProgressMonitor.setInstance(dialog.monitor);
            try {
                action.run(dialog.monitor);
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                ProgressMonitor.setInstance(outer);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            Thread worker = new Thread(() -> {
                work.run();
                // Queued after the action has returned, so the progress updates it queued earlier
                // run before the close.
                SwingUtilities.invokeLater(() -> dialog.closeWithResult(0));
            }, title);
            worker.setDaemon(true);
            worker.start();
            // The close request needs the event dispatch thread, which is running this code. So
            // the close cannot act before show is called.
            Application.getInstance().getMainWindow().getDialogService().show(dialog, title);
        } else {
            work.run();
        }
        // A RuntimeException or Error is rethrown as it is. Any other Throwable is wrapped in a
        // RuntimeException with it as the cause.
        Throwable e = failure.get();
        if (e instanceof RuntimeException runtime) {
            throw runtime;
        } else if (e instanceof Error error) {
            throw error;
        } else if (e != null) {
            throw new RuntimeException(e);
        }
    }

    private static final class ProgressDialog extends ModalDialog {
        private final boolean cancelable;
        @NotNull
        private final JLabel text = new JLabel(" ");
        @NotNull
        private final JProgressBar bar = new JProgressBar(0, 100);
        @NotNull
        private final ProgressMonitor monitor = new ProgressMonitor(this::showProgress);

        ProgressDialog(boolean cancelable) {
            this.cancelable = cancelable;
            bar.setPreferredSize(new Dimension(350, bar.getPreferredSize().height));
            JPanel content = new JPanel(new BorderLayout(0, 5));
            content.add(text, BorderLayout.NORTH);
            content.add(bar, BorderLayout.CENTER);
            content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            add(content, BorderLayout.CENTER);
            if (cancelable) {
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                JButton cancel = new JButton("Cancel");
                cancel.addActionListener(e -> cancel());
                buttons.add(cancel);
                add(buttons, BorderLayout.SOUTH);
            }
        }

        void showProgress(@NotNull ProgressMonitor monitor) {
            // An empty text is shown as a space, so the label keeps the height of one line.
            text.setText(monitor.getText().isEmpty() ? " " : monitor.getText());
            bar.setIndeterminate(monitor.isIndeterminate());
            bar.setValue(monitor.getProgress());
        }

        @Override
        public boolean isCancelable() {
            return cancelable;
        }

        @Override
        public void cancel() {
            // Only sets the token: the action must check it to stop early. This override does not
            // close the dialog.
            monitor.getCancelToken().cancel();
        }
    }
}
