/*
 * Holds shared one-byte command payloads as public constants, each a single-element byte array.
 * Values above 0x7f need a (byte) cast because Java bytes are signed, so such a value is stored as
 * a negative number, and the NEG in the names reflects that sign. Arrays are mutable, so a write
 * into one of these shared arrays is seen by every user of that constant.
 */
package com.ixmeria.temppal.event;

public class CommandCodes {
    /**
     * Values up to 0x7f fit a signed byte and need no cast.
     */
    public static final byte[] CODE_7 = new byte[]{0x07};
    public static final byte[] CODE_1 = new byte[]{0x01};
    public static final byte[] CODE_2 = new byte[]{0x02};
    public static final byte[] CODE_3 = new byte[]{0x03};
    public static final byte[] CODE_NEG63 = new byte[]{(byte) 0xc1};
    public static final byte[] CODE_NEG62 = new byte[]{(byte) 0xc2};
    public static final byte[] CODE_NEG61 = new byte[]{(byte) 0xc3};
    /**
     * The array-initializer shorthand gives the same one-element array as the new byte[]{...}
     * form.
     */
    public static final byte[] CODE_NEG60 = {(byte) 0xc4};
    public static final byte[] CODE_NEG59 = new byte[]{(byte) 0xc5};
    public static final byte[] CODE_NEG58 = new byte[]{(byte) 0xc6};
    public static final byte[] CODE_NEG57 = new byte[]{(byte) 0xc7};
    public static final byte[] CODE_NEG56 = new byte[]{(byte) 0xc8};
    public static final byte[] CODE_NEG55 = new byte[]{(byte) 0xc9};
    public static final byte[] CODE_NEG54 = new byte[]{(byte) 0xca};
    public static final byte[] CODE_NEG53 = new byte[]{(byte) 0xcb};
    public static final byte[] CODE_NEG52 = new byte[]{(byte) 0xcc};
    public static final byte[] CODE_NEG51 = new byte[]{(byte) 0xcd};
    public static final byte[] CODE_NEG50 = new byte[]{(byte) 0xce};
    public static final byte[] CODE_NEG49 = new byte[]{(byte) 0xcf};
    public static final byte[] CODE_NEG48 = new byte[]{(byte) 0xd0};
    public static final byte[] CODE_NEG47 = new byte[]{(byte) 0xd1};
    public static final byte[] CODE_NEG46 = new byte[]{(byte) 0xd2};
    public static final byte[] CODE_NEG45 = new byte[]{(byte) 0xd3};
    public static final byte[] CODE_NEG44 = new byte[]{(byte) 0xd4};
    public static final byte[] CODE_NEG43 = new byte[]{(byte) 0xd5};
    public static final byte[] CODE_NEG42 = new byte[]{(byte) 0xd6};
    public static final byte[] CODE_NEG41 = new byte[]{(byte) 0xd7};
    public static final byte[] CODE_NEG40 = {(byte) 0xd8};
    public static final byte[] CODE_0 = new byte[]{(byte) 0x00};
    public static final byte[] CODE_NEG80 = new byte[]{(byte) 0xb0};
    public static final byte[] CODE_NEG17 = new byte[]{(byte) 0xef};
}
