/*
 * Decodes a binary vector tile held in a ByteBuffer. The constructor reads a type tag, compressed
 * tile properties and a layer index, then splits each layer's block into Snappy-compressed
 * properties, a Snappy-compressed attribute table, a varint offset index and a coordinate region,
 * all kept in maps keyed by layer name. Attribute rows are split only on first request and cached.
 * Coordinate lookups treat the offset index as offset/length pairs into the coordinate region,
 * move that region's shared buffer position, rewind it afterwards, and decode delta codes into x,y
 * values divided by precision.
 */
package com.gartalix.tool;

import com.gartalix.model.LayerContentModel;
import com.gartalix.model.LayerInfoModel;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

/**
 * 瓦片解析类
 */
public class VarintReader {

    private static Logger log = LoggerFactory.getLogger(VarintReader.class);

    //文件头长度
    private int headerLength;
    //属性长度表
    private Map<String, Integer> proSizeMap;

    //瓦片类型
    private static String vectorName = "vector";
    //几何对象类型
    private static String gTypeKey = "gType";
    //编码方式
    private static String encoding = "utf8";
    //属性分隔符
    private static String featureSpace = "#@";

    //层名层数据表 ——外存
    private Map<String, ByteBuffer> layerMap;
    //瓦片属性表
    private Map<String, String> vectorHeaderProMap;
    //层属性表
    private Map<String, Map<String, String>> layerHeaderProMap;
    //层属性表  ——外存
    private Map<String, ByteBuffer> layerHeaderProBufferMap;
    //feature 数据表——外存
    private Map<String, ByteBuffer> featureMap;
    //要素属性数组
    private Map<String, List<String[]>> featureArrayMap;
    //索引表 ——外存
    private Map<String, ByteBuffer> offsetBufferMap;
    //索引数组
    private Map<String, int[]> offsetArrayMap;
    //varint数据表——外存
    private Map<String, ByteBuffer> varintMap;

    /**
     * All parsing happens here, and the caller's buffer is left positioned after the data it read.
     * headerLength bytes are skipped both at the tile start and at the start of every non-empty
     * layer block. proSizeMap must give the attribute count per feature for every layer whose
     * attributes are read later. A truncated buffer makes the constructor throw
     * BufferUnderflowException.
     */
    public VarintReader(ByteBuffer buffer, int headerLength, Map<String, Integer> proSizeMap) throws Exception {
        this.headerLength = headerLength;
        this.proSizeMap = proSizeMap;

        layerMap = new HashMap<>();
        vectorHeaderProMap = new HashMap<>();
        layerHeaderProMap = new HashMap<>();
        layerHeaderProBufferMap = new HashMap<>();
        featureMap = new HashMap<>();
        featureArrayMap = new HashMap<>();
        offsetBufferMap = new HashMap<>();
        offsetArrayMap = new HashMap<>();
        varintMap = new HashMap<>();

        // 解析矢量
        _parseVector(buffer);
    }

    /**
     * 获取瓦片文件头属性表
     *
     * @return
     */
    public Map<String, String> getVectorHeaderProMap() {
        // The internal map itself is returned, so changes made through it show up in this reader.
        return vectorHeaderProMap;
    }

    public Map<String, Map<String, String>> getLayerHeaderProMap() {
        return layerHeaderProMap;
    }

    /**
     * 获取层数据
     *
     * @param layerName
     * @return
     */
    public ByteBuffer getLayerBuffer(String layerName) {
        // The block is the whole layer, including its own header, and it is rewound after parsing
        // so it starts at position 0.
        return layerMap.get(layerName);
    }

    /**
     * 按条件属性查要素，并获取其坐标
     *
     * @param layerName
     * @param featureIndexArray
     * @return
     * @throws Exception
     */
    public LayerContentModel getLayerProByFilter(String layerName, int[] featureIndexArray) throws Exception {

        List<byte[]> coordinateBufferArray = new ArrayList<>();

        ByteBuffer varintBuffer = varintMap.get(layerName);
        int[] offsetArray = offsetArrayMap.get(layerName);
        List<String[]> featureArray = _lazyParseFeature(layerName);

        List<String[]> filterArray = new ArrayList<>();

        // Each chosen index adds one attribute row and a copy of the undecoded coordinate bytes at
        // offsetArray[2*idx] with length offsetArray[2*idx+1]; for example idx 3 uses entries 6
        // and 7.
        for (int i = 0; i < featureIndexArray.length; i++) {
            int idx = featureIndexArray[i];
            filterArray.add(featureArray.get(idx));

            int offset = offsetArray[2 * idx];
            int length = offsetArray[2 * idx + 1];

            varintBuffer.position(offset);
            coordinateBufferArray.add(_readBytes(varintBuffer, length));
        }
        // Puts the shared coordinate buffer back at position 0 for the other coordinate methods.
        varintBuffer.rewind();

        LayerContentModel model = new LayerContentModel();
        // The layer properties are handed over still Snappy-compressed.
        model.setLayerHeaderProBuffer(layerHeaderProBufferMap.get(layerName));
        model.setFeatureArray(filterArray);
        model.setCoordinateBufferArray(coordinateBufferArray);
        return model;
    }

