package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.util.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program to its end and keeps its standard output as lines; its error output goes to this
 * process's. A program that cannot be started gives exit code -1 and no lines.
 */
public final class ProcessRunner {
  @NotNull
  private final List<String> command;

  public ProcessRunner(@NotNull List<String> command) {
    this.command = new ArrayList<>(command);
    // a program path written for Windows (...\Common7\IDE\VSIXInstaller.exe) runs elsewhere too
    this.command.set(0, this.command.get(0).replace('\\', File.separatorChar));
  }

  public ProcessRunner(@NotNull String... command) {
    this(Arrays.asList(command));
  }

  @NotNull
  public Result run() {
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      String[] lines;
      try (BufferedReader reader = process.inputReader(StandardCharsets.UTF_8)) {
        lines = reader.lines().toArray(String[]::new);
      }
      return new Result(process.waitFor(), lines);
    }
    catch (IOException e) {
      Log.error("Cannot run " + command, e);
      return new Result(-1, new String[0]);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Result(-1, new String[0]);
    }
  }

  public static final class Result {
    public final int exitCode;
    @NotNull
    public final String[] outputLines;

    Result(int exitCode, @NotNull String[] outputLines) {
      this.exitCode = exitCode;
      this.outputLines = outputLines;
    }

    @NotNull
    public String getOutput() {
      return String.join("\n", outputLines);
    }
  }
}
