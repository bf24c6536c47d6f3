/*
 * Shows one question with a paged, sortable, filterable list of its answers, plus a reply box and
 * a collect star in the menu. Loads go through mHandler: message 1 fetches the question, and its
 * success posts message 2 to load the first answer page. So answers never load before mQuestion
 * and the adapter's question are set. Scrolling near the end loads further pages through
 * refresh(true), guarded by isLoading and isHasMore. Sending a reply reloads through message 1,
 * and collecting only redraws the menu.
 */
package com.jalmeza.dream.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.base.BaseActivity;
import com.jalmeza.dream.adapter.AnswerAdapter;
import com.jalmeza.dream.bean.Answer;
import com.jalmeza.dream.bean.Question;
import com.jalmeza.dream.utils.KeyboardUtils;
import com.jalmeza.dream.utils.SystemUtils;
import com.jalmeza.dream.utils.TaskUtils;
import com.jalmeza.dream.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Handles its own Handler messages. mHandler is also handed to AnswerAdapter, so messages can come
 * from there as well as from this class.
 */
public class QuestionActivity extends BaseActivity implements Handler.Callback {

    private AnswerAdapter mAnswerAdapter;
    private Question mQuestion;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mReplyEditText;
    private Button mReplySubmitButton;

    private String mQuestionId;
    private String mUserId;
    /**
     * Mirrors whether the question is collected; it decides both the star icon and which endpoint
     * collect() calls.
     */
    private boolean mCollect;
    /**
     * True while a reply post is in flight; the submit button ignores taps until a callback clears
     * it.
     */
    private boolean mIsUpdate;

    /**
     * isLoading blocks overlapping answer requests. isHasMore starts false and becomes true only
     * after a non-empty page, so scroll loading waits for the first results.
     */
    private boolean isLoading;
    private boolean isHasMore;
    private final int mLimit = 20;
    /**
     * Pages are 1-based; refresh(false) resets this to 1.
     */
    private int mPage = 0;
    /**
     * True requests "asc" order and false requests "desc"; message 18 toggles it.
     */
    private boolean mOrder = true;
    private int mCurIndex;
    /**
     * Matches any character in the two surrogate-pair ranges or in U+2600..U+27FF; a single hit
     * rejects the reply.
     */
    private final Pattern PATTERN_EMOJI = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    private Handler mHandler = new Handler(this);

