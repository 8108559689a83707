/*
 * Produces the same field and the same check as the per-sector workfield, but holds a single copy
 * of the seed. Every full sector would hold identical seed bytes, so updateHash serves each index
 * below sectorCount from the one shared sector, while offsets are still computed as if sectors lay
 * end to end. check digests the trailer's leading bytes, derives eight offsets from that digest
 * and hashes 32 field bytes at each. Memory therefore grows with the seed length, not with LENGTH.
 */
package io.valbenia.mochimo.jmochimo.algo.v24;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;

public class WorkfieldHack
{
    public static final long LENGTH = Workfield.LENGTH;
    // Highest start index that still leaves room for a 32-byte read
    public static final long LOWER_BOUND = LENGTH - 32;
    private final Sector sector;
    /**
     * sectorCount includes the partial sector when there is one; sectorLength, the seed length,
     * turns an offset into a sector index.
     */
    private final int sectorCount, sectorLength;
    private final Sector partialSector;
    private final byte[] buffer = new byte[32];


    private WorkfieldHack(Sector sector, int sectorCount, int sectorLength, Sector partialSector) {
        this.sector = sector;
        this.sectorCount = sectorCount;
        this.sectorLength = sectorLength;
        this.partialSector = partialSector;
    }

    public static WorkfieldHack build(byte[] seed)
    {
        long sectorCountl = LENGTH/seed.length;
        if(sectorCountl >= Integer.MAX_VALUE - 1){
            throw new RuntimeException("Sector count is too large");
        }

        int lastSectorLength = (int)(LENGTH%seed.length);

        int fullSectorCount = (int)sectorCountl;
        // Example: a 1000-byte seed gives 1073725 full sectors plus one 440-byte partial, so
        // sectorCount is 1073726.
        int sectorCount = fullSectorCount + (lastSectorLength > 0 ? 1 : 0);


        // This one copy stands in for every full sector.
        byte[] buffer = new byte[seed.length];
        System.arraycopy(seed, 0, buffer, 0, seed.length);
        Sector sector = new Sector(buffer);

        Sector  leftover = null;
        if(lastSectorLength > 0){
            byte[] bb = new byte[lastSectorLength];
            System.arraycopy(seed, 0, bb, 0, lastSectorLength);
            leftover = new Sector(bb);
        }

        return new WorkfieldHack(sector, sectorCount, seed.length, leftover);
    }

    /**
     * Returns the expanded nonce string when the solution passes Trigg.trigg_eval, or null
     * otherwise; failures are rethrown as RuntimeException.
     */
    public String check(BlockTrailer blockTrailer)
    {
        try{

            MochimoHasher hasher = Mochimo.getHasher();
            // The digest of the bytes before SOLVE_TIME_OFFSET supplies the offsets, and the same
            // bytes start the solution hash.
            byte[] n = hasher.digest(blockTrailer.getRaw(), 0, BlockTrailer.SOLVE_TIME_OFFSET);
            hasher.update(blockTrailer.getRaw(), 0, BlockTrailer.SOLVE_TIME_OFFSET);
            long index = 0;
            for(int i = 0; i < 32; i+=4){
                index += Utils.readLittleEndianUnsigned(n, i, 4).longValueExact();
                // Wrapping modulo LOWER_BOUND keeps every 32-byte read inside LENGTH; an offset of
                // LOWER_BOUND + 7 becomes 7.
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
     * Adds 8 for each leading zero byte plus the leading zeros of the first nonzero byte, then
     * compares with d. Example: 00 20 gives 8 + 2 = 10. A negative byte adds nothing, since
     * shifting never brings it to zero.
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
     * Streams 32 bytes from offset into the hasher, taking a second chunk from the next sector
     * when the read crosses an edge. Example: with 1000-byte sectors, offset 5995 feeds 5 bytes at
     * position 995, then 27 at position 0.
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
            // The last counted index may be the partial one; it reads the shared sector, whose
            // leading bytes match the partial sector, and reads never pass LENGTH.
            if(sectorIndex < sectorCount){
                data = sector.getData();
            }else if(sectorIndex == sectorCount){
                if(partialSector == null){
                    throw new IllegalStateException("Partial sector is empty");
                }
                data = partialSector.getData();
            }else{
                throw new IndexOutOfBoundsException("Sector index out of bound");
            }
            int sectorOffset = (int)(offset-(sectorIndex*sectorLength));
            int length = Math.min(buffer.length - i, data.length - sectorOffset);
            hasher.update(data, sectorOffset, length);
            i+= length;
            offset += length;
            sectorIndex++;
        }
    }

    public void clear(){
        // The single shared sector holds nothing to release
    }

    public int getSectorLength() {
        return sectorLength;
    }
}
