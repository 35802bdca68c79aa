/*
 * Reads a whole tile file into memory and opens it with VarintReader, using the header length and
 * the per-layer attribute counts given as arguments. It prints the tile properties first. Then,
 * for each requested layer, it prints the geometry type and one line per feature: its attribute
 * row beside its decoded coordinates. Layers print in command-line order, and those not in the
 * tile are skipped.
 */
import com.gartalix.tool.VarintReader;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取瓦片文件，打印瓦片属性及所给各层的要素属性和坐标
 */
public class ReadTile {

    public static void main(String[] args) throws Exception {
        // Only the file, header length and precision are required; with no layer pairs, just the
        // tile properties print.
        if (args.length < 3) {
            System.err.println("usage: ReadTile <tile file> <headerLength> <precision> <layer>=<proSize>...");
            System.exit(2);
        }
        // Autoflushing UTF-8 output, so Chinese attribute text prints the same whatever the
        // platform charset is.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        int headerLength = Integer.parseInt(args[1]);
        int precision = Integer.parseInt(args[2]);
        // Insertion order is kept so layers print in the order given.
        Map<String, Integer> proSizeMap = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            // "roads=2" maps layer roads to two attributes per feature row; a pair without '='
            // fails on pair[1].
            String[] pair = args[i].split("=");
            proSizeMap.put(pair[0], Integer.parseInt(pair[1]));
        }

        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(Paths.get(args[0])));
        VarintReader reader = new VarintReader(buffer, headerLength, proSizeMap);
        out.println("tile " + reader.getVectorHeaderProMap());

        List<String> names = Arrays.asList(reader.getAllLayerNames());
        for (String layer : proSizeMap.keySet()) {
            if (!names.contains(layer))
                continue;
            out.println("layer " + layer + " " + reader.getGeometryType(layer));
            List<String[]> features = reader.getLayerPro(layer);
            List<double[]> coordinates = reader.getAllCoordinates(layer, precision);
            // Row i of attributes is printed beside coordinate array i of the same layer.
            for (int i = 0; i < features.size(); i++)
                out.println("  " + Arrays.toString(features.get(i)) + " " + Arrays.toString(coordinates.get(i)));
        }
    }
}
