/*
 * Defines four levels, INFO through ERROR, in declaration order, plus a Kotlin entries list built
 * from values().
 */
package secrets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
   INFO,
   SUCCESS,
   WARNING,
   ERROR;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
