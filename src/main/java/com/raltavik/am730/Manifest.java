/*
 * Holds one string constant, nested in a permission class, that names a permission under the app's
 * package.
 */
package com.raltavik.am730;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.raltavik.am730.permission.C2D_MESSAGE";
  }
}
