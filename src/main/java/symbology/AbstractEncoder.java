package symbology;

/**
 * An encoder that packs characters in groups: each group of three values becomes two codewords.
 */
abstract class AbstractEncoder {

   public abstract void encode(SymbolReader reader);

   abstract int encodeChar(char c, StringBuilder buf);

   public abstract int getGroupSize();

   abstract void finish(SymbolReader reader, StringBuilder buf);

   /**
    * Writes the first three values of the buffer as two codewords and removes them.
    */
   static void flushBuffer(SymbolReader reader, StringBuilder buf) {
      int v = 1600 * buf.charAt(0) + 40 * buf.charAt(1) + buf.charAt(2) + 1;
      reader.writeCodeword((char) (v / 256));
      reader.writeCodeword((char) (v % 256));
      buf.delete(0, 3);
   }
}
