package com.cyrator.garage;

import java.util.Objects;

public final class CloudDrive$$ExternalSyntheticBackport0 {
  /**
   * Folds one field hash into a running hash: seed * 31 + hash(o).
   */
  public static int m(int seed, Object o) {
    return (seed * 31) + Objects.hashCode(o);
  }

  /**
   * Renders as "Name[a=1, b=2]". An empty names string gives "Name[]".
   */
  public static String m(Object[] os, Class clazz, String names) {
    String[] namesArray = names.length() == 0 ? new String[0] : names.split(";");
    StringBuilder result = new StringBuilder();
    result.append(clazz.getSimpleName());
    result.append("[");
    for (int i = 0; i < namesArray.length; i++) {
      result.append(namesArray[i]);
      result.append("=");
      result.append(os[i]);
      if (i != namesArray.length - 1) {
        result.append(", ");
      }
    }
    result.append("]");
    return result.toString();
  }
}
