package com.alvero.remote.ssh;

import com.alvero.remote.AuthParams;

/**
 * Sign-in through the keys of a running SSH agent.
 */
public final class SshAgentAuthParams extends AuthParams {
}
