package com.caltalin.core.tools;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener for callers that want only onAnimationEnd.
 */
public class EndAnimatorListener extends AnimatorListenerAdapter {
}
