/*
 * Parses a "host:port" or bare "host" text into a host string and port number, once, in the
 * constructor, and keeps either the parsed pair or an error message. The constructor passes two
 * holder objects to the static parser, which fills them and returns null on success or returns an
 * error text on failure. On error the fields become "" and 0, so callers must check
 * getErrorMessage before using host or port. Equality and hashing use only the original spec text.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

public final class HostPort
{
    public final @NotNull String spec;
    public final @NotNull String host;
    public final int port;
    /**
     * Null means parsing succeeded.
     */
    private final @Nullable String errorMessage;

    public HostPort(@NotNull String spec)
    {
        this(spec, null);
    }

    public HostPort(@NotNull String spec, @Nullable Integer defaultPort)
    {
        this.spec = spec;
        HostHolder hostHolder = new HostHolder();
        IntCounter portHolder = new IntCounter();
        errorMessage = parse(spec, defaultPort, hostHolder, portHolder);
        if (errorMessage != null)
        {
            host = "";
            port = 0;
        }
        else
        {
            host = hostHolder.get();
            port = portHolder.get();
        }
    }

    public @Nullable String getErrorMessage()
    {
        return errorMessage;
    }

    private static @Nullable String parse(@NotNull String spec, @Nullable Integer defaultPort,
        @NotNull HostHolder host, IntCounter port)
    {
        host.set(null);
        port.set(0);
        // The hint names the bare "host" form only when a default port exists, because only then
        // is that form accepted.
        String format = defaultPort != null ? " (format \"host:port\" or \"host\")"
            : " (format \"host:port\")";
        if (spec.isEmpty())
        {
            return "Host name or IP address should be specified" + format;
        }
        // Splits at the first colon: "db:5432" gives host "db" and port 5432, while "a:b:c" leaves
        // "b:c" as the port text and fails as not a number.
        int i = spec.indexOf(':');
        if (i == -1)
        {
            if (defaultPort == null)
            {
                return "Port must be specified" + format;
            }
            else
            {
                // With a default of 5432, the spec "db" yields host "db" and port 5432.
                host.set(spec);
                port.set(defaultPort);
                return null;
            }
        }
        String hostStr = spec.substring(0, i);
        String portStr = spec.substring(i + 1);
        if (hostStr.isEmpty())
        {
            return "Host name or IP address should be specified" + format;
        }
        if (portStr.isEmpty())
        {
            return "Port should be specified" + format;
        }
        try
        {
            port.set(Integer.parseInt(portStr));
        }
        catch (NumberFormatException e)
        {
            return "Port should be a number";
        }
        // Also rejects "h:-1" and "h:0", which parseInt accepts.
        if (port.get() <= 0 || port.get() > 65535)
        {
            return "Port should be in the range 1..65535";
        }
        host.set(hostStr);
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        HostPort hostPort = (HostPort) o;
        // Compares the raw spec text, so "h:80" and "h:080" are unequal even though they parse to
        // the same pair.
        return spec.equals(hostPort.spec);
    }

    @Override
    public int hashCode()
    {
        return spec.hashCode();
    }
}
