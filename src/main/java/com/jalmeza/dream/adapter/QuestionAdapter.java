/*
 * Feeds a RecyclerView with question rows: refresh replaces or extends the backing list and
 * redraws, and onBindViewHolder copies each Question into a QuestionViewHolder. Each holder's
 * listeners act on the id, Question and collect flag stored at bind time. Tapping a row opens
 * QuestionActivity with the question id. Tapping the star posts a collect or un-collect request
 * and, only when the response carries an object, flips the flag in both the holder and the
 * Question, so a later rebind shows the same state.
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
import com.jalmeza.dream.utils.TaskUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    /**
     * Starts as an immutable empty list; a refresh without isMore replaces the reference with the
     * caller's list, which the adapter then holds and later appends to.
     */
    private List<Question> mQuestionList = Collections.emptyList();

    public QuestionAdapter(final Activity activity) {
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);
        return new QuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Question question = mQuestionList.get(position);
        QuestionViewHolder holder = (QuestionViewHolder) viewHolder;
        holder.itemContent.setText(question.getContent());
        holder.itemCollect.setImageResource(question.getCollect() == 1 ? R.drawable.ic_star_on : R.drawable.ic_star_no);
        holder.itemCount.setText(question.getAnswerCount() + " 回复");
        // getTime is multiplied by 1000L, so it is treated as seconds and converted to
        // milliseconds in long arithmetic; e.g. 1500000000 becomes 1500000000000, which an int
        // product could not hold.
        holder.itemTime.setText(DateUtils.showTime(question.getTime() * 1000L));
        // The listeners are created once per holder and read these fields at click time, so a
        // recycled holder always acts on the question it was bound to last.
        holder.id = question.getId();
        holder.question = question;
        holder.collect = question.getCollect() == 1;
        // Rows without an image use GONE so no space is reserved; the else branch restores VISIBLE
        // because a recycled holder may have been hidden for an earlier row.
        if (TextUtils.isEmpty(question.getImage())) {
            holder.itemImage.setVisibility(View.GONE);
        } else {
            holder.itemImage.setVisibility(View.VISIBLE);
            // The URL is the fixed host prefix, then the question's image path, then a suffix; a
            // placeholder shows while loading, and the result is cached in memory and on disk.
            ImageLoader.getInstance().displayImage(
                    "http://img.example" + question.getImage() + "!no", holder.itemImage,
                    new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_image_loading)
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true).cacheOnDisk(true)
                            .build());
        }
    }

    @Override
    public int getItemCount() {
        return mQuestionList.size();
    }

    /**
     * With isMore the new items are appended to the current list; otherwise the old list is
     * emptied and the reference switched to the given list. A null list leaves the data as it is
     * but still redraws.
     */
    public void refresh(List<Question> questionList, boolean isMore) {
        if (questionList != null) {
            if (isMore) {
                mQuestionList.addAll(questionList);
            } else {
                mQuestionList.clear();
                mQuestionList = questionList;
            }
        }
        // notifyDataSetChanged rebinds every visible row, so no per-item change animations run.
        notifyDataSetChanged();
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
                    // The endpoint follows the current flag: an uncollected question sends the
                    // collect request, a collected one the removal request, both with the id as
                    // question_id.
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
                            // Only a non-null response object flips the state; the Question is
                            // updated too, so rebinding this row keeps the new star instead of the
                            // old value.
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
