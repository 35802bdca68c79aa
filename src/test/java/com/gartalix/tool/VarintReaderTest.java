/*
 * Builds a tile in memory with TileWriter, holding a three-feature "roads" layer and an empty
 * "pois" layer. It then checks what VarintReader reads back: tile and layer properties, attribute
 * rows split by the per-layer counts, coordinates scaled by precision across path separators,
 * filtered features with their raw bytes, and the offset index and raw buffers. It also covers a
 * few error cases.
 */
package com.gartalix.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gartalix.model.LayerContentModel;
import com.gartalix.model.LayerInfoModel;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class VarintReaderTest {

    /**
     * The same header length is used for writing and reading so the padding bytes line up.
     */
    private static final int HEADER = 3;
    /**
     * Seven fields in rows of two make three full rows; the tests expect the lone trailing field
     * to form no row.
     */
    private static final String ROADS = "1#@北京路#@2#@上海路#@3#@南京路#@4";
    private static final byte[] F0 = TileWriter.paths(new int[]{1000, -2500, 50, 30}, new int[]{100, 200});
    private static final byte[] F1 = TileWriter.paths(new int[]{-25, 7});
    private static final byte[] F2 = TileWriter.paths(new int[]{300, 400});

    private byte[] roadsBody;
    private byte[] tile;
    private VarintReader reader;

    @Before
    public void setUp() throws Exception {
        TileWriter writer = new TileWriter(HEADER);
        roadsBody = writer.layer("roads", "gType:line:name:主干道", ROADS, F0, F1, F2);
        writer.layer("pois", "gType:point:name:", "");
        // Tile type "vector"; the "raster" tile in errorPaths is expected to list no layers.
        tile = writer.tile("vector", "version:2:zoom:12");
        reader = open(tile);
    }

    private static VarintReader open(byte[] bytes) throws Exception {
        Map<String, Integer> proSizeMap = new HashMap<>();
        proSizeMap.put("roads", 2);
        proSizeMap.put("pois", 1);
        return new VarintReader(ByteBuffer.wrap(bytes), HEADER, proSizeMap);
    }

    /**
     * Copies through a duplicate so the buffer's own position is left unchanged for later position
     * checks.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void opensTileWithPropertiesAndLayers() {
        Map<String, String> tilePro = new HashMap<>();
        tilePro.put("version", "2");
        tilePro.put("zoom", "12");
        assertEquals(tilePro, reader.getVectorHeaderProMap());

        String[] names = reader.getAllLayerNames();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"pois", "roads"}, names);

        assertEquals("主干道", reader.getLayerHeaderProMap().get("roads").get("name"));
        assertEquals("line", reader.getGeometryType("roads"));
        assertEquals("point", reader.getGeometryType("pois"));
        // A key ending the property string with nothing after its colon reads as an empty value.
        assertEquals("", reader.getLayerHeaderProMap().get("pois").get("name"));

        ByteBuffer layer = reader.getLayerBuffer("roads");
        assertEquals(0, layer.position());
        // The layer buffer holds exactly the body written, header padding included.
        assertArrayEquals(roadsBody, bytes(layer));
    }

    @Test
    public void readsFeatureAttributesInRowsOfProSize() throws Exception {
        List<String[]> rows = reader.getLayerPro("roads");
        assertEquals(3, rows.size());
        assertArrayEquals(new String[]{"1", "北京路"}, rows.get(0));
        assertArrayEquals(new String[]{"3", "南京路"}, rows.get(2));
        assertArrayEquals(new String[]{"2", "上海路"}, reader.getLayerProByIndex("roads", 1));

        // An empty last field still makes a row
        TileWriter writer = new TileWriter(HEADER);
        writer.layer("roads", "gType:line", "1#@北京路#@2#@", F0, F1);
        assertArrayEquals(new String[]{"2", ""}, open(writer.tile("vector", "")).getLayerProByIndex("roads", 1));
    }

    @Test
    public void decodesCoordinatesWithPrecisionAndPathSeparator() {
        List<double[]> all = reader.getAllCoordinates("roads", 100);
        assertEquals(3, all.size());
        // At precision 100: 1000 and -2500 give 10.0 and -25.0, and the deltas 50 and 30 add to
        // give 10.5 and -24.7. After the separator the sums restart, so 100 and 200 give 1.0 and
        // 2.0.
        assertArrayEquals(new double[]{10.0, -25.0, 10.5, -24.7, 1.0, 2.0}, all.get(0), 1e-9);
        assertArrayEquals(new double[]{3.0, 4.0}, all.get(2), 1e-9);
        // -25/100 = -0.25 and 7/100 = 0.07.
        assertArrayEquals(new double[]{-0.25, 0.07}, reader.getCoordinatesByIndex("roads", 1, 100), 1e-9);
    }

    @Test
    public void filtersFeaturesWithTheirCoordinateBytes() throws Exception {
        // Results follow the requested order {2, 0}, not index order.
        LayerContentModel model = reader.getLayerProByFilter("roads", new int[]{2, 0});
        assertArrayEquals(new String[]{"3", "南京路"}, model.getFeatureArray().get(0));
        assertArrayEquals(new String[]{"1", "北京路"}, model.getFeatureArray().get(1));
        assertArrayEquals(F2, model.getCoordinateBufferArray().get(0));
        assertArrayEquals(F0, model.getCoordinateBufferArray().get(1));
        // Filtering must not move the shared coordinate buffer's position.
        assertEquals(0, reader.getLayerCoordinate("roads").position());
    }

    @Test
    public void handsOutOffsetIndexAndRawBuffers() {
        // Start and length pairs: feature 1 starts where F0 ends, and feature 2 after F0 and F1.
        int[] offsets = {0, F0.length, F0.length, F1.length, F0.length + F1.length, F2.length};
        assertArrayEquals(offsets, reader.getOffsetArray("roads"));
        assertArrayEquals(new int[]{F0.length + F1.length, F2.length}, reader.getOffsetByIndex("roads", 2));

        int coordinateLength = F0.length + F1.length + F2.length;
        // The coordinate bytes are the tail of the layer body.
        byte[] coordinates = Arrays.copyOfRange(roadsBody, roadsBody.length - coordinateLength, roadsBody.length);
        assertArrayEquals(coordinates, bytes(reader.getLayerCoordinate("roads")));

        LayerInfoModel info = reader.getLayerFeature("roads");
        assertEquals(ROADS, new String(bytes(info.getFeatureBuffer()), StandardCharsets.UTF_8));
        assertArrayEquals(offsets, info.getOffsetArray());
        assertArrayEquals(coordinates, bytes(info.getVarintBuffer()));
    }

    @Test
    public void errorPaths() throws Exception {
        TileWriter writer = new TileWriter(HEADER);
        writer.layer("roads", "gType:line", ROADS, F0);
        VarintReader other = open(writer.tile("raster", "version:2"));
        assertEquals(0, other.getAllLayerNames().length);

        // The constructor itself is expected to throw on a tile one byte short.
        assertThrows(BufferUnderflowException.class, () -> open(Arrays.copyOf(tile, tile.length - 1)));

        // A layer with empty feature text gives no rows.
        assertTrue(reader.getLayerPro("pois").isEmpty());
    }
}
