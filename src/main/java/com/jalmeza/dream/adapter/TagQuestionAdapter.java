/*
 * Lists the questions for one tag, optionally preceded by a header image row that the user can
 * close permanently. The closed state lives in PreferenceUtil under the tag as key. refresh
 * rereads it, so the item count, the view types and the offset from adapter position to list index
 * all switch together on that flag. Question rows store their id, Question and collect flag for
 * their listeners: a row tap opens QuestionActivity, and a star tap toggles collect through
 * TaskUtils. Closing the header writes the flag and calls refresh(null, false) to redraw without
 * it.
 */
package com.jalmeza.dream.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.QuestionActivity;
import com.jalmeza.dream.bean.Question;
import com.jalmeza.dream.utils.DateUtils;
import com.jalmeza.dream.utils.PreferenceUtil;
import com.jalmeza.dream.utils.TaskUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Header image for each tag
    private static final Map<String, Integer> IMAGE_NAME = new HashMap<>();

    static {
        // The header drawable for a tag comes from these entries; onBindViewHolder looks up mTag
        // here.
        IMAGE_NAME.put("白日梦", R.drawable.day);
        IMAGE_NAME.put("梦境", R.drawable.night);
    }

    private final Activity mActivity;
    private List<Question> mQuestionList = new ArrayList<>();
    /**
     * True once the header has been closed for this tag. It is set only in refresh from the stored
     * preference, so the layout changes only after a refresh.
     */
    private boolean mIsClose;
    private String mTag;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int HEADER = 1, ITEM = 2;

    public TagQuestionAdapter(final Activity activity, String tag) {
        mActivity = activity;
        mTag = tag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item_header, parent, false);
            holder = new QuestionHeaderViewHolder(view);
        } else if (viewType == ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);
            holder = new QuestionViewHolder(view);
        } else {
            // getItemViewType only returns HEADER or ITEM, so any other type reaching this branch
            // throws.
            throw new RuntimeException("There is no type that matches the type \" + viewType + \" + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!isPositionHeader(position)) {
            // While the header shows, adapter position 0 is the header, so the list index is
            // position minus 1; e.g. position 3 binds mQuestionList.get(2). When the header is
            // closed the offset is 0.
            Question question = mQuestionList.get(position - (mIsClose ? 0 : 1));
            QuestionViewHolder holder = (QuestionViewHolder) viewHolder;
            holder.itemContent.setText(question.getContent());
            holder.itemCollect.setImageResource(question.getCollect() == 1 ? R.drawable.ic_star_on : R.drawable.ic_star_no);
            holder.itemCount.setText(question.getAnswerCount() + " 回复");
            // Seconds are converted to milliseconds in long arithmetic, as getTime is multiplied
            // by 1000L.
            holder.itemTime.setText(DateUtils.showTime(question.getTime() * 1000L));
            holder.id = question.getId();
            holder.question = question;
            holder.collect = question.getCollect() == 1;
            if (TextUtils.isEmpty(question.getImage())) {
                holder.itemImage.setVisibility(View.GONE);
            } else {
                holder.itemImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(
                        "http://img.example" + question.getImage() + "!no", holder.itemImage,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_image_loading)
                                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true).cacheOnDisk(true)
                                .build());
            }
        } else {
            QuestionHeaderViewHolder headerViewHolder = (QuestionHeaderViewHolder) viewHolder;
            headerViewHolder.image.setImageResource(IMAGE_NAME.get(mTag));
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header while it is open; e.g. 10 questions give 11 rows when open
        // and 10 when closed.
        return mQuestionList.size() + (mIsClose ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? HEADER : ITEM;
    }

    private boolean isPositionHeader(int position) {
        // Position 0 is the header only while mIsClose is false; otherwise it is the first
        // question.
        return position == 0 && !mIsClose;
    }

    public void refresh(List<Question> questionList, boolean isMore) {
        // The preference holds 1 once the header is closed; any other value, including the default
        // 0, means show it. Reading it before the redraw keeps mIsClose, getItemCount and the
        // index offset consistent.
        mIsClose = PreferenceUtil.getInstance().getLong(mTag, 0) == 1;
        // Both null and empty lists leave the current rows in place, so an empty page keeps the
        // old data. The redraw still runs, which the header close button relies on.
        if (questionList != null && questionList.size() > 0) {
            if (isMore) {
                mQuestionList.addAll(questionList);
            } else {
                mQuestionList.clear();
                mQuestionList = questionList;
            }
        }
        notifyDataSetChanged();
    }

    class QuestionHeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public QuestionHeaderViewHolder(View itemView) {
            super(itemView);
            // Stores the closed flag under the tag; refresh(null, false) then rereads it and
            // redraws with every question shifted up one position.
            itemView.findViewById(R.id.itemHeaderClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceUtil.getInstance().putLong(mTag, 1L);
                    refresh(null, false);
                }
            });
            image = itemView.findViewById(R.id.itemHeaderImage);
        }
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {
        TextView itemTime, itemContent, itemCount;
        ImageView itemImage;
        ImageButton itemCollect;
        String id;
        Question question;
        boolean collect;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, QuestionActivity.class);
                    intent.putExtra("questionId", id);
                    mActivity.startActivity(intent);
                }
            });
            itemTime = itemView.findViewById(R.id.itemTime);
            itemContent = itemView.findViewById(R.id.itemContent);
            itemCount = itemView.findViewById(R.id.itemCount);
            itemImage = itemView.findViewById(R.id.itemImage);

            itemCollect = itemView.findViewById(R.id.itemCollect);
            itemCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The endpoint follows the current flag, uncollected sending the collect
                    // request and collected the removal, both with the id as question_id.
                    String url = !collect
                            ? "http://api.example/questions/collect.json"
                            : "http://api.example/questions/destory_collect.json";
                    Map<String, String> params = new HashMap<>();
                    params.put("question_id", id);
                    TaskUtils.httpPost(mActivity, url, params, new TaskUtils.Callback() {
                        @Override
                        public void error(int statusCode) {

                        }

                        @Override
                        public void finish(TaskUtils.HttpResponse response) {
                            // Only a non-null response object flips the flag, the Question's
                            // stored value and the star, so a later rebind matches what the user
                            // sees.
                            if (response.object != null) {
                                collect = !collect;
                                question.setCollect(collect ? 1 : 0);
                                itemCollect.setImageResource(collect ? R.drawable.ic_star_on : R.drawable.ic_star_no);
                            }
                        }
                    });
                }
            });
        }
    }
}
