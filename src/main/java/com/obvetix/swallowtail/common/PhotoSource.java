/*
 * Names the two places a photo can come from, each with a numeric value and a string name for
 * lookups in either direction.
 */
package com.obvetix.swallowtail.common;

public enum PhotoSource {

  ALBUM(1, "ALBUM"), CAMERA(2, "CAMERA");

  private static final PhotoSource[] VALUES_ARRAY = new PhotoSource[] { ALBUM, CAMERA };

  private final String name;
  private final int value;

  /**
   * Returns null for any value other than 1 or 2.
   */
  public static PhotoSource getByValue(int value) {

    for (PhotoSource item : VALUES_ARRAY) {
      if (item.getValue() == value) {
        return item;
      }
    }

    return null;
  }

  /**
   * Exact, case-sensitive match; a null or unknown name returns null.
   */
  public static PhotoSource getByName(String name) {

    for (PhotoSource item : VALUES_ARRAY) {
      if (item.getName().equals(name)) {
        return item;
      }
    }

    return null;
  }

  private PhotoSource(int value, String name) {
    this.value = value;
    this.name = name;
  }

  public int getValue() {
    return value;
  }

  public String getName() {
    return name;
  }
}
