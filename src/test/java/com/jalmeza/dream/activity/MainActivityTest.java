package com.jalmeza.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeza.dream.R;
import com.jalmeza.dream.Stand;
import com.jalmeza.dream.adapter.TagQuestionAdapter;
import com.jalmeza.dream.bean.Question;
import com.jalmeza.dream.service.MessagesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        Stand.signIn("me");
    }

    /**
     * Questions are numbered from 1 in posting order. Example: ask(2, "梦境") posts "梦境第1个问题" and
     * then "梦境第2个问题".
     */
    private static void ask(int count, String tag) throws Exception {
        for (int i = 1; i <= count; i++) {
            Stand.post("other", "/questions/create.json", Map.of("content", tag + "第" + i + "个问题", "tag", tag));
        }
    }

    private static RecyclerView list(String tag) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (tag != null) {
            intent.putExtra("tag", tag);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // A first child means the first page has arrived and been laid out.
        Stand.until(() -> recyclerView.getChildCount() > 0);
        return recyclerView;
    }

    private static TextView text(RecyclerView recyclerView, int position, int id) {
        // The row must be laid out, because findViewHolderForAdapterPosition returns null for a
        // row that is not.
        return (TextView) recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsQuestionsNewestFirstAndPages() throws Exception {
        // 25 questions are more than one page of 20, so the first load shows 20 and paging has to
        // fetch the rest.
        ask(25, "梦境");
        final RecyclerView recyclerView = list(null);
        // Newest comes first: the 25th question posted is row 0.
        assertEquals("梦境第25个问题", text(recyclerView, 0, R.id.itemContent).getText().toString());
        assertEquals("梦境第24个问题", text(recyclerView, 1, R.id.itemContent).getText().toString());
        assertEquals("0 回复", text(recyclerView, 0, R.id.itemCount).getText().toString());
        assertTrue(text(recyclerView, 0, R.id.itemTime).getText().toString().endsWith("秒钟前"));
        assertEquals(20, recyclerView.getAdapter().getItemCount());

        // A large downward scroll brings the last row into view, which meets the listener's
        // conditions and loads page 2 with the remaining 5 questions.
        recyclerView.scrollBy(0, 100000);
        Stand.until(() -> recyclerView.getAdapter().getItemCount() == 25);
    }

    @Test
    public void opensAndCollectsAQuestion() throws Exception {
        ask(1, "白日梦");
        // The loop runs for the full list and for the 白日梦 list. In the tag list the header is row
        // 0, so the question is at row 1.
        for (String tag : new String[]{null, "白日梦"}) {
            final RecyclerView recyclerView = list(tag);
            final int row = tag == null ? 0 : 1;
            Stand.until(() -> recyclerView.findViewHolderForAdapterPosition(row) != null);
            recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
            // Tapping a question row starts QuestionActivity with the question's id as questionId.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(QuestionActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("1", started.getStringExtra("questionId"));

            star(recyclerView, row).performClick();
            // The star turns to ic_star_on once the collect request returns, and the server is
            // then asked directly whether "me" has collected question 1.
            Stand.until(() -> shadowOf(star(recyclerView, row).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_on);
            assertEquals(1, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("collect"));
            // The row is bound again, as when it scrolls back into view.
            recyclerView.getAdapter().notifyItemChanged(row);
            Stand.until(() -> !recyclerView.isLayoutRequested());
            // The star still shows on after the rebind, so the collected state outlives the view.
            assertEquals(R.drawable.ic_star_on, shadowOf(star(recyclerView, row).getDrawable()).getCreatedFromResId());
            // A second tap removes the collect, and the server then reports 0.
            star(recyclerView, row).performClick();
            Stand.until(() -> shadowOf(star(recyclerView, row).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_no);
            assertEquals(0, Stand.post("me", "/questions/question.json", Map.of("id", "1")).getJSONObject("question").getIntValue("collect"));
        }
    }

    private static ImageButton star(RecyclerView recyclerView, int position) {
        return (ImageButton) recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemCollect);
    }

    @Test
    public void tagHeaderStaysClosedForItsTag() throws Exception {
        // An empty first page, then a page to append.
        TagQuestionAdapter empty = (TagQuestionAdapter) list("梦境").getAdapter();
        Question question = new Question();
        question.setContent("梦境第1个问题");
        empty.refresh(new ArrayList<Question>(), false);
        empty.refresh(List.of(question), true);
        // The count of 2 is the header row plus the appended question.
        assertEquals(2, empty.getItemCount());

        ask(1, "白日梦");
        ask(1, "梦境");
        final RecyclerView recyclerView = list("白日梦");
        // Exactly two rows means the 梦境 question is left out of the 白日梦 list.
        Stand.until(() -> recyclerView.getChildCount() == 2);
        ImageView header = (ImageView) recyclerView.getChildAt(0).findViewById(R.id.itemHeaderImage);
        assertEquals(R.drawable.day, shadowOf(header.getDrawable()).getCreatedFromResId());
        assertEquals("白日梦第1个问题", text(recyclerView, 1, R.id.itemContent).getText().toString());
        recyclerView.getChildAt(0).findViewById(R.id.itemHeaderClose).performClick();
        // Closing the header removes its row at once.
        assertEquals(1, recyclerView.getAdapter().getItemCount());

        final RecyclerView closed = list("白日梦");
        Stand.until(() -> text(closed, 0, R.id.itemContent) != null);
        // A new 白日梦 list starts without its header, so the question is row 0 and the closed state
        // outlives the activity.
        assertEquals("白日梦第1个问题", text(closed, 0, R.id.itemContent).getText().toString());
        header = (ImageView) list("梦境").getChildAt(0).findViewById(R.id.itemHeaderImage);
        // Closing the 白日梦 header leaves the 梦境 header shown, with the night image.
        assertEquals(R.drawable.night, shadowOf(header.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuOpensWhatItNames() throws Exception {
        ask(1, "梦境");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tag", "梦境");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The service start is recorded while the activity is created.
        assertEquals(MessagesService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_day);
        assertEquals("白日梦", shadow.getNextStartedActivity().getStringExtra("tag"));
        shadow.clickMenuItem(R.id.action_terms);
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("t", 0));
        shadow.clickMenuItem(R.id.action_privacy);
        assertEquals(2, shadow.getNextStartedActivity().getIntExtra("t", 0));

        // The add item is shown only in a tag list, and its intent carries this list's tag.
        shadow.clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
        assertEquals(QuestionAddActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("梦境", add.intent.getStringExtra("tag"));
        final RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // The first load must finish first: the header plus one 梦境 question.
        Stand.until(() -> recyclerView.getAdapter().getItemCount() == 2);
        ask(1, "梦境");
        // A RESULT_OK from the add screen reloads page 1, which now holds the second question, so
        // the count reaches 3.
        shadow.receiveResult(add.intent, MainActivity.RESULT_OK, null);
        Stand.until(() -> recyclerView.getAdapter().getItemCount() == 3);
    }
}
