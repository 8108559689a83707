// The library's example: validates a trailer file (160-byte block trailers from height 0).
// java -cp "target/classes:$(cat target/classpath.txt)" examples/ValidateTrailers.java <trailer file>

import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.jmochimo.block.BlockTrailerChainValidation;
import io.valbenia.mochimo.jmochimo.storage.BlockTrailerChainIterator;

import java.nio.file.Path;

public class ValidateTrailers {

    public static void main(String[] args) throws Exception {
        // No minimum height or weight: null skips those checks.
        BlockTrailerChainValidation validation = BlockTrailer.validateBlockTrailerChain(null, null,
                new BlockTrailerChainIterator(Path.of(args[0])));
        BlockTrailer last = validation.getTrailer();
        System.out.println("Last height: " + (last == null ? "none" : last.getHeight()));
        System.out.println("Weight: " + validation.getWeight());
        if (validation.getError() != null)
            System.out.println("Error: " + validation.getError());
    }
}
