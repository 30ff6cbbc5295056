/*
 * Performing the action calls the static openWebSite, which calls Browser.open; other code can
 * call openWebSite directly without an action instance.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.Browser;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

public final class VisitWebSiteAction extends ActionItem {

    public VisitWebSiteAction() {
        setTitle("Visit Examplesoft Web Site{V}");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        openWebSite();
    }

    public static void openWebSite() {
        Browser.open("");
    }
}
