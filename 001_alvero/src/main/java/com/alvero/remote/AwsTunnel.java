package com.alvero.remote;

/**
 * Settings of a tunnel through an AWS session to the host.
 */
public class AwsTunnel {
}
