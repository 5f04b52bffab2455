/*
 * Wraps a single object into a one-element list through ListUtils.asList.
 */
package com.example.sgf;

import com.example.playbilling.ListUtils;

import java.util.List;

public final class ListHelper {
  public static List toList(Object obj) {
    return ListUtils.asList(new Object[]{obj});
  }
}
