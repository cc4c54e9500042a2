/*
 * Drives the two TitanicTextView properties by name, so ObjectAnimator finds setWaveOffset and
 * setWaveLevel through reflection, and renaming them breaks the animation.
 */
package com.lorvalio.poin.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * The splash animation of a TitanicTextView: its text fills up while the wave moves along.
 */
public class Titanic {

	private static final long FILL_DURATION = 1000;
	private static final long WAVE_DURATION = 500;

	public void start(TitanicTextView textView) {
		ObjectAnimator wave = ObjectAnimator.ofFloat(textView, "waveOffset", 0f, 1f);
		wave.setDuration(WAVE_DURATION);
		// The repeats fill the fill time: 1000 / 500 - 1 gives one repeat, so the wave runs twice,
		// 1000 ms in all, alongside the fill.
		wave.setRepeatCount((int) (FILL_DURATION / WAVE_DURATION) - 1);
		wave.setRepeatMode(ValueAnimator.RESTART);
		wave.setInterpolator(new LinearInterpolator());

		ObjectAnimator fill = ObjectAnimator.ofFloat(textView, "waveLevel", 0f, 1f);
		fill.setDuration(FILL_DURATION);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(wave, fill);
		animatorSet.start();
	}
}
