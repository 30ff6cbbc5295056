package com.alvero.ui;

/**
 * A view with tabs of its own, whose selection carries over to a new view of the same kind.
 */
public interface SubTabHolder {
    int getSelectedSubTab();

    void selectSubTab(int index);
}
