/*
 * Carries the result of a feature query on one layer: the layer's still-compressed property bytes,
 * the selected features' attribute rows, and each selected feature's raw varint coordinate bytes.
 * Entry i of both lists belongs to the same feature, in the order the indexes were asked for.
 */
package com.gartalix.model;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 按条件查出的要素：层属性、要素属性及其坐标
 */
public class LayerContentModel {

    //层属性——压缩的
    private ByteBuffer layerHeaderProBuffer;
    //要素属性数组
    private List<String[]> featureArray;
    //要素坐标varint
    private List<byte[]> coordinateBufferArray;

    public ByteBuffer getLayerHeaderProBuffer() {
        return layerHeaderProBuffer;
    }

    public void setLayerHeaderProBuffer(ByteBuffer layerHeaderProBuffer) {
        this.layerHeaderProBuffer = layerHeaderProBuffer;
    }

    public List<String[]> getFeatureArray() {
        return featureArray;
    }

    public void setFeatureArray(List<String[]> featureArray) {
        this.featureArray = featureArray;
    }

    /**
     * Each entry holds one feature's undecoded bytes; DecodingVarint.Varint2IntArray can split
     * them into values.
     */
    public List<byte[]> getCoordinateBufferArray() {
        return coordinateBufferArray;
    }

    public void setCoordinateBufferArray(List<byte[]> coordinateBufferArray) {
        this.coordinateBufferArray = coordinateBufferArray;
    }
}
