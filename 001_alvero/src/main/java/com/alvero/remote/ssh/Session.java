package com.alvero.remote.ssh;

/**
 * An open SSH session of a tunnel.
 */
public interface Session {
  void close();
}
