package com.alvero.remote;

/**
 * How to sign in to a host over SSH. RemoteHostRepository stores each kind under its own tag.
 */
public abstract class AuthParams {
}
