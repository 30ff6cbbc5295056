/*
 * Packs little-endian integers and length-prefixed strings into a 10240-byte array and hands it to
 * the subclass's flush. That flush must write buffer[0, position) and reset position to zero.
 * close flushes whatever remains.
 */
package com.alvero.output.buffer;

import com.alvero.util.TextUtils;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

import java.io.Closeable;

public abstract class BufferedDataWriter implements Closeable {
    protected final byte[] buffer = new byte[10240];
    protected int position;

    public final void writeByte(int i) {
        // The check runs before each byte is stored, so a flush happens once 10239 bytes are
        // buffered, and the last slot of the array is never filled.
        if (this.position == this.buffer.length - 1) {
            flush();
        }
        this.buffer[this.position++] = (byte) i;
    }

    public abstract void flush();

    public final void writeInt(int i) {
        // Least significant byte first: 0x01020304 is written as 04 03 02 01.
        writeByte(i);
        writeByte(i >> 8);
        writeByte(i >> 16);
        writeByte(i >> 24);
    }

    public final void writeLong(long value) {
        // The low 32 bits go first, then the high 32 bits, each little-endian, giving eight bytes
        // in total.
        int low = (int) value;
        writeByte(low);
        writeByte(low >> 8);
        writeByte(low >> 16);
        writeByte(low >> 24);
        int high = (int) (value >> 32);
        writeByte(high);
        writeByte(high >> 8);
        writeByte(high >> 16);
        writeByte(high >> 24);
    }

    public final void writeString(@NotNull String str) {
        if (str == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        byte[] bytes = TextUtils.toBytes(str);
        // The prefix is the byte count after TextUtils.toBytes, not the character count.
        writeInt(bytes.length);
        for (byte b : bytes) {
            writeByte(b);
        }
    }

    // A null string is written as length -1.
    public final void writeNullableString(@Nullable2 String str) {
        if (str != null) {
            writeString(str);
        } else {
            writeInt(-1);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
