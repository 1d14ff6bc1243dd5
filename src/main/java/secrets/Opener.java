/*
 * Declares one operation that takes an argument list, input text and a timeout, and returns a
 * ProcessResult.
 */
package secrets;

import java.util.List;

public interface Opener {
   Companion COMPANION = Companion.INSTANCE;

   ProcessResult open(List<String> args, String input, long timeout);

   public static final class Companion {
      static final Companion INSTANCE = new Companion();

      private Companion() {
      }
   }
}
