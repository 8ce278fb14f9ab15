package app.ui;

/**
 * The "ON DEMAND" section of the layout-4 dashboard: the on-demand catalogue the config gives (its
 * podcast item), shown by the podcast group screen that already shows such items.
 */
public class OnDemandFragment extends PodcastCategoryFragment {

    /**
     * Adds nothing to PodcastCategoryFragment; only the type is different.
     */
    public static OnDemandFragment newInstance() {
        return new OnDemandFragment();
    }
}
