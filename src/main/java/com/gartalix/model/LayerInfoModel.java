/*
 * Carries one layer's parts: the decompressed feature attribute text, an offset index into the
 * coordinate data, and the varint coordinate bytes themselves.
 */
package com.gartalix.model;

import java.nio.ByteBuffer;

/**
 * 层的要素表、坐标索引表及varint坐标
 */
public class LayerInfoModel {

    //要素属性表——解压后的
    private ByteBuffer featureBuffer;
    //索引数组
    private int[] offsetArray;
    //varint坐标数据
    private ByteBuffer varintBuffer;

    public ByteBuffer getFeatureBuffer() {
        return featureBuffer;
    }

    public void setFeatureBuffer(ByteBuffer featureBuffer) {
        this.featureBuffer = featureBuffer;
    }

    /**
     * Flat pairs: feature i's start is at 2i and its byte length at 2i+1.
     */
    public int[] getOffsetArray() {
        return offsetArray;
    }

    public void setOffsetArray(int[] offsetArray) {
        this.offsetArray = offsetArray;
    }

    public ByteBuffer getVarintBuffer() {
        return varintBuffer;
    }

    public void setVarintBuffer(ByteBuffer varintBuffer) {
        this.varintBuffer = varintBuffer;
    }
}
