/*
 * Holds a byte array by reference and returns it unchanged.
 */
package io.valbenia.mochimo.jmochimo.algo.v24;

public class Sector
{
    private final byte[] data;

    public Sector(byte[] data) {
        this.data = data;
    }


    public byte[] getData() {
        return data;
    }
}
