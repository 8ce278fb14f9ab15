/*
 * Builds the settings screen: two switches start from values the host activity supplies and save
 * each change as a boolean in the default shared preferences. onAttach must bind the host before
 * onCreateView reads from it, and onDetach drops that host. onResume puts the settings title into
 * a title view in the host's layout.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;

import interfaces.RadioXdevelInterface;

/**
 * The settings screen: the VU meter and autoplay switches, stored under the sp_key_settings_* keys
 * that MainActivity.getMeterSetting() and isAutoPlayEnabled() read back.
 */
public class SettingsFragment extends Fragment {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    private RadioXdevelInterface listener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, attaching fails at once, so onCreateView
        // never runs without a listener.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        SwitchCompat meterSwitch = rootView.findViewById(R.id.settings_meter_switch);
        // The switch is checked before its listener is set, so this initial state is neither
        // stored nor used to start or stop the meter.
        meterSwitch.setChecked(listener.getMeterSetting());
        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store(R.string.sp_key_settings_meter, isChecked);
                // The meter follows the switch at once: on starts sampling, off stops it.
                if (isChecked) listener.startVuMeter();
                else listener.markStopped();
            }
        });

        SwitchCompat autoplaySwitch = rootView.findViewById(R.id.settings_autoplay_switch);
        // This switch only saves its value; nothing here starts or stops playback when it changes.
        autoplaySwitch.setChecked(listener.isAutoPlayEnabled());
        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store(R.string.sp_key_settings_autoplay, isChecked);
            }
        });

        return rootView;
    }

    /**
     * The key is read from a string resource each time, so it matches the key the host reads back.
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void store(int keyRes, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(getString(keyRes), value).apply();
    }

    @Override
    public void onResume() {
        // The cast requires the host layout to hold main_textview_title as an AppCompatTextView.
        super.onResume();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.settings_title);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host activity so the detached fragment no longer references it.
        listener = null;
    }
}
