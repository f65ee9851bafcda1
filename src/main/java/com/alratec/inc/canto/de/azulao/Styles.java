package com.alratec.inc.canto.de.azulao;

/** The app's styleable arrays under the names its views read them by. */
final class Styles {
  static final class Styleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
