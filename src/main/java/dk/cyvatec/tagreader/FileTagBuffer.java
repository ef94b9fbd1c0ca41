package dk.cyvatec.tagreader;

import java.io.File;
import java.io.FileInputStream;

/**
 * 128KB byte buffer holding the bytes read from a file for tag reading.
 */
public final class FileTagBuffer {

    public byte[] buffer;
    public int bytesRead;
    FileInputStream stream;
    int bufferSize = 131072;
    int fileLength;

    public FileTagBuffer() {
        buffer = new byte[bufferSize];
    }

    /** Opens a file and caches its length. Opens the stream and reads the first 2048 bytes. */
    public final void open(File file) {
        try {
            if (stream != null) stream.close();
            // A file that cannot be opened or read leaves no stream, bytes or tag start of the
            // previous file behind.
            stream = null;
            bytesRead = 0;
            buffer[0] = 0;
            // The buffer holds at most 131072 bytes, and fillBuffer never reads past that.
            fileLength = (int) file.length();
            stream = new FileInputStream(file);
            // The read may return fewer than 2048 bytes, or -1 for an empty file, and bytesRead
            // holds that raw result.
            bytesRead = stream.read(buffer, 0, 2048);
        } catch (Exception e) {
        }
    }

    public final void close() {
        try {
            if (stream != null) stream.close();
        } catch (Exception e) {
        }
    }

    /** Reads the last 128 bytes from the stream (for ID3v1 tag). */
    public final void readId3v1Tail() {
        try {
            // This assumes the stream position equals bytesRead. For example, a 10000-byte file
            // with 2048 bytes read skips 7824 bytes and lands on offset 9872, the last 128 bytes.
            int skip = fileLength - 128 - bytesRead;
            stream.skip(skip);
            stream.read(buffer, 0, 128);
            bytesRead = 128;
        } catch (Exception e) {
        }
    }

    /**
     * Reads more bytes from the stream until the buffer holds up to {@code size} bytes.
     *
     * @param size number of bytes the buffer should hold (clamped to the buffer capacity)
     * @return total number of bytes in the buffer
     */
    public final int fillBuffer(int size) {
        if (size <= bytesRead) return bytesRead;
        if (size > bufferSize) size = bufferSize;
        try {
            // A single read may return fewer bytes than asked. At end of stream -1 is returned and
            // bytesRead stays unchanged.
            int read = stream.read(buffer, bytesRead, size - bytesRead);
            if (read > 0) bytesRead += read;
        } catch (Exception e) {
        }
        return bytesRead;
    }

}
