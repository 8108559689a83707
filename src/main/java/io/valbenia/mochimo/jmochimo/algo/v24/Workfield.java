/*
 * Builds a hash input of LENGTH bytes by repeating a seed array, and checks a block trailer by
 * hashing its leading bytes together with eight 32-byte reads from that field. build cuts LENGTH
 * into full copies of the seed plus one shorter copy of its prefix for the remainder. check
 * derives eight offsets from a digest of the trailer, and updateHash streams 32 bytes at each
 * offset into the same hasher, crossing sector edges where a read spans two sectors.
 */
package io.valbenia.mochimo.jmochimo.algo.v24;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;

import java.util.ArrayList;
import java.util.List;

public class Workfield
{
    public static final long LENGTH = 1073725440L;
    // Highest start index that still leaves room for a 32-byte read
    public static final long LOWER_BOUND = LENGTH - 32;
    /**
     * Full sectors, each with its own copy of the seed; a sector's start offset in the field is
     * its list position times sectorLength.
     */
    private final List<Sector> sectors;
    private final int sectorLength;
    /**
     * Holds the first LENGTH % seed.length seed bytes, or null when the seed length divides LENGTH
     * evenly.
     */
    private final Sector partialSector;
    /**
     * Only its length is used, as the number of bytes each updateHash call feeds to the hasher.
     */
    private final byte[] buffer = new byte[32];


    private Workfield(List<Sector> sectors, int sectorLength, Sector partialSector) {
        this.sectors = sectors;
        this.sectorLength = sectorLength;
        this.partialSector = partialSector;
    }

    /**
     * Example: a 1000-byte seed gives 1073725 full sectors and a 440-byte partial sector, since
     * 1073725 × 1000 + 440 = LENGTH. An empty seed makes the division throw ArithmeticException.
     */
    public static Workfield build(byte[] seed)
    {
        long sectorCountl = LENGTH/seed.length;
        if(sectorCountl >= Integer.MAX_VALUE - 1){
            throw new RuntimeException("Sector count is too large");
        }

        int lastSectorLength = (int)(LENGTH%seed.length);

        int fullSectorCount = (int)sectorCountl;
        List<Sector> sectors = new ArrayList<>(fullSectorCount + (lastSectorLength > 0 ? 1 : 0));
        for(int i = 0; i < fullSectorCount; i++){
            byte[] buffer = new byte[seed.length];
            System.arraycopy(seed, 0, buffer, 0, seed.length);
            sectors.add(new Sector(buffer));
        }

        Sector leftover = null;
        if(lastSectorLength > 0){
            byte[] buffer = new byte[lastSectorLength];
            System.arraycopy(seed, 0, buffer, 0, lastSectorLength);
            leftover = new Sector(buffer);
        }

        return new Workfield(sectors, seed.length, leftover);
    }

    /**
     * Returns the expanded nonce string when the solution hash passes Trigg.trigg_eval, or null
     * otherwise; any failure is rethrown as a RuntimeException.
     */
    public String check(BlockTrailer blockTrailer)
    {
        try{

            MochimoHasher hasher = Mochimo.getHasher();
            // n is the digest of the trailer bytes before SOLVE_TIME_OFFSET; those same bytes are
            // then the first input of the solution hash.
            byte[] n = hasher.digest(blockTrailer.getRaw(), 0, BlockTrailer.SOLVE_TIME_OFFSET);
            hasher.update(blockTrailer.getRaw(), 0, BlockTrailer.SOLVE_TIME_OFFSET);
            long index = 0;
            // Each 4-byte little-endian word of n is added to a running offset, so every read
            // depends on all words before it.
            for(int i = 0; i < 32; i+=4){
                index += Utils.readLittleEndianUnsigned(n, i, 4).longValueExact();
                // Wrapping keeps each offset at or below LOWER_BOUND, so each 32-byte read ends
                // inside the field. Example: LOWER_BOUND + 5 becomes 5.
                if(index > Workfield.LOWER_BOUND){
                    index = index%Workfield.LOWER_BOUND;
                }
                updateHash(index, hasher);
            }

            byte[] solution = hasher.digest();
            if(!v24_eval(solution, (byte)blockTrailer.getDifficulty())){
                System.out.println();
            }

            if(Trigg.trigg_eval(solution, blockTrailer.getDifficulty()) == Trigg.NIL){
                return null;
            }else{
                return Trigg.trigg_expand2(blockTrailer.getNonce());
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts leading zero bits of bp: 8 per zero byte, then the zeros of the first nonzero byte,
     * found by shifting right until it becomes zero. Example: bytes 00 00 01 give 8 + 8 + 7 = 23,
     * passing when d is at most 23. A byte with its top bit set is negative, never reaches zero by
     * shifting, and adds nothing.
     */
    private boolean v24_eval(byte[] bp, byte d){
        byte n = 0, j, i, x = 0;
        for (i = 0; i < 32; i++) {
            x = bp[i];
            if (x != 0) {
                for (j = 7; j > 0; j--) {
                    x >>= 1;
                    if (x == 0) {
                        n += j;
                        break;
                    }
                }
                break;
            } else n += 8;
        }
        if(n >= d){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Feeds 32 bytes starting at offset into the hasher, splitting the read at sector edges.
     * Example: with 1000-byte sectors and offset 1999990, it feeds 10 bytes from sector 1999 at
     * position 990, then 22 bytes from sector 2000 at position 0.
     */
    private void updateHash(long offset, MochimoHasher hasher)
    {
        long sectorIndexl = offset/sectorLength;
        if(sectorIndexl >= Integer.MAX_VALUE - 1){
            throw new RuntimeException("Index overflow");
        }
        int sectorIndex = (int)sectorIndexl;
        for(int i = 0; i < buffer.length;)
        {
            byte[] data;
            // The partial sector follows the full ones, so the index just past them selects it.
            if(sectorIndex < sectors.size()){
                data = sectors.get(sectorIndex).getData();
            }else if(sectorIndex == sectors.size()){
                if(partialSector == null){
                    throw new IllegalStateException("Partial sector is empty");
                }
                data = partialSector.getData();
            }else{
                throw new IndexOutOfBoundsException("Sector index out of bound");
            }
            // After the first chunk, offset sits at the start of the next sector, so sectorOffset
            // becomes 0.
            int sectorOffset = (int)(offset-(sectorIndex*sectorLength));
            int length = Math.min(buffer.length - i, data.length - sectorOffset);
            hasher.update(data, sectorOffset, length);
            i+= length;
            offset += length;
            sectorIndex++;
        }
    }

    /**
     * Drops the full sectors so their arrays can be collected; the partial sector stays.
     */
    public void clear(){
        sectors.clear();
    }

    public int getSectorLength() {
        return sectorLength;
    }
}
