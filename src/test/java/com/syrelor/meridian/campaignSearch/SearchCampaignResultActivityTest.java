/*
 * Tests the campaign search screen. A query submitted in the toolbar SearchView lists matches 10
 * rows per page, and scrolling near the end asks for the next page. A page shorter than that stops
 * further requests, and a failed page request is asked for again on the next scroll. A row whose
 * campaign has no featured image clears the image left in a reused view. The public search and
 * results helpers are also how CampaignDetailActivityTest reaches a campaign.
 */
package com.syrelor.meridian.campaignSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.syrelor.meridian.MainActivityTest;
import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.campaignDetail.CampaignDetailActivity;
import com.syrelor.meridian.litetuition.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchCampaignResultActivityTest extends PortalTest {

    /** Opens the search from the launcher and submits the query in the toolbar's SearchView. */
    public static Activity search(String query) throws Exception {
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_search_button);
        Activity search = Robolectric.buildActivity(SearchCampaignResultActivity.class, started(main)).setup().get();
        query(search, query);
        return search;
    }

    private static void query(Activity search, String query) {
        // The SearchView is the action view of a toolbar menu item. setQuery with submit set to
        // true sends the query as if the user had pressed search.
        Toolbar toolbar = (Toolbar) search.findViewById(R.id.search_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_action_search).getActionView()).setQuery(query, true);
    }

    public static RecyclerView results(Activity search) {
        return (RecyclerView) search.findViewById(R.id.campaign_search_result_recyclerview);
    }

    /** Scrolls down in small steps, as a finger does, until the list ends or gets new rows. */
    private static void scrollToEnd(RecyclerView list) {
        // The loop stops when the list cannot scroll further down, or when the adapter count
        // changes, meaning a page was appended. Each 40-pixel step is followed by idling the main
        // looper so that scroll listeners and replies run.
        int rows = list.getAdapter().getItemCount();
        while (list.canScrollVertically(1) && list.getAdapter().getItemCount() == rows) {
            list.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Scrolls down in small steps until the row at position comes into view. */
    private static void scrollUntilShown(RecyclerView list, int position) {
        // scrollBy lays out the rows it brings into view straight away, so the holder for position
        // appears without idling the looper.
        while (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollBy(0, 40);
        }
    }

    private static String text(RecyclerView list, int row, int id) {
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void queryListsMatchesAndScrollingLoadsPagesUntilAShortOne() throws Exception {
        Activity search = search("kit");
        RecyclerView list = results(search);
        // The first page holds 10 matching rows.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Math Kit for Curious Kids", text(list, 0, R.id.campaign_search_item_campaign_name));
        assertEquals("A box of hands-on puzzles that make fractions fun.", text(list, 0, R.id.campaign_search_item_campaign_blurb));

        // Page 2 is asked for once row 8, the second-to-last, comes into view
        scrollUntilShown(list, 8);
        // A count of 12 means page 2 added 2 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        // Page 2 held 2 rows, so no page 3 is asked for, even once the portal has one
        synchronized (portal.data()) {
            // Ten more campaigns, ids 20 to 29, all match "kit", so a page 3 would not be empty if
            // it were requested.
            for (int id = 20; id < 30; id++) {
                portal.data().getJSONArray("campaigns").put(new JSONObject().put("id", id).put("name", "Kit " + id));
            }
        }
        scrollToEnd(list);
        // Sleeping and then idling gives a page-3 request time to come back. A count still at 12
        // shows none was made.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Magnet Lab Kit", text(list, 11, R.id.campaign_search_item_campaign_name));

        // A query that matches nothing empties the list
        query(search, "no such campaign");
        // The same pause lets the new query's reply replace the rows; an empty reply leaves no
        // child views.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aFailedNextPageIsAskedForAgainOnTheNextScroll() throws Exception {
        RecyclerView list = results(search("kit"));
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // With the portal stopped, bringing row 8 into view asks for page 2, and that request
        // fails.
        portal.stop();
        scrollUntilShown(list, 8);
        // A condition that only checks the clock makes waitFor idle the main looper for about half
        // a second, which delivers the failure.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        // startPortal starts a fresh portal on the same port with the sample data. One more
        // 40-pixel scroll then asks for page 2 again.
        startPortal();
        list.scrollBy(0, 40);
        // Page 2's rows, not page 3's (there is none)
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aRowWithoutAFeaturedImageShowsNoneAndStillOpensItsCampaign() throws Exception {
        synchronized (portal.data()) {
            // The campaign at index 12, the only match for "mural", loses its files, so its row
            // has no featured image.
            portal.data().getJSONArray("campaigns").getJSONObject(12).put("files", new JSONArray());
        }
        Activity search = search("mural");
        RecyclerView list = results(search);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(list.getChildAt(0).performClick());
        assertEquals(CampaignDetailActivity.class.getName(), started(search).getComponent().getClassName());
        // A row view that showed a campaign with an image, reused for this one
        Activity other = search("kit");
        RecyclerView reused = results(other);
        waitFor(() -> reused.getChildCount() > 0 && image(reused) instanceof GlideDrawable);
        query(other, "mural");
        waitFor(() -> reused.getChildCount() == 1 && text(reused, 0, R.id.campaign_search_item_campaign_name).equals("Community Library Mural"));
        assertNull(image(reused));
    }

    private static Drawable image(RecyclerView list) {
        return ((ImageView) list.getChildAt(0).findViewById(R.id.campaign_search_item_featured_image)).getDrawable();
    }
}
