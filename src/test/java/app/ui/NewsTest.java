package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.TreeMap;

import app.adapters.NewsAdapter;
import app.extras.AppUtils;
import app.text.HtmlTextUtils;
import host.AppRunner;
import host.StartApp;
import host.Station;
import model.NewsItem;

@RunWith(AppRunner.class)
public class NewsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void categoriesStoriesAndDetails() {
        // Dates are formatted in the default zone, so UTC fixes the shown days. The default is
        // JVM-wide and stays set for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = PageScreens.start();
        String link = main.getString(R.string.backend_base_url) + "data/pages/about.html";
        PageScreens.tap(main, "News");
        PageScreens.await(main, "Sport");
        assertTrue(StartApp.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("News", "Local", "Music")));

        // one category's stories with their dates (feed times are on the 24-hour clock); a story opens its link.
        // A list made at the same moment (before either shows its rows) keeps its own stories.
        NewsItem other = new NewsItem();
        other.title = "Another story";
        TreeMap<String, ArrayList<NewsItem>> others = new TreeMap<>();
        others.put("News", new ArrayList<>(Arrays.asList(other)));
        View musicRow = PageScreens.await(main, "Music");
        while (!musicRow.hasOnClickListeners()) musicRow = (View) musicRow.getParent();
        // This is a direct click with no idle, so both lists exist before either binds its rows.
        musicRow.performClick();
        main.showFragment(NewsListFragment.newInstance(others, 0, ""));
        PageScreens.await(main, "Another story");
        // Back returns to the Music list.
        PageScreens.tap(main.findViewById(R.id.back_imagebutton));
        PageScreens.await(main, "Wednesday 6 March 2024");
        PageScreens.tap(main, "Summer festival line-up announced");
        Intent open = PageScreens.started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());
        PageScreens.scroll(main, R.id.news_list_recycler_view, 1);
        PageScreens.await(main, "Thursday 7 March 2024");
        PageScreens.tap(main, "Harbour Street band on tour");
        // Null: this story has no link, so tapping it starts nothing.
        assertNull(PageScreens.started());

        // a story's page, as the news lists open it in the pager: title, date, text; share only with a link
        Fragment list = main.getFragmentAt(MainActivity.TAB_MENU).getChildFragmentManager().findFragmentByTag(NewsListFragment.TAG);
        // "param1" is the key the list fragment keeps its category map under. Reading it back
        // gives the stories it was given.
        ArrayList<NewsItem> music = ((TreeMap<String, ArrayList<NewsItem>>) list.getArguments().getSerializable("param1")).get("Music");
        // The pager opens on the second story, the one without a link, as the next two checks
        // show.
        main.showFragment(NewsPagerFragment.newInstance(music, 1, -1, "", ""));
        // The share icon is expected INVISIBLE specifically, not GONE.
        assertEquals(View.INVISIBLE, PageScreens.beside(main, "The Tin Lanterns play twelve cities this spring.", R.id.news_details_share_imageview).getVisibility());
        // beside() picks the date in this story's page. The pager keeps neighbouring pages that
        // use the same ids.
        assertTrue(PageScreens.beside(main, "Harbour Street band on tour", R.id.news_details_date_textview).isShown());
        ((ViewPager) main.findViewById(R.id.news_details_pager)).setCurrentItem(0);
        StartApp.idle(300);
        PageScreens.await(main, "Wednesday 6 March 2024");
        PageScreens.tap(PageScreens.beside(main, "Five days of concerts in the park.", R.id.news_details_share_imageview));
        Intent share = PageScreens.started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a new line and the story's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
    }

    @Test
    public void eventsFeedOpensItsOnlyListAtOnce() {
        MainActivity main = PageScreens.start();
        PageScreens.tap(main, "Events");
        // one category: its list opens at once, without the category bar, each event with its date and tag
        PageScreens.await(main, "Saturday 16 March, 21:00");
        PageScreens.await(main, "musica");
        // isShown() is false whether the bar or any of its parents is hidden.
        assertFalse(main.findViewById(R.id.news_list_category_title_layout).isShown());
        PageScreens.scroll(main, R.id.news_list_recycler_view, 1);
        PageScreens.await(main, "Charity run");
        PageScreens.await(main, "sport");

        // a list handed over anew shows; a row that hid what one event lacks shows it for the next
        NewsAdapter adapter = (NewsAdapter) ((RecyclerView) main.findViewById(R.id.news_list_recycler_view)).getAdapter();
        NewsItem bare = new NewsItem();
        // An item with no title, date or tag.
        adapter.setItems(new ArrayList<>(Arrays.asList(bare)));
        // The return value is not checked here; the assertion below reports a failure.
        StartApp.waitUntil(5_000, () -> PageScreens.find(main.getWindow().getDecorView(), "Charity run") == null);
        assertNull(PageScreens.find(main.getWindow().getDecorView(), "Charity run"));
        NewsItem openDay = new NewsItem();
        openDay.title = "Open day";
        openDay.eventDate = "Monday 1 April, 10:00";
        openDay.categoryMarkup = "{\"content\":\"radio\",\"rel\":\"tag\"}";
        // The next item binds into the row that hid the bare one's fields. Its date and tag must
        // show again.
        adapter.setItems(new ArrayList<>(Arrays.asList(openDay)));
        PageScreens.await(main, "Open day");
        PageScreens.await(main, "Monday 1 April, 10:00");
        PageScreens.await(main, "radio");
    }

    @Test
    @Station("news-empty")
    public void emptyFeedShowsNoCategories() {
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_MENU);
        PageScreens.tap(main, "News");
        SwipeRefreshLayout refresh = main.findViewById(R.id.news_category_list_swipe_refresh_layout);
        StartApp.waitUntil(10_000, () -> !refresh.isRefreshing());
        // Refreshing must stay off after a further idle, not only at the first poll.
        StartApp.idle(500);
        assertFalse(refresh.isRefreshing());
        // Zero rows, and the title still reads News.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.news_category_list_recycler_view)).getAdapter().getItemCount());
        assertEquals("News", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    @Test
    public void feedTextAndHtmlRules() throws Exception {
        // the feed text as the news screen reads it: a byte order mark and white space around it are fine
        assertEquals("A", NewsItem.parseCategorized(AppUtils.parseJson("\uFEFF {\"items\": [{\"title\": \"A\"}]}\n"), false).get("News").get(0).title);
        // text that is no JSON object gives an empty object, so the parser reports the missing items
        for (String bad : new String[]{null, "", "<html>down</html>", "[{\"title\": \"A\"}]"}) {
            assertEquals(0, AppUtils.parseJson(bad).length());
        }
        // HTML to text: paragraphs and breaks become new lines, entities characters, images U+FFFC, ends trimmed
        assertEquals("One & two\n\nThree\nfour\n\n\uFFFC", AppUtils.htmlToText(" <p>One &amp; two</p><p>Three<br>four</p><img src=\"x.png\"> "));
        assertEquals("", AppUtils.htmlToText(null));
        // the dates and tags of the news lists
        assertEquals("Tue 5&6 \u00e8", HtmlTextUtils.cleanText("<b>Tue</b>&nbsp;5&amp;6 &egrave;\n"));
        assertEquals("musica", HtmlTextUtils.extractBetween("{\"content\":\"musica\",\"rel\":\"tag\"}", "\"content\":\"", "\",\"rel\":"));
        // A missing start marker gives "", not null.
        assertEquals("", HtmlTextUtils.extractBetween("{\"rel\":\"tag\"}", "\"content\":\"", "\",\"rel\":"));
    }

    @Test
    @Station("layout4")
    public void theMenusNewsAfterAnotherFeedShowTheNewsCategories() {
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_MENU);
        PageScreens.tap(main, "EVENTS");
        PageScreens.await(main, "Saturday 16 March, 21:00");
        PageScreens.tap(main.findViewById(R.id.back_imagebutton));
        // the menu's news (the station's own feed) opened just after: its categories, not the events
        PageScreens.tap(main, "LAST SONGS");
        // News opened right after Events must load its own feed rather than reuse the events.
        PageScreens.tap(main, "News");
        PageScreens.await(main, "Sport");
    }
}
