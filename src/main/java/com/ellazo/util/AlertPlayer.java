/*
 * Plays an alert as a process-wide singleton: a looping vibration and a ringtone, each allowed by
 * the device ringer mode and a stored preference, plus a separate tone on the voice-call stream.
 * init must run first to store the application context, vibrator and default flags, and every
 * public method except init and clearContext throws NullPointerException until then or after
 * clearContext. startAlert and stopAlert pair up through ringCount and vibrateCount: starts raise
 * the counts, and stops lower them, so the alert ends once a count falls to zero. beep and
 * stopBeep create one ToneGenerator when needed and release it.
 */
package com.ellazo.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.ellazo.manager.PreferenceManager;
import com.sms.telecomniue.R;

public class AlertPlayer {

	static AlertPlayer instance = new AlertPlayer();
	private static Context appContext;
	protected Ringtone ringtone;
	private ToneGenerator toneGenerator;
	int ringCount = 0;
	int vibrateCount = 0;
	Vibrator vibrator = null;

	boolean ringEnabled;
	boolean vibrateEnabled ;

	private AlertPlayer() {
	}

	/**
	 * Vibration is allowed in every ringer mode except silent, so vibrate mode still vibrates; the
	 * preference falls back to the resource default loaded in init.
	 */
	private boolean shouldVibrate(int currentMode) {
		if (appContext == null)
			throw new NullPointerException("not initialize");

		boolean enabled = PreferenceManager.getInstance().getBoolean(
				appContext, "sgfdty", vibrateEnabled);

		if (currentMode == AudioManager.RINGER_MODE_SILENT) {
			return false;
		}

		return enabled;
	}

	public static AlertPlayer getInstance() {
		return instance;
	}

	/**
	 * Ringing is refused in silent and vibrate modes, so it happens only in the remaining modes,
	 * such as normal.
	 */
	private boolean shouldRing(int currentMode) {
		if (appContext == null)
			throw new NullPointerException("not initialize");

		boolean enabled = PreferenceManager.getInstance().getBoolean(
				appContext, "sdgdsg", ringEnabled);

		if (currentMode == AudioManager.RINGER_MODE_SILENT
				|| currentMode == AudioManager.RINGER_MODE_VIBRATE) {
			return false;
		}

		return enabled;
	}

	public void clearContext() {
		appContext = null;
	}

	public void init(Context context) {
		// Only the application context is kept, so the static field never holds on to a
		// shorter-lived context passed in.
		appContext = context.getApplicationContext();
		vibrator = (Vibrator) appContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		ringEnabled = appContext.getResources().getBoolean(
				R.bool.prefrence_ring_default);
		vibrateEnabled = appContext.getResources().getBoolean(
				R.bool.prefrence_vibrate_default);
		// The looked-up notification URI is discarded, and a SecurityException from the lookup is
		// ignored.
		try {
			RingtoneManager.getActualDefaultRingtoneUri(appContext,
					RingtoneManager.TYPE_NOTIFICATION);
		} catch (SecurityException e) {
		}
	}

	public void startAlert() {
		if (appContext == null) {
			throw new NullPointerException("not initialize");
		}

		PreferenceManager preferences = PreferenceManager.getInstance();
		AudioManager manager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		int currentMode = manager.getRingerMode();

		if (shouldRing(currentMode) || shouldVibrate(currentMode)) {
			if (shouldVibrate(currentMode) && vibrator.hasVibrator()) {
				vibrateCount++;
				// Pattern: wait 1000 ms, vibrate 2000, wait 1000, vibrate 2000; repeat index 1
				// loops from the first vibrate segment until cancel.
				vibrator.vibrate(new long[] { 1000, 2000, 1000, 2000 }, 1);
			} else {
				vibrator.cancel();
			}

			if (shouldRing(currentMode)) {
				// If the ringtone is already playing, only the count rises, so stopAlert needs one
				// extra call before the sound stops.
				if (ringtone != null && ringtone.isPlaying()) {
					ringCount++;
					return;
				} else if (ringtone == null && appContext != null) {
					try {
						Uri defaultRingtoneUri = RingtoneManager
								.getActualDefaultRingtoneUri(appContext,
										RingtoneManager.TYPE_RINGTONE);
						// A non-empty saved ringtone string overrides the default ringtone URI; if
						// resolving it throws, the method returns and any vibration already
						// started keeps going.
						String selectStr = preferences.getString(appContext,
								"retewt", null);
						Uri selectedUri = defaultRingtoneUri;
						if (!TextUtils.isEmpty(selectStr)) {
							selectedUri = Uri.parse(selectStr);
						}
						ringtone = RingtoneManager.getRingtone(appContext,
								selectedUri);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

				}
				if (ringtone != null) {
					synchronized (ringtone) {
						ringCount++;
						ringtone.play();
					}
				}
			} else {
				// When ringing is not allowed, the count is reset, but the ringtone is stopped and
				// dropped only if it is playing.
				if (ringtone != null) {
					synchronized (ringtone) {
						ringCount = 0;
						if (ringtone.isPlaying()) {
							ringtone.stop();
							ringtone = null;
						}
					}
				}
			}
		}
	}

	public void stopAlert() {
		if (appContext == null) {
			throw new NullPointerException("not initialize");
		}

		AudioManager manager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		int currentMode = manager.getRingerMode();
		// Example: two startAlert calls that vibrate leave vibrateCount at 2; the first stopAlert
		// lowers it to 1 and vibration continues, and the second cancels it.
		if (!shouldVibrate(currentMode)) {
			vibrateCount = 0;
			vibrator.cancel();
		} else {
			if (--vibrateCount <= 0) {
				vibrator.cancel();
				vibrateCount = 0;
			}
		}

		if (shouldRing(currentMode)) {
			if (ringtone != null) {
				synchronized (ringtone) {
					if (--ringCount <= 0) {
						ringtone.stop();
						ringtone = null;
					}
				}
			}
		} else {
			// When ringing is no longer allowed, the ringtone stops at once, whatever the count.
			if (ringtone != null) {
				synchronized (ringtone) {
					ringCount = 0;
					ringtone.stop();
					ringtone = null;
				}
			}
		}
	}

	public void beep() {
		if (appContext == null)
			throw new NullPointerException("not initialize");
		if (toneGenerator == null) {
			try {
				// Volume 70 is on ToneGenerator's 0 to 100 scale. If construction fails the field
				// stays null, so this beep is skipped and the next call tries again.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
			} catch (RuntimeException e) {
				toneGenerator = null;
			}
		}

		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			}
		}
	}

	public void stopBeep() {
		if (appContext == null)
			throw new NullPointerException("not initialize");

		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				toneGenerator.stopTone();
				// Released and cleared so the next beep builds a new generator.
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}
}