    @Override
    protected void init() {

        this.setTitle("");

        this.mQuestionId = this.getIntent().getStringExtra("questionId");

        this.mSwipeRefreshLayout = this.findViewById(R.id.swipeRefreshLayout);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the question first, which then chains to the first
                // answer page.
                mHandler.sendEmptyMessage(1);
            }
        });

        this.mAnswerAdapter = new AnswerAdapter(this, mHandler);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        this.mRecyclerView = this.findViewById(R.id.recyclerView);
        this.mRecyclerView.setLayoutManager(linearLayoutManager);
        this.mRecyclerView.setAdapter(this.mAnswerAdapter);
        this.mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                mCurIndex = lastItemPosition;
                int itemCount = linearLayoutManager.getItemCount();
                // Loads more only when at least a full page of 20 items exists, the last visible
                // position is within two of the end, and the user scrolls down. For example, with
                // 20 items, reaching position 18 triggers it.
                if (itemCount >= mLimit && lastItemPosition >= itemCount - 2 && dy > 0) {
                    if (isHasMore && !isLoading) {
                        // The first page is 1, so clamping and then incrementing makes the first
                        // extra load request page 2, and later ones pages 3, 4 and so on.
                        if (mPage < 1)
                            mPage = 1;
                        mPage++;
                        refresh(true);
                    }
                }
            }
        });

        this.mReplyEditText = this.findViewById(R.id.replyContent);
        this.mReplySubmitButton = this.findViewById(R.id.replySubmit);
        this.mReplySubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsUpdate) {
                    sendAnswer();
                }
            }
        });

        // Initial load, taking the same path as pull-to-refresh.
        this.mHandler.sendEmptyMessage(1);
    }

    private void refreshQuestion() {
        final String url = "http://api.service.example/questions/question.json";

        Map<String, String> map = new HashMap<>();
        map.put("id", mQuestionId);

        TaskUtils.httpGet(this, url, map, new TaskUtils.Callback() {
            @Override
            public void error(int responseCode) {
                QuestionActivity.this.mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                mQuestion = TaskUtils.toObject("question", (JSONObject) httpResponse.object, Question.class);
                // A missing or unparsable question closes the screen.
                if (mQuestion == null) {
                    QuestionActivity.this.finish();
                } else {
                    // A collected question is marked with 1; invalidateOptionsMenu makes
                    // onPrepareOptionsMenu redraw the star.
                    mCollect = mQuestion.getCollect() == 1;
                    QuestionActivity.this.invalidateOptionsMenu();
                    QuestionActivity.this.mAnswerAdapter.setQuestion(mQuestion);
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    private void refresh(final boolean isMore) {
        // A fresh load always restarts at page 1, even when the request is then skipped because
        // another one is in flight.
        if (!isMore)
            this.mPage = 1;
        if (!this.isLoading) {
            this.isLoading = true;

            final String url = "http://api.service.example/questions/answers.json";

            Map<String, String> map = new HashMap<>();
            map.put("page", "" + this.mPage);
            map.put("count", "" + mLimit);
            map.put("question_id", mQuestionId);
            // When mUserId is set, only that user's answers are requested. Message 16 clears it,
            // and message 17 sets it to the question's author.
            if (mUserId != null)
                map.put("user_id", mUserId);
            if (this.mOrder)
                map.put("order", "asc");
            else
                map.put("order", "desc");

            TaskUtils.httpGet(this, url, map, new TaskUtils.Callback() {
                @Override
                public void error(int responseCode) {

                    QuestionActivity.this.mSwipeRefreshLayout.setRefreshing(false);
                    QuestionActivity.this.isLoading = false;
                }

                @Override
                public void finish(TaskUtils.HttpResponse httpResponse) {
                    List<Answer> list = TaskUtils.toList("answers", (JSONObject) httpResponse.object, Answer.class);
                    // isMore makes the adapter append the page instead of replacing the list.
                    QuestionActivity.this.mAnswerAdapter.refresh(list, isMore);

                    QuestionActivity.this.mSwipeRefreshLayout.setRefreshing(false);
                    // An empty page stops scroll loading until a later non-empty page sets
                    // isHasMore again.
                    if (list.isEmpty()) {
                        QuestionActivity.this.isHasMore = false;
                    } else {
                        QuestionActivity.this.isHasMore = true;
                    }
                    QuestionActivity.this.isLoading = false;
                }
            });
        }
    }

    /**
     * Prepares the reply box to answer a specific answer. The hint shows answerName, and the tag
     * keeps answerId, which sendAnswer sends as answered_id.
     */
    public void replyFocus(String answerId, String answerName) {
        this.mReplyEditText.setText("");
        this.mReplyEditText.setHint(answerName);
        this.mReplyEditText.setTag(answerId);

        // 弹出软件盘
        final Timer timer = new Timer();
        // The keyboard opens after 500 ms on the Timer's thread; cancelling inside run lets that
        // thread end after this single use.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                KeyboardUtils.open(QuestionActivity.this, mReplyEditText);
                timer.cancel();
            }
        }, 500);

    }

    private void sendAnswer() {
        String value = this.mReplyEditText.getText().toString().trim();

        // Checks run in order: empty, fewer than 3 chars, more than 1000 chars, then the character
        // pattern. Lengths count UTF-16 chars of the trimmed text.
        if (TextUtils.isEmpty(value)) {
            ToastUtils.showShort(this, "请输入回复内容", Gravity.TOP, 0, 200);
        } else if (value.length() < 3) {
            ToastUtils.showShort(this, "回复内容不能少于3个字", Gravity.TOP, 0, 200);
        } else if (value.length() > 1000) {
            ToastUtils.showShort(this, "回复内容不能大于1000个字", Gravity.TOP, 0, 200);
        } else if (PATTERN_EMOJI.matcher(value).find()) {
            ToastUtils.showShort(this, "回复内容中不能输入表情", Gravity.TOP, 0, 200);
        } else {
            final String url = "https://api.service.example/questions/answer_create.json";

            Map<String, String> map = new HashMap<>();
            map.put("question_id", this.mQuestionId);
            map.put("content", value);
            map.put("imei", SystemUtils.getIMEI(this));

            String answeredId = (String) this.mReplyEditText.getTag();
            // With no tag, the reply goes to the question itself rather than to an answer.
            if (!TextUtils.isEmpty(answeredId)) {
                map.put("answered_id", answeredId);
            }

            // Marks the post as in flight, so repeated taps on the button do nothing until a
            // callback resets it.
            this.mIsUpdate = true;
            this.mReplySubmitButton.setText("发送中...");
            TaskUtils.httpPost(this, url, map, new TaskUtils.Callback() {
                @Override
                public void error(int responseCode) {

                    mIsUpdate = false;
                    mReplySubmitButton.setText("发送");
                }

                @Override
                public void finish(TaskUtils.HttpResponse httpResponse) {

                    JSONObject result = (JSONObject) httpResponse.object;
                    mIsUpdate = false;

                    mReplySubmitButton.setText("发送");

                    if (result != null) {
                        final String errorCode = result.getString("error_code");
                        // For error code 20001 the typed text is kept and only a toast is shown.
                        // Any other non-null body counts as success.
                        if ("20001".equals(errorCode)) {
                            ToastUtils.showShort(QuestionActivity.this, "您已被禁止，请联系客服", Gravity.TOP, 0, 200);
                        } else {
                            mReplyEditText.setText("");
                            // Clearing the tag sends the next reply to the question unless
                            // replyFocus runs again.
                            mReplyEditText.setTag(null);
                            //  关闭软键盘
                            KeyboardUtils.close(QuestionActivity.this, mReplyEditText);
                            // Reloads the question and the answers so the new reply appears.
                            mHandler.sendEmptyMessage(1);
                        }
                    } else {
                        ToastUtils.showShort(QuestionActivity.this, "发送回复失败，请再试一次");
                    }
                }
            });
        }
    }

    private void collect() {
        String url;
        // Calls the collect endpoint when the question is not yet collected, and the removal
        // endpoint otherwise.
        if (!mCollect)
            url = "http://api.service.example/questions/collect.json";
        else
            url = "http://api.service.example/questions/destory_collect.json";

        Map<String, String> map = new HashMap<>();
        map.put("question_id", this.mQuestionId);
        TaskUtils.httpPost(this, url, map, new TaskUtils.Callback() {
            @Override
            public void error(int responseCode) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // Local state flips only when the server returns a body; on error the star stays
                // as it was.
                if (httpResponse.object != null) {
                    mCollect = !mCollect;
                    QuestionActivity.this.invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem collectMenuItem = menu.findItem(R.id.action_collect);
        collectMenuItem.setIcon(this.mCollect ? R.drawable.ic_star_on : R.drawable.ic_star_no);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_collect) {
            collect();
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_question;
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.menu_questoin;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 reloads the question and then the answers, and 2 reloads the first answer
        // page. 16 and 17 switch the user filter off or to the question's author, and 18 reverses
        // the order. Message 17 needs mQuestion to be loaded. Returning false lets the Handler's
        // own handleMessage run too.
        if (msg.what == 1) {
            this.refreshQuestion();
        } else if (msg.what == 2) {
            this.refresh(false);
        } else if (msg.what == 16) {
            this.mUserId = null;
            this.refresh(false);
        } else if (msg.what == 17) {
            this.mUserId = this.mQuestion.getUserId();
            this.refresh(false);
        } else if (msg.what == 18) {
            this.mOrder = !this.mOrder;
            this.refresh(false);
        }

        return false;
    }
}
