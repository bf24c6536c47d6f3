/*
 * Drives QuestionActivity against the in-memory test server, where "asker" has created a question
 * before each test. The tests show that question with its answers, then page, filter by poster,
 * reorder, reply to and collect it. Helpers open the activity for a question id, wait for a row
 * count, and read or click views inside RecyclerView rows. Row 0 holds the question itself and
 * each later row holds one answer. Every check that depends on a server reply waits through
 * Stand.until before asserting.
 */
package com.jalmeza.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmeza.dream.R;
import com.jalmeza.dream.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {

    private ApiServer server;
    private QuestionActivity activity;
    private RecyclerView recyclerView;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // The question comes from the token "asker", so the viewer "me" counts as a different
        // user; start() has cleared the server, so the question gets id 1, which every test opens.
        Stand.signIn("me");
        Stand.post("asker", "/questions/create.json", Map.of("content", "昨晚梦见自己在云上奔跑", "tag", "梦境"));
    }

    /**
     * Always answers question 1; the token decides which user the server credits the answer to,
     * and the poster filter later relies on that.
     */
    private static void answer(String token, String content) throws Exception {
        Stand.post(token, "/questions/answer_create.json", Map.of("question_id", "1", "content", content));
    }

    private void open(String questionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("questionId", questionId);
        activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        recyclerView = activity.findViewById(R.id.recyclerView);
    }

    /**
     * Waits for the adapter count and also for row 0 to have a view holder, because text() and
     * click() read views from bound holders and would get null before layout.
     */
    private void rows(final int rows) throws Exception {
        Stand.until(() -> recyclerView.getAdapter().getItemCount() == rows && recyclerView.findViewHolderForAdapterPosition(0) != null);
    }

    private String text(int position, int id) {
        return ((TextView) recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a control in the question row (position 0), then waits for the list to reach the
     * expected size.
     */
    private void click(int id, int rows) throws Exception {
        recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(id).performClick();
        rows(rows);
    }

    @Test
    public void readsPagesFiltersAndOrdersAnswers() throws Exception {
        answer("other", "回答1");
        answer("asker", "回答2");
        open("1");
        // Three rows: the question plus two answers. Row 1 is floor 1, and row 2 is the asker's
        // own answer, "回答2".
        rows(3);
        assertEquals("昨晚梦见自己在云上奔跑", text(0, R.id.itemContent));
        assertEquals("2 回复", text(0, R.id.itemCount));
        assertEquals("1楼", text(1, R.id.itemFloor));
        assertEquals("回答2", text(2, R.id.itemContent));

        // Adds twenty more answers, making 22 in all, so a refresh now returns more than one page
        // holds.
        for (int i = 3; i <= 22; i++) {
            answer("other", "回答" + i);
        }
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it out
        // lets the test trigger a refresh directly, and the test reuses it later after the
        // activity has been replaced.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        listener.onRefresh();
        // 21 rows: the question plus a first page of 20 answers, while the header count already
        // shows all 22.
        rows(21);
        assertEquals("22 回复", text(0, R.id.itemCount));
        // Scrolling far past the end loads the next page with the remaining two answers, giving 23
        // rows.
        recyclerView.scrollBy(0, 100000);
        Stand.until(() -> recyclerView.getAdapter().getItemCount() == 23);
        recyclerView.scrollToPosition(0);
        rows(23);

        // itemPoster keeps only the asker's answers, so 2 rows remain: the question and "回答2".
        // itemAll returns to 21 rows, and itemOrder reverses the order so that the newest answer,
        // floor 22, comes first.
        click(R.id.itemPoster, 2);
        assertEquals("回答2", text(1, R.id.itemContent));
        click(R.id.itemAll, 21);
        click(R.id.itemOrder, 21);
        Stand.until(() -> "回答22".equals(text(1, R.id.itemContent)));
        assertEquals("22楼", text(1, R.id.itemFloor));

        // Taken from the first activity before open() replaces it, so the later refresh acts on
        // that activity's layout.
        final SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // No question has id 99, so the activity is expected to finish.
        open("99");
        Stand.until(() -> activity.isFinishing());

        // With no active network, the refresh must still end with the spinner turned off.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        swipe.setRefreshing(true);
        listener.onRefresh();
        Stand.until(() -> !swipe.isRefreshing());
    }

    @Test
    public void repliesWithChecksAndBan() throws Exception {
        open("1");
        rows(1);
        EditText reply = activity.findViewById(R.id.replyContent);
        // Each pair is an input and the toast it must produce: empty, under 3 characters, over
        // 1000 characters, and containing an emoji.
        String[][] refused = {{"", "请输入回复内容"}, {"好梦", "回复内容不能少于3个字"},
                {"梦".repeat(1001), "回复内容不能大于1000个字"}, {"好梦😀好梦", "回复内容中不能输入表情"}};
        for (String[] each : refused) {
            reply.setText(each[0]);
            activity.findViewById(R.id.replySubmit).performClick();
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused replies reached the server, so answer_count is still 0.
        assertEquals(0, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("answer_count"));

        reply.setText("我也做过这样的梦");
        activity.findViewById(R.id.replySubmit).performClick();
        rows(2);
        assertEquals("", reply.getText().toString());
        assertEquals("我也做过这样的梦", text(1, R.id.itemContent));
        // The test server records every path asked for without TLS, so this checks that the answer
        // was sent over HTTPS.
        assertFalse(server.plain.contains("/questions/answer_create.json"));

        // Tapping an answer row makes the next reply refer to that floor, which the hint shows.
        recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("回复1楼", reply.getHint().toString());
        reply.setText("同感，同感");
        activity.findViewById(R.id.replySubmit).performClick();
        rows(3);
        assertEquals("2楼", text(2, R.id.itemFloor));
        // The new answer is floor 2 and quotes the floor and content of the answer it replied to.
        assertEquals("回复1楼：我也做过这样的梦", text(2, R.id.itemAnswered));

        // After the ban the server refuses with error_code 20001, and the activity shows that as a
        // toast; answer_count staying at 2 shows that nothing was added.
        server.ban("me");
        reply.setText("再回复一次");
        activity.findViewById(R.id.replySubmit).performClick();
        Stand.until(() -> "您已被禁止，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("answer_count"));
    }

    /**
     * The collect menu item's icon reflects the question's collect flag. Each selection toggles
     * the flag on the server, which is then read back through question.json for the viewer "me".
     */
    @Test
    public void menuStarCollectsAndUncollects() throws Exception {
        open("1");
        rows(1);
        assertEquals(R.drawable.ic_star_no, star());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_collect));
        Stand.until(() -> star() == R.drawable.ic_star_on);
        assertEquals(1, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("collect"));
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_collect));
        Stand.until(() -> star() == R.drawable.ic_star_no);
        assertEquals(0, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("collect"));
    }

    /**
     * Returns the drawable resource the collect item's icon was created from.
     */
    private int star() {
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_collect).getIcon()).getCreatedFromResId();
    }
}