    /**
     * 获取层名
     *
     * @return
     */
    public String[] getAllLayerNames() {
        // Layers whose data block was empty are listed too, but they have no entries in the other
        // maps, so lookups on them give null.
        return layerMap.keySet().toArray(new String[layerMap.size()]);
    }

    /**
     * 获取层对象的几何类型
     *
     * @param layerName
     * @return
     */
    public String getGeometryType(String layerName) {
        // For a layer with an empty data block, no property map was stored, so this throws
        // NullPointerException.
        return layerHeaderProMap.get(layerName).get(gTypeKey);
    }

    /**
     * 通过索引获取要素属性
     *
     * @param layerName
     * @param featureIndex
     * @return
     */
    public String[] getLayerProByIndex(String layerName, int featureIndex) throws Exception {
        return _lazyParseFeature(layerName).get(featureIndex);
    }

    /**
     * 获取某图层属性表
     *
     * @param layerName
     * @return
     * @throws Exception
     */
    public List<String[]> getLayerPro(String layerName) throws Exception {
        return _lazyParseFeature(layerName);
    }

    /**
     * 获取数据索引表
     *
     * @param layerName
     * @return
     */
    public int[] getOffsetArray(String layerName) {
        return offsetArrayMap.get(layerName);
    }

    /**
     * 通过索引，获取要素坐标偏移值，varint读取长度
     *
     * @param layerName
     * @param featureIndex
     * @return
     */
    public int[] getOffsetByIndex(String layerName, int featureIndex) {
        int[] all = offsetArrayMap.get(layerName);
        int[] arr = new int[2];
        // Copies one feature's offset/length pair; featureIndex 2 returns entries 4 and 5.
        arr[0] = all[2 * featureIndex];
        arr[1] = all[2 * featureIndex + 1];
        return arr;
    }

    /**
     * 获取层要素坐标表
     *
     * @param layerName
     * @return
     */
    public ByteBuffer getLayerCoordinate(String layerName) {
        // The buffer is shared with the coordinate methods, which move its position and then
        // rewind it.
        return varintMap.get(layerName);
    }

    /**
     * 获取某个层的要素和坐标索引表
     *
     * @param layerName
     * @return
     */
    public LayerInfoModel getLayerFeature(String layerName) {
        LayerInfoModel model = new LayerInfoModel();
        // The feature buffer here holds the decompressed attribute bytes, not yet split into rows.
        model.setFeatureBuffer(featureMap.get(layerName));
        model.setOffsetArray(offsetArrayMap.get(layerName));
        model.setVarintBuffer(varintMap.get(layerName));
        return model;
    }

    /**
     * 获取图层所有坐标
     *
     * @param layerName
     * @return
     */
    public List<double[]> getAllCoordinates(String layerName, int precision) {

        int[] ofs = offsetArrayMap.get(layerName);

        ByteBuffer buffer = varintMap.get(layerName);

        List<double[]> coorArray = new ArrayList<>();

        // There is one feature per pair of entries; an odd trailing entry would be ignored.
        for (int i = 0; i < ofs.length / 2; i++) {
            int offset = ofs[i * 2];
            int length = ofs[i * 2 + 1];
            buffer.position(offset);
            byte[] bf = _readBytes(buffer, length);

            coorArray.add(_bufferToDoubleArray(bf, precision));
        }
        buffer.rewind();
        return coorArray;
    }

    /**
     * 获取某个坐标
     *
     * @param layerName
     * @param featureIndex
     * @return
     */
    public double[] getCoordinatesByIndex(String layerName, int featureIndex, int precision) {

        int[] ofs = getOffsetByIndex(layerName, featureIndex);
        ByteBuffer buffer = varintMap.get(layerName);
        int offset = ofs[0];
        int length = ofs[1];
        buffer.position(offset);
        byte[] bf = _readBytes(buffer, length);

        // Rewinding happens before decoding, because the bytes have already been copied out.
        buffer.rewind();
        return _bufferToDoubleArray(bf, precision);
    }


