/*
 * Decompresses a gzip member held entirely in memory: inflate checks the header, reads the
 * uncompressed size from the last four bytes, allocates exactly that much output and decodes
 * deflate blocks into it. Bits are taken least-significant first by readBits and decodeSymbol.
 * Both share the static data, position, bitBuffer and bitCount cursor, so inflate must set data
 * before any read and calls must not overlap. buildHuffmanTable turns code lengths into a flat int
 * tree that decodeSymbol walks one bit at a time, and readCodeLengths expands the run-length coded
 * lengths of dynamic blocks. Malformed input ends in IOException, and the cursor is cleared on
 * every exit.
 */
package unnamed;

import java.io.IOException;

public final class DeflateDecoder
{

    private static byte[] data;
    private static int position;
    /**
     * Byte currently being split into bits; bitCount is how many of its low bits are already used,
     * and 0 means the next read loads a fresh byte from position.
     */
    private static int bitBuffer;
    private static int bitCount;

    public static byte[] inflate(byte input[])
        throws IOException
    {
        try
        {
            int out = 0;
            data = input;
            // A 16-bit read at a byte boundary returns the first two bytes little-endian, so the
            // gzip ID bytes 0x1f, 0x8b arrive as 0x8b1f; the next byte must be compression method
            // 8, deflate.
            int magic = readBits(16);
            if(magic != 0x8b1f || readBits(8) != 8)
                throw new IOException();
            // Header fields are whole bytes and 8- or 16-bit reads leave bitCount at 0, which is
            // what lets the code below move position directly.
            int flags = readBits(8);
            // skip modification time, extra flags and OS
            position += 6;
            // Flag 4 (FEXTRA) is followed by a two-byte little-endian length, and the extra field
            // is skipped along with it.
            if((flags & 4) != 0)
                position += readBits(16);
            // zero-terminated file name
            if((flags & 8) != 0)
            {
                while(data[position++] != 0) ;
            }
            // zero-terminated comment
            if((flags & 0x10) != 0)
            {
                while(data[position++] != 0) ;
            }
            // Flag 2 (FHCRC) adds a two-byte header checksum, which is skipped.
            if((flags & 2) != 0)
                position += 2;
            int bodyStart = position;
            // The eight trailer bytes (CRC-32, then size) must fit after the header.
            if(bodyStart > data.length - 8)
                throw new IOException();
            // the trailing 4 bytes hold the uncompressed size
            position = data.length - 4;
            // Two 16-bit reads assemble the 32-bit little-endian size; a size with the top bit set
            // turns negative and is rejected below.
            int size = readBits(16) | readBits(16) << 16;
            // deflate cannot expand a byte of input to more than 1032 bytes of output
            if(size < 0 || (long)size > (long)(data.length - bodyStart) * 1032L)
                throw new IOException();
            // Output is sized from the trailer alone, so every write below is checked against
            // output.length rather than growing the array.
            byte output[] = new byte[size];
            position = bodyStart;
            // Indexed by length symbol minus 257 and used with lengthBase: e.g. symbol 266 (index
            // 9) has base 13 plus one extra bit, so it means 13 or 14.
            byte lengthExtraBits[] = {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
                1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
                4, 4, 4, 4, 5, 5, 5, 5, 0, 99,
                99
            };
            short lengthBase[] = {
                3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
                15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
                67, 83, 99, 115, 131, 163, 195, 227, 258, 0,
                0
            };
            // Indexed by distance symbol and used with distanceBase: e.g. symbol 6 has base 9 and
            // 2 extra bits, covering distances 9 to 12.
            byte distanceExtraBits[] = {
                0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
                4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
                9, 9, 10, 10, 11, 11, 12, 12, 13, 13
            };
            short distanceBase[] = {
                1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
                33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
                1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
            };
            // Order in which a dynamic block lists its three-bit code-length code lengths; entries
            // past codeLengthCount stay 0.
            byte codeLengthOrder[] = {
                16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
                11, 4, 12, 3, 13, 2, 14, 1, 15
            };
            int lastBlock;
            do
            {
                // Block header: one final-block bit, then a two-bit type: 0 stored, 1 fixed
                // Huffman, 2 dynamic, 3 rejected.
                lastBlock = readBits(1);
                int blockType = readBits(2);
                int literalTable[] = null;
                int distanceTable[] = null;
                if(blockType == 0)
                {
                    // stored block: realign to a byte boundary and copy
                    bitCount = 0;
                    // After the realignment this reads LEN and then its complement NLEN, which is
                    // read only to move past it; position then points at the stored bytes.
                    int length = readBits(16);
                    readBits(16);
                    if(length > data.length - position || length > output.length - out)
                        throw new IOException();
                    System.arraycopy(data, position, output, out, length);
                    position += length;
                    out += length;
                } else
                if(blockType == 1)
                {
                    // Fixed code lengths: symbols 0–143 get 8 bits, 144–255 get 9, 256–279 get 7
                    // and 280–287 get 8.
                    byte literalLengths[] = new byte[288];
                    int n;
                    for(n = 0; n < 144; n++)
                        literalLengths[n] = 8;

                    for(n = 144; n < 256; n++)
                        literalLengths[n] = 9;

                    for(n = 256; n < 280; n++)
                        literalLengths[n] = 7;

                    for(n = 280; n < 288; n++)
                        literalLengths[n] = 8;

                    literalTable = buildHuffmanTable(literalLengths, 287);
                    byte distanceLengths[] = new byte[32];
                    for(n = 0; n < distanceLengths.length; n++)
                        distanceLengths[n] = 5;

                    distanceTable = buildHuffmanTable(distanceLengths, 31);
                } else
                {
                    if(blockType != 2)
                        throw new IOException();
                    // HLIT, HDIST and HCLEN give 257–288 literal/length codes, 1–32 distance codes
                    // and 4–19 code-length codes.
                    int literalCount = readBits(5) + 257;
                    int distanceCount = readBits(5) + 1;
                    int codeLengthCount = readBits(4) + 4;
                    byte codeLengths[] = new byte[19];
                    for(int n = 0; n < codeLengthCount; n++)
                        codeLengths[codeLengthOrder[n]] = (byte)readBits(3);

                    // Literal/length and distance lengths are one sequence, so a repeat run may
                    // cross from literals into distances; the two are split after decoding.
                    byte allLengths[] = readCodeLengths(buildHuffmanTable(codeLengths, 18), literalCount + distanceCount);
                    byte literalLengths[] = new byte[literalCount];
                    System.arraycopy(allLengths, 0, literalLengths, 0, literalCount);
                    // maxSymbol is the count minus one, so each table covers exactly the lengths
                    // copied into it.
                    literalTable = buildHuffmanTable(literalLengths, literalCount - 1);
                    byte distanceLengths[] = new byte[distanceCount];
                    System.arraycopy(allLengths, literalCount, distanceLengths, 0, distanceCount);
                    distanceTable = buildHuffmanTable(distanceLengths, distanceCount - 1);
                }
                if(blockType == 1 || blockType == 2)
                {
                    int symbol;
                    // Symbol 256 ends the block; lower symbols are literal bytes, and higher ones
                    // are lengths that are followed by a distance code.
                    while((symbol = decodeSymbol(literalTable)) != 256)
                    {
                        if(symbol > 256)
                        {
                            int index = symbol - 257;
                            int length = lengthBase[index];
                            byte extra;
                            // readBits(0) at a byte boundary would still load and drop a whole
                            // byte, so extra bits are read only when there are some.
                            if((extra = lengthExtraBits[index]) > 0)
                                length += readBits(extra);
                            int distanceCode = decodeSymbol(distanceTable);
                            int distance = distanceBase[distanceCode];
                            if((extra = distanceExtraBits[distanceCode]) > 0)
                                distance += readBits(extra);
                            // A match may not reach back before the first output byte, and it must
                            // fit in the declared size.
                            if(distance > out || length > output.length - out)
                                throw new IOException();
                            int from = out - distance;
                            // Copying one byte at a time lets a match overlap its own output:
                            // after 'a', distance 1 and length 4 write 'aaaa'.
                            for(int n = length; n > 0; n--)
                                output[out++] = output[from++];
                        } else
                        {
                            if(out >= output.length)
                                throw new IOException();
                            output[out++] = (byte)symbol;
                        }
                    }
                }
            } while(lastBlock == 0);
            return output;
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            // Reads past the input or past a table land here and are reported the same way as
            // other malformed data.
            throw new IOException();
        }
        finally
        {
            // Clearing the shared cursor lets the next inflate start at a clean bit state, and it
            // drops the reference to the input.
            bitCount = 0;
            bitBuffer = 0;
            position = 0;
            data = null;
        }
    }

