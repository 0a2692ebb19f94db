package symbology;

import com.google.zxing.datamatrix.encoder.SymbolInfo;

/**
 * The state an encoder works on: the message with a read position, and the codewords written so far.
 */
final class SymbolReader {

   private final String msg;
   private final StringBuilder codewords;
   int pos;
   private int newEncoding = -1;
   private SymbolInfo symbolInfo;

   SymbolReader(String msg) {
      this.msg = msg;
      this.codewords = new StringBuilder(msg.length());
   }

   String getMessage() {
      return msg;
   }

   char getCurrentChar() {
      return msg.charAt(pos);
   }

   boolean hasMoreCharacters() {
      return pos < msg.length();
   }

   StringBuilder getCodewords() {
      return codewords;
   }

   void writeCodeword(char codeword) {
      codewords.append(codeword);
   }

   int getCodewordCount() {
      return codewords.length();
   }

   int getNewEncoding() {
      return newEncoding;
   }

   void signalEncoderChange(int encoding) {
      newEncoding = encoding;
   }

   SymbolInfo getSymbolInfo() {
      return symbolInfo;
   }

   /**
    * Picks the smallest symbol that holds the codewords written so far.
    */
   void updateSymbolInfo() {
      if (symbolInfo == null || getCodewordCount() > symbolInfo.getDataCapacity()) {
         symbolInfo = SymbolInfo.lookup(getCodewordCount());
      }
   }
}