    /**
     * 解析瓦片的varint文件——要素属性在lazyParse中按图层再解析
     *
     * @param vectorVarintBuffer
     * @throws Exception
     */
    private void _parseVector(ByteBuffer vectorVarintBuffer) throws Exception {

        // Layout after the header: type string, compressed tile properties, layer index, then the
        // layer blocks in index order; each length is a 4-byte int read with getInt in the
        // buffer's byte order.
        vectorVarintBuffer.position(headerLength);

        //类型——不存
        int typeLength = vectorVarintBuffer.getInt();
        byte[] typeBytes = _readBytes(vectorVarintBuffer, typeLength);
        String type = new String(typeBytes, encoding);
        // On a wrong type, the error is logged and parsing stops without an exception, so every
        // map stays empty.
        if (!vectorName.equals(type)) {
            log.error("不是瓦片数据！");
            return;
        }
        _parseHeaderPro(vectorVarintBuffer, vectorHeaderProMap);

        //图层名表——不存
        int indexLength = vectorVarintBuffer.getInt();
        byte[] indexBytes = _readBytes(vectorVarintBuffer, indexLength);
        ByteBuffer indexBuffer = ByteBuffer.wrap(indexBytes);

        //图层数据表——存
        int layerNameLength = 0;
        while (true) {
            // The index holds only names and lengths, and the loop ends once every index entry has
            // been consumed.
            if (indexBuffer.limit() <= indexBuffer.position())
                break;
            //层名
            layerNameLength = indexBuffer.getInt();
            byte[] layerNameBytes = _readBytes(indexBuffer, layerNameLength);
            String layerName = new String(layerNameBytes, encoding);
            // 获取层数据长度
            int dataLength = indexBuffer.getInt();
            // Block bytes come from the main buffer, not from the index, so blocks must follow one
            // another in the same order as their index entries. A repeated layer name overwrites
            // the earlier entries.
            byte[] layerDataBytes = _readBytes(vectorVarintBuffer, dataLength);

            ByteBuffer layerBuffer = ByteBuffer.wrap(layerDataBytes);
            layerMap.put(layerName, layerBuffer);
            _parseLayer(layerName, layerBuffer);
            layerBuffer.rewind();
        }

    }

    /**
     * 解析层属性表、要素表、varint——只解析要素表的偏移值索引表
     *
     * @param layerName
     * @param layerBuffer
     * @throws IOException
     */
    private void _parseLayer(String layerName, ByteBuffer layerBuffer) throws IOException {

        // An empty block is kept only in layerMap; the property, feature, offset and coordinate
        // maps get nothing for it.
        if (layerBuffer.limit() == 0)
            return;

        layerBuffer.position(headerLength);

        //层属性，压缩的
        Map<String, String> map = new HashMap<>();
        ByteBuffer headerProBuffer = _parseHeaderPro(layerBuffer, map);
        layerHeaderProMap.put(layerName, map);
        layerHeaderProBufferMap.put(layerName, headerProBuffer);

        //属性表——压缩
        // The reads must stay in this order: layer properties, feature table, offset index, then
        // coordinates.
        int featureLength = layerBuffer.getInt();
        // A zero or negative length stores an empty buffer, which _lazyParseFeature turns into an
        // empty list.
        if (featureLength > 0) {
            byte[] featureBytes = _readBytes(layerBuffer, featureLength);

            //解压
            featureBytes = Snappy.uncompress(featureBytes);

            featureMap.put(layerName, ByteBuffer.wrap(featureBytes));
        } else
            featureMap.put(layerName, ByteBuffer.allocate(0));

        //偏移量索引表
        _parseIndex(layerName, layerBuffer);

        //varint
        // The slice starts at the first coordinate byte, so the offsets in the index count from
        // it.
        varintMap.put(layerName, layerBuffer.slice());

    }

    /**
     * 解析属性表
     *
     * @param varintBuffer
     * @return
     * @throws IOException
     */
    private ByteBuffer _parseHeaderPro(ByteBuffer varintBuffer, Map<String, String> headerProMap) throws IOException {
        // A zero length leaves the map untouched and returns an empty buffer; a negative length
        // makes _readBytes throw.
        int headerProLength = varintBuffer.getInt();
        if (headerProLength == 0)
            return ByteBuffer.allocate(0);

        //解压
        byte[] headerProBytes = _readBytes(varintBuffer, headerProLength);
        // The text is key:value:key:value. A last key with no ':' after it is dropped, and a ':'
        // inside a value would shift the pairs.
        byte[] proBytes = Snappy.uncompress(headerProBytes);

        //属性对
        String[] headerProArray = new String(proBytes, encoding).split(":", -1);

        //转属性Map
        for (int i = 0; i < headerProArray.length / 2; i++)
            headerProMap.put(headerProArray[i * 2], headerProArray[i * 2 + 1]);

        //返回的是压缩流
        return ByteBuffer.wrap(headerProBytes);
    }

