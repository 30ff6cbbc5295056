/*
 * Sends the buffered bytes to a RandomAccessFile, starting either at its current end or at an
 * emptied file. close does a final flush and then closes the file. Checked I/O exceptions are
 * rethrown unchanged without being declared.
 */
package com.alvero.output.buffer;

import java.io.RandomAccessFile;

public final class FileBufferWriter extends BufferedDataWriter {
    private final RandomAccessFile file;

    public FileBufferWriter(RandomAccessFile file, boolean append) {
        this.file = file;
        try {
            if (append) {
                // Appending positions the file pointer at the end; otherwise the file is truncated
                // to zero length and writing starts at offset 0.
                file.seek(file.length());
            } else {
                file.setLength(0);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void flush() {
        try {
            this.file.write(this.buffer, 0, this.position);
            // Reset only after the write returns, so a failed write leaves the buffered bytes in
            // place.
            this.position = 0;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void close() {
        try {
            // The final flush must precede closing the file, or the buffered tail would be lost.
            super.close();
            this.file.close();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
