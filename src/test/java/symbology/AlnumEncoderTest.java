/*
 * Feeds AlnumEncoder a SymbolReader and checks the codewords, reader position and encoding switch
 * it leaves for three cases: a full triplet, a two-character remainder and lower-case input.
 */
package symbology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AlnumEncoderTest {
    @Test
    public void packsEachTripletIntoTwoCodewords() {
        SymbolReader reader = new SymbolReader("AB1");
        new AlnumEncoder().encode(reader);
        // A=14, B=15, 1=5: 1600*14 + 40*15 + 5 + 1 = 23006 = 89*256 + 222
        assertEquals("\u0059\u00de", reader.getCodewords().toString());
        // pos 3 shows all three input characters were consumed by the two codewords.
        assertEquals(3, reader.pos);
    }

    @Test
    public void aLeftoverPairLatchesBackToAscii() {
        SymbolReader reader = new SymbolReader("AB");
        new AlnumEncoder().encode(reader);
        // The pair is not packed, and the only codeword is the one asserted here.
        assertEquals("\u00fe", reader.getCodewords().toString());
        // pos stays 0, so neither character counts as consumed.
        assertEquals(0, reader.pos);
        assertEquals(0, reader.getNewEncoding());
    }

    @Test
    public void lowerCaseIsNotInTheAlphabet() {
        assertThrows(IllegalArgumentException.class, () -> new AlnumEncoder().encode(new SymbolReader("ab")));
    }
}
