package unnamed;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

/**
 * Reads one item of type T from the input, consuming what it reads.
 */
public interface Parser<T> {
    /**
     * @throws ParsingFailedException if the input at its position does not hold such an item
     */
    T parse(ParserInput input) throws ParsingFailedException;
}
