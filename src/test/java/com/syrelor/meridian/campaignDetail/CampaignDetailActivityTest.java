/*
 * Reaches the campaign detail screen the way a user does, by searching from the launcher and
 * tapping a result. It then checks what the screen shows and the intents its buttons and reward
 * rows start, and follows those intents into the FAQ, updates and comments screens. The helpers
 * chain together: openDetail returns the detail activity, startedBy clicks a view and checks the
 * class of the next started intent, and open builds the target screen from that intent. Tests that
 * need other data change the portal's JSON before opening, holding the lock on that JSON object
 * while they do.
 */
package com.syrelor.meridian.campaignDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.campaignSearch.SearchCampaignResultActivityTest;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.pledge.PledgeActivity;
import com.syrelor.meridian.user.ProfileActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class CampaignDetailActivityTest extends PortalTest {

    /** Searches for the name from the launcher and taps the first result. */
    private static Activity openDetail(String name) throws Exception {
        Activity search = SearchCampaignResultActivityTest.search(name);
        RecyclerView list = SearchCampaignResultActivityTest.results(search);
        // Results arrive through Volley replies, so the test polls until the first row has a view
        // holder before clicking it.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent the row click started carries the campaign into the detail activity built
        // here.
        return Robolectric.buildActivity(CampaignDetailActivity.class, started(search)).setup().get();
    }

    /** Clicks the view and returns the intent it started, checking the screen. */
    private static Intent startedBy(Activity activity, View view, Class<?> screen) {
        // started removes the intent it returns, so each call sees only what this click started. A
        // click that starts nothing leaves intent null, and the next line then fails.
        assertTrue(view.performClick());
        Intent intent = started(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Activity open(Activity activity, int id, Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, startedBy(activity, activity.findViewById(id), screen)).setup().get();
    }

    @Test
    public void tappedResultShowsItsCampaignAndStartsItsScreens() throws Exception {
        synchronized (portal.data()) {
            // The first campaign's creator_id is set to 3 before the search, so the creator button
            // can be checked against a known id further down.
            portal.data().getJSONArray("campaigns").getJSONObject(0).put("creator_id", 3);
        }
        Activity detail = openDetail("Math");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Math Kit for Curious Kids", text(screen, R.id.campaign_detail_name));
        assertEquals("A box of hands-on puzzles that make fractions fun.", text(screen, R.id.campaign_detail_blurb).trim());
        assertEquals("6% funded", text(screen, R.id.campaign_detail_funded));
        assertEquals("days to go", text(screen, R.id.campaign_detail_time_label));
        ImageView image = (ImageView) detail.findViewById(R.id.campaign_detail_featured_image);
        // The featured image loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        waitFor(() -> image.getDrawable() != null);

        Intent faq = startedBy(detail, screen.findViewById(R.id.campaign_detail_faq_button), CampaignFaqActivity.class);
        // The FAQ screen receives the FAQs as a JSON array string, here with two entries. The
        // updates and comments screens receive only the campaign id, 1.
        assertEquals(2, new JSONArray(faq.getStringExtra("campaign_faqs")).length());
        Intent updates = startedBy(detail, screen.findViewById(R.id.campaign_detail_updates_button), CampaignUpdatesActivity.class);
        assertEquals(1, updates.getIntExtra("campaign_id", -1));
        Intent comments = startedBy(detail, screen.findViewById(R.id.campaign_detail_comments_button), CommentActivity.class);
        assertEquals(1, comments.getIntExtra("campaign_id", -1));
        Intent creator = startedBy(detail, screen.findViewById(R.id.campaign_detail_creator_button), ProfileActivity.class);
        // 3 is the creator_id written at the start of this test.
        assertEquals(3, creator.getIntExtra("user_id", -1));
        Intent free = startedBy(detail, screen.findViewById(R.id.campaign_detail_pledge_button), PledgeActivity.class);
        assertEquals(1, free.getIntExtra("campaign_id", -1));
        // The free-amount pledge intent carries no pledge level; the campaign id and currency code
        // are enough.
        assertEquals("USD", free.getStringExtra("currency_iso"));

        // Child 1 of the rewards layout is the second reward row, whose pledge level id is 2.
        View fullKit = ((ViewGroup) detail.findViewById(R.id.campaign_detail_rewards_layout)).getChildAt(1);
        assertEquals("Full Kit", text(fullKit, R.id.reward_item_title));
        assertEquals("The boxed kit, shipped to you.", text(fullKit, R.id.reward_item_description));
        Intent reward = startedBy(detail, fullKit, PledgeActivity.class);
        assertEquals(1, reward.getIntExtra("campaign_id", -1));
        assertEquals(2, reward.getIntExtra("pledge_level_id", -1));
        assertEquals("Full Kit", reward.getStringExtra("reward_title"));
        assertEquals("The boxed kit, shipped to you.", reward.getStringExtra("reward_description"));
        assertEquals("USD", reward.getStringExtra("currency_iso"));
        // The intent also carries every reward as a JSON string. Index 1 is the same second
        // reward, which has three shipping options.
        assertEquals(3, new JSONArray(reward.getStringExtra("rewards")).getJSONObject(1).getJSONArray("shipping").length());
    }

    @Test
    public void endedCampaignShowsTimeAgoAndOffersNoPledge() throws Exception {
        Activity detail = openDetail("Paper Rocket");
        // An ended campaign shows its time as past, hides the pledge button, and gives reward rows
        // a click that starts nothing.
        assertEquals("100% funded", text(detail, R.id.campaign_detail_funded));
        assertEquals("days ago", text(detail, R.id.campaign_detail_time_label));
        assertEquals(View.GONE, detail.findViewById(R.id.campaign_detail_pledge_button).getVisibility());
        View rocketPack = ((ViewGroup) detail.findViewById(R.id.campaign_detail_rewards_layout)).getChildAt(0);
        assertEquals("Rocket Pack", text(rocketPack, R.id.reward_item_title));
        rocketPack.performClick();
        // started returns null because the reward row's click started no activity.
        assertNull(started(detail));
    }

    @Test
    public void faqListsEachQuestionAndAnswer() throws Exception {
        Activity faq = open(openDetail("Math"), R.id.campaign_detail_faq_button, CampaignFaqActivity.class);
        RecyclerView list = (RecyclerView) faq.findViewById(R.id.campaign_faq_list);
        // Two rows means both FAQ entries are bound; child 1 holds the second question and its
        // answer.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("When does it ship?", text(list.getChildAt(1), R.id.campaign_detail_faq_question));
        assertEquals("About two months after the campaign ends.", text(list.getChildAt(1), R.id.campaign_detail_faq_answer));
    }

    @Test
    public void updatesShowTheirTitlesDatesAndMessages() throws Exception {
        Activity updates = open(openDetail("Math"), R.id.campaign_detail_updates_button, CampaignUpdatesActivity.class);
        WebView web = (WebView) updates.findViewById(R.id.webview_updates);
        // The updates come from a request, so the test polls until the page HTML has been passed
        // to loadDataWithBaseURL. Each update appears in the HTML as an h2 title followed by a
        // paragraph that starts with its date.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>We are live!</h2><p>Mon Jan 05 10:00:00"));
        assertTrue(html, html.contains("<h2>Prototype photos</h2><p>Wed Feb 11 16:30:00"));
        assertTrue(html, html.contains("<p>The first boxes came back from the printer.</p>"));
        // The host has no browser engine: tell the page's client it finished loading
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        // After onPageFinished, the screen must show the WebView and hide its progress bar.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, updates.findViewById(R.id.updates_progress_bar).getVisibility());
    }

    @Test
    public void loggedInCommentIsPostedAndTheListReloadsWithIt() throws Exception {
        // Logging in first stores the token. Compared with the logged-out test below, that token
        // is what separates the visible comment input from the hidden one.
        logIn("ben@example.com", "secret2");
        Activity comments = open(openDetail("Math"), R.id.campaign_detail_comments_button, CommentActivity.class);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comment_recyclerview);
        waitFor(() -> list.getChildCount() == 2);
        View ana = list.getChildAt(1);
        assertEquals("Ana Rivera", text(ana, R.id.comment_user_name));
        assertEquals("Thanks Ben, he will love it.", text(ana, R.id.comment_content));
        // The second row's commenter has a picture, which loads asynchronously, so the test polls
        // for its drawable.
        waitFor(() -> ((ImageView) ana.findViewById(R.id.comment_person_image)).getDrawable() != null);
        // Ben has no picture: his row shows the placeholder
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.comment_person_image)).getDrawable() != null);

        // This first tap happens while the field is still empty. The log check at the end shows
        // that it sent nothing.
        click(comments, R.id.comment_add_new);
        type(comments, R.id.comment_new_edit, "Ordered two!");
        click(comments, R.id.comment_add_new);
        // After the post, the list reloads from the portal, so the new comment appears as a third
        // row. The field is then cleared and a confirmation snackbar is shown.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Ben Okafor", text(list.getChildAt(2), R.id.comment_user_name));
        assertEquals("Ordered two!", text(list.getChildAt(2), R.id.comment_content));
        assertEquals("", text(comments, R.id.comment_new_edit));
        assertEquals("Comment sent", text(comments, android.support.design.R.id.snackbar_text));
        // The stand-in refuses an empty comment; the app logs such a refusal, so none means none was sent
        assertTrue(ShadowLog.getLogsForTag("Comment send").isEmpty());
    }

    @Test
    public void loggedOutCommentsShowWithoutSending() throws Exception {
        // No login is done here, so comments still load but the input field and the send button
        // stay GONE.
        Activity comments = open(openDetail("Math"), R.id.campaign_detail_comments_button, CommentActivity.class);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comment_recyclerview);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, comments.findViewById(R.id.comment_new_edit).getVisibility());
        assertEquals(View.GONE, comments.findViewById(R.id.comment_add_new).getVisibility());
    }
}
