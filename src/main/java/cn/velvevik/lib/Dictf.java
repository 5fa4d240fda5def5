/*
 * Buffered reader over a file opened through native code: lookup obtains a handle, and every read,
 * seek and release passes that handle to the native methods. Reads come from a ByteBuffer while
 * enough bytes remain, and only fall through to native IO when it runs short. offset holds the
 * file position just past the last byte fetched physically, so position() is offset minus the
 * buffered bytes not yet consumed. The padding, block size and XOR byte come from
 * MainApp.dictEngine when the object is built. lookup must run before any read or seek, and
 * release ends use of the handle.
 */
package cn.velvevik.lib;

import cn.velvevik.main.MainApp;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Dictf {
    /**
     * Set only by lookup, and passed to every native call afterwards.
     */
    private int handle;
    private int padding;
    private int blockSize;
    private byte xorKey;
    protected long offset;
    protected ByteBuffer buffer;

    public Dictf(int len) throws IOException {
        init(len);
    }

    protected void init(int len) {
        // padding is added to the length asked of func4 in both read and fill.
        padding = (MainApp.dictEngine.byteAt(130) & 0xFF);
        blockSize = (MainApp.dictEngine.byteAt(133) & 0xFF);
        xorKey = MainApp.dictEngine.byteAt(144);

        buffer = ByteBuffer.allocate(len); // set read buffer size
        ((Buffer) buffer).limit(0); // force next read to do physical IO
        offset = 0;
    }

    public int lookup(String path) {
        // The handle is func2's result minus engine byte 150, stored and also returned.
        handle = func2(path) - (MainApp.dictEngine.byteAt(150) & 0xFF);
        return handle;
    }

    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    /**
     * Example: 10 bytes buffered and len 25 copies the 10 bytes, then asks func4 for 15 + padding
     * bytes straight into data at offset + 10, and returns func4's count plus 10.
     */
    public int read(byte[] data, int offset, int len) throws IOException {
        int result = len;
        if (len <= buffer.remaining()) { // get readed data
            buffer.get(data, offset, len);
        }
        else  {
            int remaining = buffer.remaining();
            // read cached data first
            buffer.get(data, offset, remaining);
            ((Buffer) buffer).limit(0); // force next read to do physical IO
            // The direct read bypasses the buffer, which is left empty, so position() stays equal
            // to offset.
            result = func4(handle, data, offset + remaining, len - remaining + padding);
            // End of data (0) or an error (-1) reads nothing: only the cached bytes count.
            if (result <= 0)
                return remaining > 0 ? remaining : result;
            // Only the first byte of the physically read block is XORed, matching fill.
            data[offset + remaining] ^= xorKey;
            this.offset += result;
            result += remaining;
        }
        return result;
    }

    /**
     * len ints are len * 4 bytes, so 3 ints need 12 buffered bytes for the fast path, which hands
     * all of them to func10 for decoding.
     */
    public int readInts(int[] data, int len) throws IOException {
        int result = len * 4;
        if (result <= buffer.remaining()) { // get readed data
            byte[] bdata = new byte[result];
            buffer.get(bdata, 0, result);
            func10(handle, bdata, result, data, len);
        }
        else  {
            int remaining = buffer.remaining();
            // read cached data first
            byte[] bdata = new byte[remaining];
            buffer.get(bdata, 0, remaining);
            ((Buffer) buffer).limit(0); // force next read to do physical IO
            // Only the cached bytes go to func10 here; its result is counted as newly read bytes,
            // added to offset and to the cached count.
            result = func10(handle, bdata, remaining, data, len);
            if (result < 0)
                return remaining > 0 ? remaining : result;
            this.offset += result;
            result += remaining;
        }
        return result;
    }

    /**
     * Same scheme as readInts with 8 bytes per long, so 2 longs need 16 buffered bytes.
     */
    public int readLongs(long[] data, int len) throws IOException {
        int result = len * 8;
        if (result <= buffer.remaining()) { // get readed data
            byte[] bdata = new byte[result];
            buffer.get(bdata, 0, result);
            func9(handle, bdata, result, data, len);
        }
        else  {
            int remaining = buffer.remaining();
            // read cached data first
            byte[] bdata = new byte[remaining];
            buffer.get(bdata, 0, remaining);
            ((Buffer) buffer).limit(0); // force next read to do physical IO
            result = func9(handle, bdata, remaining, data, len);
            if (result < 0)
                return remaining > 0 ? remaining : result;
            this.offset += result;
            result += remaining;
        }
        return result;
    }

    public long position() throws IOException {
        // Example: offset 4096 with 1000 bytes unread gives position 3096.
        return offset - buffer.remaining();
    }

    public void seek(long pos) throws IOException {
        ((Buffer) buffer).rewind();
        // After rewind, remaining equals the limit, so start is the file position of the buffer's
        // first byte; with offset 4096 and limit 4096, seek(100) only moves the buffer position to
        // 100.
        long start = offset - buffer.remaining();
        long end = offset;
        if (pos >= start && pos < end) { // pos in buffer
            ((Buffer) buffer).position((int)(pos - start));
        }
        else { // physical file seek
            offset = pos;
            // A seek outside the buffer moves the native file through func3 and sets offset to the
            // target.
            func3(handle, pos, blockSize);
            ((Buffer) buffer).limit(0); // force next read to do physical IO
        }
    }

    protected void fill() {
        ((Buffer) buffer).clear();
        // The backing array is filled directly; clear has already set the limit to full capacity.
        byte[] tmp = buffer.array();
        int bytes = func4(handle, tmp, 0, tmp.length + padding);
        tmp[0] ^= xorKey;
        ((Buffer) buffer).position(0);
        // A negative count leaves the buffer empty and offset unchanged.
        if (bytes < 0) {
            ((Buffer) buffer).limit(0);
        }
        else {
            ((Buffer) buffer).limit(bytes);
            offset += bytes;
        }
    }

    public byte readByte() throws IOException {
        if (buffer.remaining() == 0) {
            fill();
        }
        // (byte)-1 is returned when fill yields no bytes.
        return (buffer.remaining() > 0 ? buffer.get() : ((byte)-1));
    }

    public int readInt() throws IOException {
        // Big-endian: getInt uses the buffer's default order, and the fallback assembles four
        // readByte calls from the most significant byte, evaluated left to right, with each call
        // refilling as needed.
        return (buffer.remaining() >= 4) ? buffer.getInt() : ((readByte() << 24) |
                ((readByte() & 0xFF) << 16) |
                ((readByte() & 0xFF) << 8) |
                ((readByte() & 0xFF) << 0));
    }

    public long readLong() throws IOException {
        // Same as readInt for eight bytes; the shift by 56 discards the sign extension of the
        // unmasked first byte.
        return (buffer.remaining() >= 8) ? buffer.getLong() : (((long)readByte() << 56) |
                (((long)readByte() & 0xFF) << 48) |
                (((long)readByte() & 0xFF) << 40) |
                (((long)readByte() & 0xFF) << 32) |
                (((long)readByte() & 0xFF) << 24) |
                (((long)readByte() & 0xFF) << 16) |
                (((long)readByte() & 0xFF) <<  8) |
                (((long)readByte() & 0xFF) <<  0));
    }

    public void release() {
        func5(handle);
    }

    public native int func2(String path);
    public native void func5(int handle);
    public native int func4(int handle, byte[] buf, int offset, int len);
    public native int func10(int handle, byte[] buf, int blen, int[] lbuf, int llen);
    public native int func9(int handle, byte[] buf, int blen, long[] lbuf, int llen);
    public native long func3(int handle, long pos, int blockSize);
}
