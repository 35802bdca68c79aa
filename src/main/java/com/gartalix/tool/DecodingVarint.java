package com.gartalix.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * varint解码。一个编码从最高位为0的字节开始，接上其后最高位为1的字节；
 * 第一个字节存最低7位，其后每个字节依次存高7位。读出的值再做ZigZag解码。
 */
public class DecodingVarint {

    /**
     * 解码一个varint编码
     *
     * @param bytes 一个编码的字节
     * @return 解码后的值
     */
    public static int varintToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++)
            value |= (bytes[i] & 0x7F) << (7 * i);
        return ZigZagUtil.decoding(value);
    }

    /**
     * 把一串varint编码拆开并逐个解码
     *
     * @param bytes 若干编码的字节
     * @return 按顺序解码后的值
     */
    public static int[] Varint2IntArray(byte[] bytes) {
        List<Integer> values = new ArrayList<>();
        int value = 0;
        int shift = 0;
        for (int i = 0; i < bytes.length; i++) {
            // A byte with its top bit clear starts a new code and closes the one before it.
            if ((bytes[i] & 0x80) == 0 && i > 0) {
                values.add(ZigZagUtil.decoding(value));
                value = 0;
                shift = 0;
            }
            value |= (bytes[i] & 0x7F) << shift;
            shift += 7;
        }
        if (bytes.length > 0)
            values.add(ZigZagUtil.decoding(value));

        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = values.get(i);
        return array;
    }
}
