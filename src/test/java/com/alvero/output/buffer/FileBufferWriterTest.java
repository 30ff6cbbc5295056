/*
 * Checks the bytes that FileBufferWriter writes into a RandomAccessFile. Ints and longs are
 * little-endian, and strings are a four-byte length followed by UTF-8 bytes. A null string is
 * written as length -1 with no bytes. With the append flag set, writing starts after the existing
 * content.
 */
package com.alvero.output.buffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileBufferWriterTest {
    @TempDir
    File dir;

    @Test
    void writesLittleEndianValuesAndLengthPrefixedStrings() throws IOException {
        File file = new File(dir, "out.bin");
        try (FileBufferWriter writer = new FileBufferWriter(new RandomAccessFile(file, "rw"), false)) {
            writer.writeInt(0x01020304);
            writer.writeLong(0x0102030405060708L);
            // "hé" is 3 bytes in UTF-8, so the prefix is 3, 0, 0, 0, then 'h' and the two bytes of
            // é.
            writer.writeString("h\u00e9");
            // A null string leaves only the length -1, that is four 0xFF bytes.
            writer.writeNullableString(null);
        }
        assertArrayEquals(new byte[]{
                4, 3, 2, 1,
                8, 7, 6, 5, 4, 3, 2, 1,
                3, 0, 0, 0, 'h', (byte) 0xC3, (byte) 0xA9,
                -1, -1, -1, -1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    void appendsAfterExistingContentAndKeepsEveryByteAcrossFlushes() throws IOException {
        File file = new File(dir, "out.bin");
        // A single existing byte shows whether the append flag keeps earlier content.
        Files.write(file.toPath(), new byte[]{42});
        try (FileBufferWriter writer = new FileBufferWriter(new RandomAccessFile(file, "rw"), true)) {
            // writeByte keeps the low eight bits of its argument: for example, 300 is written as
            // 44, which is what (byte) 300 gives below.
            for (int i = 0; i < 25_000; i++) writer.writeByte(i);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file holds the one existing byte plus the 25,000 appended ones.
        assertEquals(25_001, bytes.length);
        assertEquals(42, bytes[0]);
        for (int i = 0; i < 25_000; i++) assertEquals((byte) i, bytes[i + 1]);
    }
}
