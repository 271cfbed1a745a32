/*
 * Wraps a DataInputStream for the data files. Single bytes and two-byte chars come in the stream's
 * big-endian order, while 32-bit ints are assembled low byte first.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {

    public ResourceReader(DataInputStream stream) {
        this.stream = stream;
    }

    public final byte readByte() throws IOException {
        return stream.readByte();
    }

    // reads a little-endian 32-bit integer
    public final int readInt() throws IOException {
        // Each byte is masked to 0..255 before shifting so a negative byte does not sign-extend;
        // the bytes 0x2C 0x01 0 0 give 300.
        byte b1 = stream.readByte();
        byte b2 = stream.readByte();
        byte b3 = stream.readByte();
        byte b4 = stream.readByte();
        return ((b4 & 0xff) << 24) | ((b3 & 0xff) << 16)
                | ((b2 & 0xff) << 8) | (b1 & 0xff);
    }

    public final void close() throws IOException {
        stream.close();
    }

    public final char readChar() throws IOException {
        return stream.readChar();
    }
    
    public final long skipBytes(long skip) throws IOException {
        return stream.skip(skip);
    }

    private DataInputStream stream;
}
