package com.alvero.remote;

/**
 * How the profiler reaches the agents of a remote host.
 */
public enum AccessMode {
  DIRECT_CONNECT,
  SSH_ACCESS,
  AWS_TUNNEL,
  CONNECTION_BROKER,
}
