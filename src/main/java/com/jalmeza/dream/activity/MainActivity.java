/*
 * Loads questions from the HTTP API one page at a time into a RecyclerView, either all of them or
 * only those of the tag given in the intent. init chooses one of two adapters, and every page goes
 * to that adapter. A scroll listener raises mPage and calls refresh(true) to append rows;
 * refresh(false) starts again at page 1 and replaces the rows. isLoading keeps requests from
 * overlapping, and isHasMore stops paging once a page comes back empty. The menu opens the other
 * tag lists, the add screen and the terms or privacy page, and any RESULT_OK that comes back
 * reloads page 1.
 */
package com.jalmeza.dream.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.base.BaseActivity;
import com.jalmeza.dream.adapter.QuestionAdapter;
import com.jalmeza.dream.adapter.TagQuestionAdapter;
import com.jalmeza.dream.bean.Question;
import com.jalmeza.dream.service.MessagesService;
import com.jalmeza.dream.utils.TaskUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: all questions, or with the extra "tag" (白日梦 or 梦境) that tag's questions.
 */
public class MainActivity extends BaseActivity {

    /**
     * Only one of the two adapters is ever created, chosen by whether mTag is null, and the other
     * stays null. Every use of an adapter therefore tests mTag the same way.
     */
    private QuestionAdapter mQuestionAdapter;
    private TagQuestionAdapter mTagQuestionAdapter;
    private RecyclerView mRecyclerView;

    private String mTag;

    /**
     * isHasMore starts false and is set only when a page arrives, so scrolling cannot request more
     * pages before the first load has finished.
     */
    private boolean isLoading;
    private boolean isHasMore;
    private final int mLimit = 20;
    private int mPage = 0;

    @Override
    protected void init() {

        this.mTag = this.getIntent().getStringExtra("tag");

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        this.mRecyclerView = this.findViewById(R.id.recyclerView);
        this.mRecyclerView.setLayoutManager(linearLayoutManager);
        if (this.mTag == null) {
            this.mQuestionAdapter = new QuestionAdapter(this);
            this.mRecyclerView.setAdapter(this.mQuestionAdapter);
        } else {
            this.setTitle(this.mTag);
            this.mTagQuestionAdapter = new TagQuestionAdapter(this, this.mTag);
            this.mRecyclerView.setAdapter(this.mTagQuestionAdapter);
        }
        this.mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int itemCount = linearLayoutManager.getItemCount();
                // Paging needs a full first page (at least 20 rows), the last visible row within
                // two of the end, and a downward scroll. Example: with 20 rows, a last visible
                // position of 18 meets 18 >= 18 and asks for the next page.
                if (itemCount >= mLimit && lastItemPosition >= itemCount - 2 && dy > 0) {
                    if (isHasMore && !isLoading) {
                        // This keeps the first extra page at least 2, even if mPage is still 0.
                        if (mPage < 1)
                            mPage = 1;
                        mPage++;
                        refresh(true);
                    }
                }
            }
        });

        // The service is started each time this activity is created, including for every tag list
        // opened from the menu.
        this.startService(new Intent(this, MessagesService.class));
        this.refresh(false);
    }

    private void refresh(final boolean isMore) {
        // A fresh load always restarts at page 1. A paging load keeps the page number the scroll
        // listener has already raised.
        if (!isMore)
            this.mPage = 1;
        // While a request is out, later calls send nothing.
        if (!this.isLoading) {
            this.isLoading = true;

            final String url = "http://api.service.example/questions/questions.json";

            Map<String, String> map = new HashMap<>();
            // Example: the third page sends page=3 and count=20, plus tag when a tag is set.
            map.put("page", "" + this.mPage);
            map.put("count", "" + mLimit);
            if (this.mTag != null)
                map.put("tag", this.mTag);

            TaskUtils.httpGet(this, url, map, new TaskUtils.Callback() {
                @Override
                public void error(int responseCode) {
                    // On error only the loading flag is cleared; the rows and isHasMore stay as
                    // they were.
                    MainActivity.this.isLoading = false;
                }

                @Override
                public void finish(TaskUtils.HttpResponse httpResponse) {
                    List<Question> list = TaskUtils.toList("questions", (JSONObject) httpResponse.object, Question.class);
                    if (MainActivity.this.mTag == null) {
                        MainActivity.this.mQuestionAdapter.refresh(list, isMore);
                    } else {
                        MainActivity.this.mTagQuestionAdapter.refresh(list, isMore);
                    }
                    // An empty page ends paging. A non-empty page keeps paging on, even when it is
                    // shorter than mLimit.
                    MainActivity.this.isHasMore = !list.isEmpty();
                    MainActivity.this.isLoading = false;
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add item appears only in a tag list, because the add screen is given this list's
        // tag.
        menu.findItem(R.id.action_add).setVisible(this.mTag != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The day and night items each open a new MainActivity for their tag on top of this one.
        if (id == R.id.action_day || id == R.id.action_night) {
            this.startActivity(new Intent(this, MainActivity.class).putExtra("tag", id == R.id.action_day ? "白日梦" : "梦境"));
        } else if (id == R.id.action_add) {
            this.startActivityForResult(new Intent(this, QuestionAddActivity.class).putExtra("tag", this.mTag), 1);
        } else if (id == R.id.action_terms || id == R.id.action_privacy) {
            // The privacy screen gets t=1 for the terms and t=2 for the privacy item.
            this.startActivity(new Intent(this, PrivacyActivity.class).putExtra("t", id == R.id.action_terms ? 1 : 2));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked, so any RESULT_OK reloads page 1 and replaces the
        // current rows.
        if (resultCode == RESULT_OK) {
            this.refresh(false);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.menu_main;
    }
}
