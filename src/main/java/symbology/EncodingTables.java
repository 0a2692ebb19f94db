/*
 * Supports the symbology encoders with two steps. One asks zxing's Data Matrix encoder which
 * encodation mode to switch to; the other rejects a character the current mode cannot encode.
 */
package symbology;

import com.google.zxing.datamatrix.encoder.HighLevelEncoder;

import java.lang.reflect.Method;

final class EncodingTables {

   private EncodingTables() {
   }

   /**
    * The encodation mode that zxing's look-ahead test picks for the message from pos on.
    */
   static int nextMode(CharSequence msg, int pos, int currentMode) {
      try {
         // lookAheadTest is found by reflection, and setAccessible lets a non-public method run.
         // Any lookup or call failure becomes an IllegalStateException.
         Method lookAhead = HighLevelEncoder.class.getDeclaredMethod("lookAheadTest", CharSequence.class, int.class, int.class);
         lookAhead.setAccessible(true);
         return (Integer) lookAhead.invoke(null, msg, pos, currentMode);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   static void illegalCharacter(char c) {
      // The message shows the character and its hex code.
      throw new IllegalArgumentException("Illegal character: " + c + " (0x" + Integer.toHexString(c) + ')');
   }
}