    /**
     * 解析索引文件表
     *
     * @param layerName
     * @param layerBuffer
     */
    private void _parseIndex(String layerName, ByteBuffer layerBuffer) {
        //偏移量索引表
        int length = layerBuffer.getInt();
        // These bytes decode to a flat int array that the other methods read as one offset/length
        // pair per feature.
        byte[] offsetBytes = _readBytes(layerBuffer, length);
        //转数组
        int[] array = DecodingVarint.Varint2IntArray(offsetBytes);

        offsetBufferMap.put(layerName, ByteBuffer.wrap(offsetBytes));
        offsetArrayMap.put(layerName, array);
    }


    /**
     * 解析属性表
     *
     * @param layerName
     * @return 返回List<String[]>属性
     * @throws Exception
     */
    private List<String[]> _lazyParseFeature(String layerName) throws Exception {

        List<String[]> featureArray = featureArrayMap.get(layerName);
        // Unboxing means a layer missing from proSizeMap throws NullPointerException, even when a
        // cached result exists.
        int proSize = proSizeMap.get(layerName);

        // Only a non-empty cached list is returned, so a layer with no rows is parsed again on
        // every call.
        if (featureArray != null && !featureArray.isEmpty())
            return featureArray;

        featureArray = new ArrayList<>();

        //属性表
        ByteBuffer buffer = this.featureMap.get(layerName);
        if (buffer.limit() <= 0) {
            featureArrayMap.put(layerName, new ArrayList<>());
            return featureArray;
        }

        //分隔
        String[] props = new String(buffer.array(), VarintReader.encoding)
                .split(VarintReader.featureSpace, -1);
        // Tokens are grouped proSize at a time and leftovers are dropped: 7 tokens with proSize 3
        // give 2 rows, and the 7th token is discarded. A proSize of 0 throws ArithmeticException.
        int length = props.length / proSize;

        int current = 0;
        int next;
        // Each row is copied into its own array, so rows do not share storage with props.
        List<String> propsList = Arrays.asList(props);
        for (int i = 0; i < length; i++) {
            next = current + proSize;
            featureArray.add(propsList.subList(current, next).toArray(new String[proSize]));
            current = next;
        }
        featureArrayMap.put(layerName, featureArray);
        return featureArray;
    }


    /**
     * A byte with its top bit clear starts a new code, and the following bytes with the top bit
     * set belong to that code. Codes of 1 to 5 bytes alternate between x and y deltas added to the
     * running x or y, then divided by precision. If the codes decode to 100, 200, 5 and -3 with
     * precision 100, the output is 1.0, 2.0, 1.05, 1.97. A longer code marks a part break: it
     * resets both running values and adds no value. All parts are joined into one flat array.
     */
    private double[] _bufferToDoubleArray(byte[] buffer, int precision) {
        List<Byte> varintCode = new ArrayList<>();
        List<Double> path = new ArrayList<>();
        List<Double> nums = new ArrayList<>();
        int codeLength = 0;
        int oldX = 0;
        int oldY = 0;
        boolean isX = true;
        for (int i = 0; i <= buffer.length; i++) {
            int high = 0;

            // The extra pass at i == buffer.length keeps high at 0, so the last gathered code is
            // decoded.
            if (i != buffer.length)
                high |= (buffer[i] >> 7) & 0x01;

            if (high == 0 && codeLength > 0) {
                if (codeLength <= 5) {
                    byte[] code = listToBytes(varintCode);
                    if (isX) {
                        int x = DecodingVarint.varintToInt(code) + oldX;
                        path.add((double) x / precision);
                        isX = false;
                        oldX = x;
                    } else {
                        int y = DecodingVarint.varintToInt(code) + oldY;
                        path.add((double) y / precision);
                        isX = true;
                        oldY = y;
                    }
                    codeLength = 0;
                    varintCode.clear();
                } else if (codeLength > 5) {
                    // The separator code is discarded, and the values decoded so far are moved
                    // into nums.
                    oldX = 0;
                    oldY = 0;
                    codeLength = 0;
                    varintCode.clear();

                    nums.addAll(path);
                    path.clear();
                }
            }

            if (i != buffer.length) {
                varintCode.add(buffer[i]);
                codeLength++;
            } else {
                // Values after the last separator are only added here, at the end of the loop.
                if (path.size() > 0)
                    nums.addAll(path);
            }
        }

        return listToDoubleArray(nums);
    }

    private static byte[] _readBytes(ByteBuffer buffer, int length) {
        // Checking first means a bad length throws before any array is allocated or the position
        // moves; on success the position advances by length.
        if (length < 0 || length > buffer.remaining())
            throw new BufferUnderflowException();
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private byte[] listToBytes(List<Byte> varintCode) {
        byte[] bytes = new byte[varintCode.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = varintCode.get(i);
        }
        return bytes;
    }

    private double[] listToDoubleArray(List<Double> doubleList) {
        double[] ds = new double[doubleList.size()];
        for (int i = 0; i < ds.length; i++) {
            ds[i] = doubleList.get(i);
        }
        return ds;
    }
}
