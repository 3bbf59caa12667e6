package com.velroria.lagucinta;

/**
 * Attribute sets that the custom views read by plain index.
 */
public final class ViewAttributes {
  private ViewAttributes() {
  }

  public static final class Styleable {
    /** Index 0: the fade duration in ms. */
    public static final int[] SlidingPanel = {R.attr.duration};

    private Styleable() {
    }
  }
}
