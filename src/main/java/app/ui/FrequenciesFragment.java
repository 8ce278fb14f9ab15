/*
 * Shows the station's broadcast frequencies in a vertical RecyclerView. onAttach takes the host
 * activity as RadioXdevelInterface, and onCreateView hands it to the adapter. onCreateView then
 * requests JSON from the URL of the config's frequency item and, on a reply, parses it and refills
 * the list the adapter was built with. onResume puts that item's title in the activity's toolbar
 * title view.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapters.FrequenceAdapter;
import interfaces.RadioXdevelInterface;
import model.FeedItem;
import model.FrequencyItem;

/**
 * The station's broadcast frequencies: the list at the config's frequency item, shown with
 * FrequenceAdapter.
 */
public class FrequenciesFragment extends Fragment {

    public static final String TAG = FrequenciesFragment.class.getSimpleName();

    private RadioXdevelInterface listener;
    private final ArrayList<FrequencyItem> frequencies = new ArrayList<>();
    private FrequenceAdapter adapter;

    public FrequenciesFragment() {
        // Required empty public constructor
    }

    public static FrequenciesFragment newInstance() {
        return new FrequenciesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioXdevelInterface, and any other context makes attaching fail
        // with a RuntimeException. This sets the listener before onCreateView passes it on.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_frequencies, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.frequencies_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // The adapter starts on the empty field list, so rows appear only after the reply below
        // fills that list.
        adapter = new FrequenceAdapter(frequencies, listener);
        recyclerView.setAdapter(adapter);

        FeedItem frequencyItem = RadioTelveniaApplication.getRadioResult().getFrequencyItem();
        // The request is sent on each view creation, so coming back to this screen fetches the
        // list again.
        RadioTelveniaApplication.requestJson(frequencyItem.url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ArrayList<FrequencyItem> items = FrequencyItem.parseList(response);
                    // The adapter draws from the list it was given, so it is refilled in place.
                    frequencies.clear();
                    frequencies.addAll(items);
                    adapter.setFrequencies(items);
                } catch (JSONException e) {
                    // A reply that does not parse is only logged, and the list keeps its earlier
                    // entries (empty on the first load).
                    Log.e(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, with no retry and no message to the user.
                Log.e(TAG, error.toString());
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title))
                .setText(RadioTelveniaApplication.getRadioResult().getFrequencyItem().title);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's own reference is cleared; the adapter keeps the listener it was
        // given in onCreateView.
        listener = null;
    }
}
