package org.htmlcleaner;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
