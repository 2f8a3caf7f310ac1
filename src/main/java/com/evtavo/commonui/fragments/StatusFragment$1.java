/*
 * Abstract animation listener stub with no members, so subclasses supply every callback.
 */
package com.evtavo.commonui.fragments;

import android.view.animation.Animation;

abstract class StatusFragment$1 implements Animation.AnimationListener {
}
