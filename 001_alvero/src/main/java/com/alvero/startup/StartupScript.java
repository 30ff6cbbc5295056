/*
 * Base for each server's startup description, holding a parsed title, a location hint, and the
 * agent settings and options. getJvmOptions adds the subclass's app name to the options and
 * combines the agent path with the joined options. exportVariable wraps that result in a set or
 * export command for the current platform. Output files are named after the input, with a fixed
 * suffix and the platform's script extension.
 */
package com.alvero.startup;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.AgentSettings;
import com.alvero.util.FileUtils;
import com.alvero.util.RichText;
import com.alvero.Platform;

import java.io.File;
import java.util.Objects;

import javax.swing.filechooser.FileFilter;

public abstract class StartupScript {
    @Nullable public final RichText title;
    @Nullable public final String location;
    @NotNull public AgentSettings agentSettings;
    @NotNull public AgentOptions agentOptions;

    StartupScript(@Nullable String title, @Nullable String location) {
        // getTitleLine requires the title, so it throws for subclasses built with a null title.
        this.title = title != null ? RichText.parse(title) : null;
        this.location = location;
        // Each script starts with empty options and the default settings. setAgentOptions swaps in
        // the caller's object by reference.
        agentOptions = new AgentOptions();
        agentSettings = AgentSettings.getDefault();
    }

    public abstract boolean patchFile(File file);


    @NotNull
    public File getOutputFile(@NotNull File file) {
        return outputFileFor(file, Platform.isWindows);
    }

    @NotNull
    File outputFileFor(@NotNull File file, boolean forWindows) {
        String name = file.getName();
        String fileSuffix = forWindows ? ".bat" : ".sh";
        // The extension reported by FileUtils.getExtension is cut from the name, then the fixed
        // suffix and .bat or .sh are appended.
        return new File(file.getParent(), name.substring(0, name.length() - FileUtils.getExtension(name).length()) + "_with_yjp" + fileSuffix);
    }

    @NotNull
    public abstract FileFilter getFileFilter();

    final @NotNull String getHeader() {
        String s;
        if (Platform.isWindows) {
            // Batch files take rem comments, and other platforms get the '#' header.
            s = "rem Generated with Examplesoft Analyzer 2025.3-b144" + StartupScript.NEWLINE + StartupScript.NEWLINE;
        } else {
            s = getShellHeader();
        }
        return s;
    }

    final @NotNull String getShellHeader() {
        return "# Generated with Examplesoft Analyzer 2025.3-b144\n\n";
    }

    public void setAgentOptions(@NotNull AgentOptions agentOptions) {
        this.agentOptions = agentOptions;
    }

    final @NotNull String getJvmOptions() {
        String appName = getAppName();
        if (appName != null) {
            if (appName.contains(" ")) {
                Assertions.fail();
            }
            // setOption keeps an app_name= that is already present, so a value set earlier wins.
            // The shared options object keeps this entry after the call.
            this.agentOptions.setOption("app_name=" + appName);
        }
        return com.alvero.agent.AgentArguments.withOptions(com.alvero.agent.AgentArguments.agentPath(this.agentSettings), this.agentOptions.joinOptions());
    }

    @NotNull
    public abstract ServerType getServerType();

    @Nullable
    abstract String getAppName();

    public final @NotNull String getDisplayName() {
        return getServerType().displayName;
    }

    @Override
    public final String toString() {
        return getDisplayName();
    }

    @NotNull
    public String getSuccessMessage(@NotNull File file) {
        return "Startup script to be used for profiling has been successfully created:\n\n" + getOutputFile(file);
    }

    final @NotNull String exportVariable(String variable) {
        if (Platform.isWindows) {
            // The agent options go before the variable's old value: set JAVA_OPTS=<agent options>
            // %JAVA_OPTS%.
            return "set " + variable + "=" + getJvmOptions() + " %" + variable + "%" + NEWLINE;
        }
        // Double quotes keep the space-separated value as a single assignment. The export lets the
        // launched process inherit the value.
        return variable + "=\"" + getJvmOptions() + " $" + variable + "\"" + NEWLINE + "export " + variable + NEWLINE;
    }

    @NotNull
    static String withYjpSuffix(@NotNull String name) {
        // Inserts a fixed suffix between the base name and the extension.
        return FileUtils.getNameWithoutExtension(name) + "_yjp" + FileUtils.getExtension(name);
    }

    @NotNull
    public String getTitleLine() {
        return Objects.requireNonNull(title).getText().replace('\n', ' ');
    }

    /**
     * The separator follows the platform this code runs on, and it is used for every generated
     * line.
     */
    static final String NEWLINE = Platform.isWindows ? "\r\n" : "\n";
}
