package com.alvero.proxy;

/**
 * The proxy through which a remote host is reached.
 */
public class ProxySettings {
}
