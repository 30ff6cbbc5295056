/*
 * Passes the topic's address to Browser.open.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.help.HelpTopic;

/**
 * Opens help topics.
 */
public final class ActionRunner {
    public static void run(@NotNull HelpTopic topic) {
        Browser.open(topic.getUrl());
    }
}
