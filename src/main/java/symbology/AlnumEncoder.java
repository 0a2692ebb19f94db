package symbology;

final class AlnumEncoder extends AbstractEncoder {

   @Override
   public void encode(SymbolReader reader) {
      StringBuilder buf = new StringBuilder();

      while (reader.hasMoreCharacters()) {
         char c = reader.getCurrentChar();
         reader.pos++;
         encodeChar(c, buf);

         if (buf.length() % 3 == 0) {
            flushBuffer(reader, buf);
            int newMode = EncodingTables.nextMode(reader.getMessage(), reader.pos, getGroupSize());
            if (newMode != getGroupSize()) {
               reader.signalEncoderChange(0);
               break;
            }
         }
      }

      finish(reader, buf);
   }

   /**
    * Appends the value of the character to the buffer. Returns the number of input characters used.
    */
   @Override
   int encodeChar(char c, StringBuilder buf) {
      if (c == '\r') {
         buf.append('\u0000');
      } else if (c == '*') {
         buf.append('\u0001');
      } else if (c == '>') {
         buf.append('\u0002');
      } else if (c == ' ') {
         buf.append('\u0003');
      } else if (c >= '0' && c <= '9') {
         buf.append((char)(c - '0' + 4));
      } else if (c >= 'A' && c <= 'Z') {
         buf.append((char)(c - 'A' + 14));
      } else {
         EncodingTables.illegalCharacter(c);
      }
      return 1;
   }

   @Override
   public int getGroupSize() {
      return 3;
   }

   @Override
   void finish(SymbolReader reader, StringBuilder buf) {
      reader.updateSymbolInfo();
      int F = reader.getSymbolInfo().getDataCapacity() - reader.getCodewordCount();

      int bLen = buf.length();
      if (bLen == 2) {
         reader.writeCodeword('\u00fe');
         reader.pos -= 2;
         reader.signalEncoderChange(0);
      } else if (bLen == 1) {
         reader.pos--;
         if (F > 1) {
            reader.writeCodeword('\u00fe');
         }
         reader.signalEncoderChange(0);
      }
   }
}
