package com.example.playbilling;

import java.util.Arrays;
import java.util.List;

/**
 * The one member com.example.sgf.ListHelper uses of this in-house billing package.
 */
public final class ListUtils {
  private ListUtils() {
  }

  /** A list view of the array, in order. */
  public static List asList(Object[] array) {
    return Arrays.asList(array);
  }
}
