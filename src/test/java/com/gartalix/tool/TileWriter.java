package com.gartalix.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.xerial.snappy.Snappy;

/**
 * Writes tile bytes in the layout that VarintReader reads.
 */
class TileWriter {

    // A coordinate code of 6 bytes, which ends a path and restarts the deltas
    static final byte[] SEPARATOR = {0x00, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};

    // Header bytes before the tile and before each layer
    private final int headerLength;
    // Layer names with their body lengths
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    // Layer bodies in index order
    private final ByteArrayOutputStream bodies = new ByteArrayOutputStream();

    TileWriter(int headerLength) {
        this.headerLength = headerLength;
    }

    /**
     * ZigZag and varint codes: the first byte holds the low 7 bits, each later byte has its top bit set.
     */
    static byte[] varints(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            int code = ZigZagUtil.encoding(value);
            out.write(code & 0x7F);
            while ((code >>>= 7) != 0)
                out.write(code & 0x7F | 0x80);
        }
        return out.toByteArray();
    }

    /**
     * A feature's coordinate bytes: the deltas of each path, with a separator between paths.
     */
    static byte[] paths(int[]... paths) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < paths.length; i++) {
            if (i > 0)
                out.write(SEPARATOR, 0, SEPARATOR.length);
            byte[] codes = varints(paths[i]);
            out.write(codes, 0, codes.length);
        }
        return out.toByteArray();
    }

    /**
     * Adds a layer and returns its body: properties, feature fields joined by #@, and each feature's coordinate bytes.
     */
    byte[] layer(String name, String pro, String features, byte[]... coordinates) throws IOException {
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream coords = new ByteArrayOutputStream();
        for (byte[] coordinate : coordinates) {
            offsets.write(varints(coords.size(), coordinate.length));
            coords.write(coordinate);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[headerLength]);
        body.write(compressed(pro));
        body.write(compressed(features));
        body.write(sized(offsets.toByteArray()));
        body.write(coords.toByteArray());

        index.write(sized(name.getBytes(StandardCharsets.UTF_8)));
        index.write(ByteBuffer.allocate(4).putInt(body.size()).array());
        bodies.write(body.toByteArray());
        return body.toByteArray();
    }

    /**
     * The whole tile with the layers added so far.
     */
    byte[] tile(String type, String pro) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[headerLength]);
        out.write(sized(type.getBytes(StandardCharsets.UTF_8)));
        out.write(compressed(pro));
        out.write(sized(index.toByteArray()));
        out.write(bodies.toByteArray());
        return out.toByteArray();
    }

    private static byte[] compressed(String text) throws IOException {
        return sized(text.isEmpty() ? new byte[0] : Snappy.compress(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sized(byte[] bytes) {
        return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }
}
