package com.nordania.stopwatch;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix, not a stand-in: Robolectric's own ViewAnimator shadow keeps the displayed child in a
 * field of its own, which ViewSwitcher.getNextView does not read, so every TextSwitcher.setText
 * wrote the same child while the shown one alternated. This shadow lets the real ViewAnimator run,
 * as on a device; robolectric.properties installs it.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
