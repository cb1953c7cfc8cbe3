/*
 * Reads and writes the app's settings in one private shared preferences file and builds the
 * engine's media setup from them. saveSipClient clears and refills the audio and video codec lists
 * from the stored rule sets, falling back to resource arrays when nothing is stored. It then
 * applies each stored flag or number, using the resource default when no value is stored. Callers
 * share the single instance, which is created when the class loads. defaultEnabled stays false in
 * this code, so hidden codecs are switched off here.
 */
package com.ellazo.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellazo.util.RuleEntry;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The app's settings, kept in the default shared preferences. saveSipClient hands the stored
 * media settings to the engine.
 */
public class PreferenceManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final PreferenceManager instance = new PreferenceManager();

    /**
     * Keys of the stored audio and video codec rule sets that saveSipClient reads.
     */
    static final String CODEC_PREFS_KEY_AUDIO = "jfhgjghj";
    static final String CODEC_PREFS_KEY_VIDEO = "gfhdfh";

    /**
     * Whether codecs marked hidden are switched on.
     */
    private boolean defaultEnabled = false;

    private PreferenceManager() {
    }

    public static PreferenceManager getInstance() {
        return instance;
    }

    /**
     * A file named packageName_preferences in private mode is the one Android's default shared
     * preferences use, so settings screens and this class see the same values.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public void setBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but the new value can be read from the same
        // SharedPreferences at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public void saveStringSet(Context context, String key, Set<String> values) {
        prefs(context).edit().putStringSet(key, values).apply();
    }

    /**
     * The stored set, or null when none is stored.
     */
    public Set<String> loadStringSet(Context context, String key) {
        // Callers must not modify the returned set, because SharedPreferences does not allow it.
        return prefs(context).getStringSet(key, null);
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /**
     * The leading number of a choice such as "15 fps".
     */
    private static int leadingNumber(String text) {
        // Takes the text before the first space, so 15 fps gives 15; text that does not start with
        // a number throws NumberFormatException.
        return Integer.parseInt(text.split(" ")[0]);
    }

    /**
     * The payload types of the codecs switched on, in their saved order; a hidden codec counts
     * only when defaultEnabled forces it.
     */
    private List<Integer> activeCodecs(Set<String> stored, String[] defaults) {
        // A null or empty stored set falls back to the resource defaults, so removing every stored
        // rule brings back the defaults instead of leaving no codecs.
        List<RuleEntry> entries = stored != null && stored.size() > 0
                ? RuleEntry.parseAll(stored) : RuleEntry.parseAll(defaults);
        // Sorting by RuleEntry's natural order restores the saved order before the payloads are
        // collected.
        Collections.sort(entries);
        List<Integer> active = new ArrayList<Integer>();
        for (RuleEntry e : entries) {
            if (e.isHidden()) {
                // Hidden entries are switched on or off by defaultEnabled before the active check,
                // overriding what was stored.
                e.setForced(defaultEnabled);
            }
            if (e.isActive()) {
                // getCount holds the codec's payload type number here.
                active.add(e.getCount());
            }
        }
        return active;
    }

    /**
     * Hands the stored codecs (in their saved order) and media settings to the engine; each
     * setting not stored yet takes its resource default.
     */
    public void saveSipClient(Context context, PortSipClient client) {
        Resources res = context.getResources();

        // Clearing first keeps codecs from an earlier call out of the new list; codecs are added
        // in the saved order.
        client.clearAudioCodec();
        for (int payload : activeCodecs(loadStringSet(context, CODEC_PREFS_KEY_AUDIO), res.getStringArray(R.array.audio_codecs))) {
            client.addAudioCodec(payload);
        }
        client.clearVideoCodec();
        for (int payload : activeCodecs(loadStringSet(context, CODEC_PREFS_KEY_VIDEO), res.getStringArray(R.array.video_codecs))) {
            client.addVideoCodec(payload);
        }

        client.enableAEC(getBoolean(context, "nvweqiw", res.getBoolean(R.bool.prefrence_aec_default)));
        client.enableCNG(getBoolean(context, "afssafdf", res.getBoolean(R.bool.prefrence_cng_default)));
        client.enableANS(getBoolean(context, "43vv43ew", res.getBoolean(R.bool.prefrence_nr_default)));
        client.enableVAD(getBoolean(context, "fewfaf", res.getBoolean(R.bool.prefrence_vad_default)));
        client.enableAGC(getBoolean(context, "sdgdsgs", res.getBoolean(R.bool.prefrence_agc_default)));
        client.enableVideoNack(getBoolean(context, "kuikfy", res.getBoolean(R.bool.prefrence_video_nack_default)));
        client.enableReliableProvisional(getBoolean(context, "treytry", res.getBoolean(R.bool.prefrence_prack_default)));
        client.enableEarlyMedia(getBoolean(context, "dsfhfa", res.getBoolean(R.bool.prefrence_earlymedia_default)));
        client.enableSessionTimer(getBoolean(context, "fdhfdgh", res.getBoolean(R.bool.prefrence_pst_default)));
        client.enableIMS(getBoolean(context, "hfdghfd", res.getBoolean(R.bool.prefrence_ims_default)));

        client.setDtmfMethod(getInt(context, "h5h4h", res.getInteger(R.integer.prefrence_dtmf_type_default)));
        client.setSrtpPolicy(getInt(context, "tyuru", res.getInteger(R.integer.prefrence_srtp_default)));
        client.setVideoResolution(getInt(context, "eurowquroqw", res.getInteger(R.integer.prefrence_video_resolution_default)));
        // The stored value is an index into videofps_type, not a rate: if index 2 holds 15 fps,
        // the client gets 15; an index outside the array throws.
        int fps = getInt(context, "fsdafdsaf", res.getInteger(R.integer.prefrence_video_fps_default));
        client.setVideoFrameRate(leadingNumber(res.getStringArray(R.array.videofps_type)[fps]));
        // The bitrate uses the same index scheme against videobits_type.
        int bitrate = getInt(context, "fdsfaf", res.getInteger(R.integer.prefrence_video_bitrate_default));
        client.setVideoBitrate(leadingNumber(res.getStringArray(R.array.videobits_type)[bitrate]));
    }
}
