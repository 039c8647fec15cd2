package com.brarezo.myfirstsliderinvaders;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
