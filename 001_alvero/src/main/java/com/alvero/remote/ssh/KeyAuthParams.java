package com.alvero.remote.ssh;

import com.alvero.remote.AuthParams;

/**
 * Sign-in with a private key.
 */
public final class KeyAuthParams extends AuthParams {
}
