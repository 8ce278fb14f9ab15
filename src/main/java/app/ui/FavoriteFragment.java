/*
 * Shows the saved favorite songs as a list or grid, deletes one on a left swipe and offers undo in
 * a snackbar. A static list is refilled from the application's favorites on view creation and on
 * every refreshList call, and the adapter shows that list. Deletion and restore go through the
 * Song itself; afterwards the list is reloaded and, 250 ms later, the radio tab's favorite icon is
 * refreshed. The host must implement RadioXdevelInterface.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.adapters.DividerItemDecoration;
import app.adapters.SongListAdapter;

import model.Song;

public class FavoriteFragment extends Fragment {
   public static final String TAG = FavoriteFragment.class.getSimpleName();
   /**
    * Static, so the list and the adapter are shared by all instances; each onCreateView clears and
    * refills the list and replaces the adapter.
    */
   private static ArrayList<Song> favorites = new ArrayList<>();
   private static SongListAdapter adapter;
   private RadioXdevelInterface listener;
   private String mParam1;
   private String mParam2;
   private View rootView;
   private SwipeRefreshLayout swipeRefreshLayout;
   private RecyclerView recyclerView;
   private int spanCount = 1;
   ItemTouchHelper itemTouchHelper;
   /**
    * Only left swipes (ItemTouchHelper.LEFT) delete. Drag is disabled (0),
    * and onMove always returns false.
    */
   ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
         return false;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
         removeFavorite(viewHolder);
      }
   };

   public static FavoriteFragment newInstance() {
      return new FavoriteFragment();
   }

   private void refreshPlayerDelayed() {
      // The handler uses the calling thread's looper. A missing radio fragment or a cleared host
      // ends as a logged NullPointerException.
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            try {
               PlayFragment playFragment = (PlayFragment)listener.getFragmentAt(MainActivity.TAB_RADIO);
               playFragment.updateFavoriteIcon();
            } catch (NullPointerException e) {
               Log.e(TAG, e.toString());
            }

         }
      }, 250L);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof RadioXdevelInterface) {
         this.listener = (RadioXdevelInterface)context;
      } else {
         throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.getArguments() != null) {
         this.mParam1 = this.getArguments().getString("param1");
         this.mParam2 = this.getArguments().getString("param2");
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
      // The empty-message card is visible exactly when there are no favorites; refreshList repeats
      // this check.
      if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
         this.rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
      } else {
         this.rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
      }

      Context context = this.rootView.getContext();
      int columns = MainActivity.layoutMode;
      LinearLayoutManager layoutManager;
      // A layoutMode of 0 or 1 gives a single-column list, and larger values give a grid with that
      // many columns. GridLayoutManager extends LinearLayoutManager, so both fit one variable.
      if (columns <= 1) {
         layoutManager = new LinearLayoutManager(context);
      } else {
         layoutManager = new GridLayoutManager(context, columns);
      }

      favorites.clear();
      favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
      adapter = new SongListAdapter(favorites, this.listener);
      this.recyclerView = this.rootView.findViewById(R.id.favorite_list_recycler_view);
      this.swipeRefreshLayout = this.rootView.findViewById(R.id.favorite_list_swipe_refresh_layout);
      this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            refreshList();
            swipeRefreshLayout.setRefreshing(false);
         }
      });
      this.recyclerView.setLayoutManager(layoutManager);
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      layoutManager.scrollToPosition(0);
      this.itemTouchHelper = new ItemTouchHelper(this.swipeCallback);
      this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            // The adapter is attached 50 ms later, after the layout manager and touch helper are
            // in place.
            recyclerView.setAdapter(adapter);
         }
      }, 50L);
      this.recyclerView.addItemDecoration(new DividerItemDecoration());
      return this.rootView;
   }

   @Override
   public void onDetach() {
      super.onDetach();
   }

   public void removeFavorite(RecyclerView.ViewHolder viewHolder) {
      try {
         final Song song = favorites.get(viewHolder.getAdapterPosition());
         // The position is kept so that undo can put the song back at the same index.
         final Integer position = viewHolder.getAdapterPosition();
         // The snackbar shows only if the delete succeeded. A failed delete or a stale position
         // (IndexOutOfBoundsException) reloads the list, so a swiped row comes back.
         if (song.delete(this.getContext())) {
            this.refreshList();
            Snackbar snackbar = Snackbar.make(this.getView(), this.getString(R.string.song_removed) + "        |", Snackbar.LENGTH_LONG);
            TextView snackbarText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            snackbar.setAction(R.string.undo_snack_msg, new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // Restore goes through the host cast to Context. Only a successful restore
                  // refreshes the list and the player icon again.
                  if (song.restore((Context) listener, position)) {
                     refreshList();
                     refreshPlayerDelayed();
                  }

               }
            }).show();
            this.refreshPlayerDelayed();
         } else {
            this.refreshList();
         }
      } catch (IndexOutOfBoundsException e) {
         Log.e(TAG, e.toString());
         this.refreshList();
      }

   }

   /**
    * Attaching null detaches the helper, which turns swipe-to-delete off until it is attached
    * again.
    */
   public void setSwipeEnabled(Boolean enabled) {
      if (enabled) {
         this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
      } else {
         this.itemTouchHelper.attachToRecyclerView(null);
      }

   }

   public void refreshList() {
      favorites.clear();
      favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
      // The check reads the application's favorites directly, so it agrees with the list refilled
      // just above.
      if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
         this.rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
      } else {
         this.rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
      }

      try {
         // When no adapter has been created yet, the NullPointerException is logged and only the
         // message card changes.
         adapter.replaceSongs(favorites);
      } catch (NullPointerException e) {
         Log.e(TAG, e.toString());
      }

   }
}