    /**
     * Decodes count lengths with the code-length table: 0–15 are plain lengths, 16 repeats the
     * previous length 3–6 times, 17 writes 3–10 zeros and 18 writes 11–138 zeros. A zero only
     * advances i, because the array starts zero-filled. A run past count throws
     * ArrayIndexOutOfBoundsException, which inflate reports as IOException.
     */
    private static byte[] readCodeLengths(int table[], int count)
    {
        byte lengths[] = new byte[count];
        int i = 0;
        for(int previous = 0; i < count;)
        {
            int symbol;
            if((symbol = decodeSymbol(table)) >= 16)
            {
                int repeat;
                if(symbol == 16)
                {
                    repeat = 3 + readBits(2);
                    // Setting symbol to previous leaves previous unchanged for a following 16;
                    // after 17 or 18, previous becomes 0.
                    symbol = previous;
                } else
                if(symbol == 17)
                {
                    repeat = 3 + readBits(3);
                    symbol = 0;
                } else
                {
                    repeat = 11 + readBits(7);
                    symbol = 0;
                }
                for(; repeat-- > 0; lengths[i++] = (byte)symbol);
            } else
            if(symbol != 0)
                lengths[i++] = (byte)symbol;
            else
                i++;
            previous = symbol;
        }

        return lengths;
    }

