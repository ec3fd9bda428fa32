// Stand-in for the PageIndicatorView library's AnimationType (com.rd.animation.type), written for
// this project: the stand-in indicator moves its marked dot without animating.
package com.rd.animation.type;

/**
 * Only NONE and WORM exist; the library has more types.
 */
public enum AnimationType {
    NONE, WORM
}
