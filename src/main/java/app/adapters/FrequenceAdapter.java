/*
 * Turns a list of frequency entries into RecyclerView rows, each showing a description and a
 * frequency value. Position lookup, item count and binding all read the frequencies reference.
 * setFrequencies swaps that reference and then calls notifyDataSetChanged. Each holder takes its
 * text colors from static MainActivity fields and, in TV mode, stacks its two text views
 * vertically.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import model.FrequencyItem;

public class FrequenceAdapter extends RecyclerView.Adapter<FrequenceAdapter.FrequenceViewHolder> {

    private ArrayList<FrequencyItem> frequencies;
    private final RadioXdevelInterface host;

    private ArrayList<FrequencyItem> items = new ArrayList<>();


    /**
     * Keeps the caller's list by reference. Rows are drawn from frequencies, the list that
     * setFrequencies hands over.
     */
    public FrequenceAdapter(ArrayList<FrequencyItem> frequencies, RadioXdevelInterface host) {
        this.frequencies = frequencies;
        this.host = host;
        items.addAll(frequencies);
    }

    @Override
    public void onBindViewHolder(final FrequenceViewHolder holder, int position) {

        holder.bind(frequencies.get(position));
    }

    @Override
    public FrequenceViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_frequence_item, parent, false);
        return new FrequenceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Counts frequencies, not items. The two hold the same entries after construction and
        // after each setFrequencies.
        return frequencies.size();
    }

    /**
     * Shows the given list from now on, then requests a full rebind.
     */
    public void setFrequencies(ArrayList<FrequencyItem> frequencyItems) {

        frequencies = frequencyItems;
        items.clear();
        items.addAll(frequencyItems);
        // A full data-set change rebinds every visible row, with no per-item animation.
        notifyDataSetChanged();
    }

    public class FrequenceViewHolder extends RecyclerView.ViewHolder {

        FrequencyItem frequence;
        final View itemView;

        final AppCompatTextView descView;
        final AppCompatTextView freqView;

        FrequenceViewHolder(View view) {
            super(view);
            itemView = view;
            descView = view.findViewById(R.id.frequence_desc_textview);
            freqView = view.findViewById(R.id.frequence_freq_textview);

            // Colors are read once, when the holder is created. A later change to these static
            // fields reaches only holders built afterwards.
            descView.setTextColor(MainActivity.accentColor);
            freqView.setTextColor(MainActivity.dividerColor);

            // In TV mode the row layout switches to vertical, stacking the two text views.
            if (MainActivity.isTvMode()) {
                ((LinearLayout)view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }
        }

        void bind(FrequencyItem frequence) {

            // The bound item is kept so toString can name it.
            this.frequence = frequence;
            descView.setText(frequence.description);
            freqView.setText(frequence.frequency);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + frequence.description + " " + frequence.frequency + "'";
        }
    }
}
