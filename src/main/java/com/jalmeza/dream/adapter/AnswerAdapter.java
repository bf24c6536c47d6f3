/*
 * Feeds a RecyclerView with an optional question row followed by one row per answer. While a
 * question is set, every answer position is shifted by one. setQuestion and refresh both redraw
 * the whole list; refresh either appends answers or replaces them. Taps on the question row's
 * controls become empty messages on the given Handler. A tap on an answer row asks the
 * QuestionActivity to focus a reply to that answer.
 */
package com.jalmeza.dream.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.QuestionActivity;
import com.jalmeza.dream.bean.Answer;
import com.jalmeza.dream.bean.Question;
import com.jalmeza.dream.utils.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.List;

/**
 * Row 0 shows the question, once it is set, with the controls that send the handler 16 (all
 * answers), 17 (the asker's answers only) and 18 (switch the order). The other rows show answers.
 */
public class AnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The activity receives reply-focus calls, and the handler receives the question row's control
     * messages.
     */
    private final QuestionActivity mActivity;
    private final Handler mHandler;
    private Question mQuestion;
    /**
     * The list is empty until the first refresh, so getItemCount works before any answers have
     * loaded.
     */
    private List<Answer> mAnswerList = Collections.emptyList();
    private final int QUESTION = 1, ITEM = 2;

    public AnswerAdapter(QuestionActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Setting a question adds row 0 and moves every answer down one position.
     */
    public void setQuestion(Question question) {
        mQuestion = question;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == QUESTION) {
            return new QuestionViewHolder(inflater.inflate(R.layout.answer_item_question, parent, false));
        }
        return new AnswerViewHolder(inflater.inflate(R.layout.answer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == QUESTION) {
            QuestionViewHolder holder = (QuestionViewHolder) viewHolder;
            holder.itemContent.setText(mQuestion.getContent());
            // The time is in seconds and is multiplied by 1000L as a long. For example, 1500000000
            // s becomes 1500000000000 ms, which would overflow an int.
            holder.itemTime.setText(DateUtils.showTime(mQuestion.getTime() * 1000L));
            holder.itemCount.setText(mQuestion.getAnswerCount() + " 回复");
            // TextUtils.isEmpty also treats null as empty, so a question without an image hides
            // the view.
            if (TextUtils.isEmpty(mQuestion.getImage())) {
                holder.itemImage.setVisibility(View.GONE);
            } else {
                holder.itemImage.setVisibility(View.VISIBLE);
                // The image host, the stored path and a fixed suffix are joined into one URL, and
                // the image is cached both in memory and on disk.
                ImageLoader.getInstance().displayImage(
                        "http://img.example" + mQuestion.getImage() + "!no", holder.itemImage,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_image_loading)
                                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true).cacheOnDisk(true)
                                .build());
            }
        } else {
            // Example: with a question set, position 3 shows mAnswerList.get(2); without one, it
            // shows get(3).
            Answer answer = mAnswerList.get(position - (mQuestion == null ? 0 : 1));
            AnswerViewHolder holder = (AnswerViewHolder) viewHolder;
            holder.itemFloor.setText(answer.getFloor() + "楼");
            holder.itemContent.setText(answer.getContent());
            holder.itemTime.setText(DateUtils.showTime(answer.getTime() * 1000L));
            // The reply line appears only when the answer names a floor it replies to.
            if (TextUtils.isEmpty(answer.getAnsweredFloor())) {
                holder.itemAnswered.setVisibility(View.GONE);
            } else {
                holder.itemAnswered.setVisibility(View.VISIBLE);
                holder.itemAnswered.setText("回复" + answer.getAnsweredFloor() + "楼：" + answer.getAnsweredContent());
            }
            // The click listener is set once in the constructor, so the holder keeps the answer it
            // was last bound to and a recycled row replies to its current answer.
            holder.answer = answer;
        }
    }

    @Override
    public int getItemCount() {
        return mAnswerList.size() + (mQuestion == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the question row only after a question is set; until then every row is an
        // answer.
        return position == 0 && mQuestion != null ? QUESTION : ITEM;
    }

    /**
     * With isMore the page is appended to the current rows; otherwise it replaces them.
     */
    public void refresh(List<Answer> answerList, boolean isMore) {
        // A null list changes nothing, but the list is still redrawn.
        if (answerList != null) {
            if (isMore) {
                mAnswerList.addAll(answerList);
            } else {
                // The given list object itself is kept, so a later append adds to that same
                // object.
                mAnswerList = answerList;
            }
        }
        notifyDataSetChanged();
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {
        TextView itemContent, itemTime, itemCount;
        ImageView itemImage;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            itemContent = itemView.findViewById(R.id.itemContent);
            itemTime = itemView.findViewById(R.id.itemTime);
            itemCount = itemView.findViewById(R.id.itemCount);
            itemImage = itemView.findViewById(R.id.itemImage);
            // 16, 17 and 18 are the only message codes this adapter sends.
            send(itemView.findViewById(R.id.itemAll), 16);
            send(itemView.findViewById(R.id.itemPoster), 17);
            send(itemView.findViewById(R.id.itemOrder), 18);
        }

        private void send(View view, final int what) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(what);
                }
            });
        }
    }

    class AnswerViewHolder extends RecyclerView.ViewHolder {
        TextView itemFloor, itemAnswered, itemContent, itemTime;
        Answer answer;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: tapping the answer on floor 5 passes its answer id and the label
                    // "回复5楼".
                    mActivity.replyFocus(answer.getAnswerId(), "回复" + answer.getFloor() + "楼");
                }
            });
            itemFloor = itemView.findViewById(R.id.itemFloor);
            itemAnswered = itemView.findViewById(R.id.itemAnswered);
            itemContent = itemView.findViewById(R.id.itemContent);
            itemTime = itemView.findViewById(R.id.itemTime);
        }
    }
}
