package com.elvanex.canworks;

public final class R {

  private R() {
    // no instances
  }
}
