/*
 * Interleaves signed ints as 0, -1, 1, -2 becoming 0, 1, 2, 3 using shift and XOR, and decoding
 * inverts this; main prints 16, then 8.
 */
package com.gartalix.tool;

/**
 * ZigZag编码，用在varint编码前。
 * 可以使负数编码后所用字节数少。主要用到异或^和移位运算。
 */
public class ZigZagUtil {
    // 32位做示例  0,-1,1,-2,2
    public static int encoding(int num) {
        return (num >> 31) ^ (num << 1);
    }

    // 0,-1,1,-2,2
    public static int decoding(int num) {
        return (num >>> 1) ^ (-(num & 1));
    }

    public static void main(String[] args) {
        int t = encoding(8);
        System.out.println(t);
        System.out.println(decoding(t));
    }
}
