/*
 * Static helpers for record-style value classes: a running field hash, and a text form built from
 * the simple class name and a ';'-separated list of field names.
 */
package com.cyrator.garage;

import java.util.Objects;

public final class Records {
  /**
   * Folds one field hash into a running hash: seed * 31 + hash(value).
   */
  public static int hash(int seed, Object value) {
    return (seed * 31) + Objects.hashCode(value);
  }

  /**
   * Renders as "Name[a=1, b=2]". An empty names string gives "Name[]".
   */
  public static String toString(Object[] values, Class type, String names) {
    // Without this check, "".split(";") would give one empty name and read values[0]; names pair
    // with values by index, so values needs at least as many entries as names.
    String[] namesArray = names.length() == 0 ? new String[0] : names.split(";");
    StringBuilder result = new StringBuilder();
    result.append(type.getSimpleName());
    result.append("[");
    for (int i = 0; i < namesArray.length; i++) {
      result.append(namesArray[i]);
      result.append("=");
      result.append(values[i]);
      if (i != namesArray.length - 1) {
        result.append(", ");
      }
    }
    result.append("]");
    return result.toString();
  }
}
