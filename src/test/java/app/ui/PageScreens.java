package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radioxdevel.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.StartApp;

/** What the page tests share: start the app, find a text on screen, tap it as a user does, see what it started. */
final class PageScreens {

    static MainActivity start() {
        // The permission is granted before launch, so the app starts already holding it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return (MainActivity) StartApp.launchMain();
    }

    /** Shows the main screen's tab as the tab bar does. */
    static void tab(MainActivity main, int index) {
        main.selectTabIndex(index);
        // The switch may land later; the extra idle lets the tab's fragment lay out.
        StartApp.waitUntil(5_000, () -> main.getCurrentTab() == index);
        StartApp.idle(500);
    }

    /** Scrolls a list as a finger does, so the row at the position shows. */
    static void scroll(MainActivity main, int listId, int position) {
        ((RecyclerView) main.findViewById(listId)).scrollToPosition(position);
        StartApp.idle(300);
    }

    /** Waits for a shown text view with this text (anywhere in the window, scrolled off or not). */
    static View await(MainActivity main, String text) {
        // The wait's result is not checked; the assertion below names the missing text.
        StartApp.waitUntil(10_000, () -> find(main.getWindow().getDecorView(), text) != null);
        View view = find(main.getWindow().getDecorView(), text);
        assertNotNull("shown: " + text, view);
        return view;
    }

    /** Taps the text's own click target: the nearest view around it that takes taps. */
    static void tap(MainActivity main, String text) {
        // Each level searches its whole subtree, so a clickable sibling can win over a clickable
        // parent. If nothing in the window is clickable, getParent() reaches a non-View and the
        // cast throws.
        for (View around = await(main, text); ; around = (View) around.getParent()) {
            View target = clickable(around);
            if (target != null) {
                tap(target);
                return;
            }
        }
    }

    /** Taps the view; started() then tells what this tap started. */
    static void tap(View view) {
        // Clearing first keeps started() from returning an intent from an earlier tap.
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        view.performClick();
        StartApp.idle(300);
    }

    /** The next activity the app started, the chooser's inner intent for a chooser; null if none. */
    static Intent started() {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser is unwrapped, so callers check the real SEND or VIEW intent.
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    static View find(View root, String text) {
        // A view that is not shown hides its whole subtree, so hidden branches are skipped.
        if (!root.isShown()) return null;
        // The match is exact and case-sensitive, after trimming surrounding white space.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The view with this id in the same page as the text (the text's nearest enclosing view that holds one). */
    static View beside(MainActivity main, String text, int id) {
        for (View around = await(main, text); ; around = (View) around.getParent()) {
            // Pager pages reuse ids, so the nearest ancestor holding the id is the text's own
            // page. This fails at the window root, as tap() does.
            if (around.findViewById(id) != null) return around.findViewById(id);
        }
    }

    /** What a pull on the list calls: the refresh layout's own listener. */
    static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // "mListener" is a private field of SwipeRefreshLayout. This lookup breaks if the library
        // renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }

    private static View clickable(View root) {
        // Either a listener or plain clickability counts as a target.
        if (root.hasOnClickListeners() || root.isClickable()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