    /**
     * Returns count bits, least-significant first. E.g. with bitCount 5 and count 6, the 3 unused
     * bits of bitBuffer come first, the next byte is loaded and shifted left by 3, bitCount ends
     * at (5+6)&7 = 3, and the mask keeps 6 bits. Callers ask for at most 16 bits.
     */
    private static int readBits(int count)
    {
        int value = bitCount == 0 ? (bitBuffer = data[position++] & 0xff) : bitBuffer >> bitCount;
        for(int shift = 8 - bitCount; shift < count; shift += 8)
        {
            bitBuffer = data[position++] & 0xff;
            value |= bitBuffer << shift;
        }

        // + binds tighter than &, so this is (bitCount + count) mod 8; 0 means the last byte
        // loaded is used up.
        bitCount = bitCount + count & 7;
        return value & (1 << count) - 1;
    }

    /**
     * Starts from the root entry table[0] and reads one bit per step in readBits' order: a 0 bit
     * follows the index in the high half and a 1 bit the index in the low half. A negative entry
     * is a leaf, and its low 16 bits are the symbol. Trees are built from each code's top bit
     * down, so the first bit read picks the first branch.
     */
    private static int decodeSymbol(int table[])
    {
        int node = table[0];
        while(node >= 0)
        {
            if(bitCount == 0)
                bitBuffer = data[position++] & 0xff;
            node = (bitBuffer & 1 << bitCount) == 0 ? table[node >> 16] : table[node & 0xffff];
            bitCount = bitCount + 1 & 7;
        }

        return node & 0xffff;
    }

    // Each node packs the 0-branch in the high 16 bits and the 1-branch in the low 16 bits;
    // leaves carry the symbol with the sign bit set.
    private static int[] buildHuffmanTable(byte lengths[], int maxSymbol)
    {
        int counts[] = new int[17];
        int k = 0;
        for(int l; k < lengths.length; counts[l]++)
            l = lengths[k++];

        int code = 0;
        // Zero lengths mark unused symbols; clearing their count keeps them from shifting the
        // first codes.
        counts[0] = 0;
        int nextCode[] = new int[17];
        // Canonical first code per length: nextCode[b] = (nextCode[b-1] + counts[b-1]) << 1. For
        // the fixed literal lengths (24 of 7 bits, 152 of 8, 112 of 9) this gives 0, 48 and 400.
        for(int bits = 1; bits <= 16; bits++)
            nextCode[bits] = code = code + counts[bits - 1] << 1;

        // Room for the 2n − 1 nodes of a full tree over maxSymbol + 1 symbols, plus 16. Node 0 is
        // the root and is never a child, so a child index of 0 means an empty branch; new nodes
        // start at 1.
        int tree[] = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;
        for(int symbol = 0; symbol <= maxSymbol; symbol++)
        {
            int bit;
            if((bit = lengths[symbol]) == 0)
                continue;
            // Codes of one length go to symbols in increasing order, as canonical Huffman
            // requires.
            int symbolCode = nextCode[bit];
            nextCode[bit]++;
            int node = 0;
            // Walks the code from its top bit down and creates any missing inner nodes; the node
            // reached last becomes the leaf.
            bit--;
            for(; bit >= 0; bit--)
            {
                int child = 0;
                if((symbolCode & 1 << bit) == 0)
                {
                    if((child = tree[node] >> 16) != 0)
                    {
                        node = child;
                        continue;
                    }
                    tree[node] |= nextNode << 16;
                    node = nextNode++;
                    continue;
                }
                if((child = tree[node] & 0xffff) != 0)
                {
                    node = child;
                    continue;
                }
                tree[node] |= nextNode;
                node = nextNode++;
            }

            // The set sign bit makes decodeSymbol stop at this entry.
            tree[node] = 0x80000000 | symbol;
        }

        return tree;
    }
}
