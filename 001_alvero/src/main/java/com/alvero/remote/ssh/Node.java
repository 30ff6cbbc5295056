package com.alvero.remote.ssh;

/**
 * One hop of an SSH tunnel.
 */
public class Node {
}
