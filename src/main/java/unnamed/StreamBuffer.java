/*
 * Inflates a zlib stream from input one block per fill: buf receives the output, pos is reset to
 * 0, limit is set to the bytes produced, and input left in packed carries over to the next fill.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/** Reads a compressed chunk of a downloaded pack: each fill() inflates the next block of the zlib stream into buf. */
public final class StreamBuffer {
    public InputStream input;
    public byte[] buf = new byte[1024];
    public int pos;
    public int limit;
    private byte[] packed = new byte[512];
    private ZStream stream = new ZStream();

    public StreamBuffer(InputStream input) {
        this.input = input;
        stream.inflateInit();
        stream.next_in = packed;
    }

    public final void fill() throws IOException {
        stream.next_out = buf;
        stream.next_out_index = 0;
        stream.avail_out = buf.length;
        // Loops only while no output has come, so a call returns once inflate yields any bytes,
        // perhaps fewer than 1024; limit 0 means the input or the stream has ended.
        while (stream.avail_out == buf.length) {
            if (stream.avail_in == 0) {
                int read = input.read(packed, 0, packed.length);
                if (read <= 0) {
                    break;
                }
                stream.next_in_index = 0;
                stream.avail_in = read;
            }
            int status = stream.inflate(JZlib.Z_NO_FLUSH);
            if (status == JZlib.Z_STREAM_END) {
                break;
            }
            if (status != JZlib.Z_OK) {
                throw new IOException(stream.msg);
            }
        }
        pos = 0;
        limit = buf.length - stream.avail_out;
    }
}
