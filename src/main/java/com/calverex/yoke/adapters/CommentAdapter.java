/*
 * Binds a list of CommentBean entries to rows of a caller-supplied layout and rebuilds each row's
 * reply lines on every bind. A tap on a reply button goes to the caller's Handler, and the adapter
 * does nothing else with it. The caller later passes the new reply and that same position to
 * getReplyComment, which appends it to the entry and redraws. The adapter keeps the caller's list
 * object itself, so other changes to that list appear after notifyDataSetChanged; positions are
 * list indices and also serve as item ids.
 */
package com.calverex.yoke.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calverex.yoke.R;
import com.calverex.yoke.entities.CommentBean;
import com.calverex.yoke.entities.ReplyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback entries with their replies. A row's reply button sends what=10 with the row position
 * to the handler; getReplyComment adds a reply to a row.
 */
public class CommentAdapter extends BaseAdapter {

    /**
     * Message.what sent to the handler when a row's reply button is tapped.
     */
    public static final int MSG_REPLY = 10;

    private Context mContext;
    private List<CommentBean> mData;
    private int mLayout;
    private Handler mHandler;
    private LayoutInflater mInflater;

    /**
     * The layout must contain every id Holder looks up, and the handler must be non-null once a
     * reply button can be tapped, since each tap sends to it.
     */
    public CommentAdapter(Context context, List<CommentBean> data, int layout, Handler handler) {
        this.mContext = context;
        this.mData = data;
        this.mLayout = layout;
        this.mHandler = handler;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder keeps the child views on the row's tag, so findViewById runs only when a row is
        // first inflated and recycled rows reuse the lookups.
        Holder h;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
            h = new Holder(convertView);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        CommentBean bean = mData.get(position);
        String headUrl = bean.getCommentImgId();
        if (!TextUtils.isEmpty(headUrl)) {
            // Placeholder and error image are the same default head, so the row shows it both
            // while loading and after a failed load.
            Picasso.with(mContext).load(headUrl).placeholder(R.drawable.default_head)
                    .error(R.drawable.default_head).into(h.iv_head);
        } else {
            // A recycled row may still have a load pending for its previous entry.
            Picasso.with(mContext).cancelRequest(h.iv_head);
            h.iv_head.setImageResource(R.drawable.default_head);
        }
        h.tv_nickname.setText(bean.getCommentNickname());
        h.tv_time.setText(bean.getCommentTime());
        h.tv_content.setText(bean.getCommentContent());

        // One line per reply: "replier 回复 author：text".
        h.ll_replies.removeAllViews();
        List<ReplyBean> replies = bean.getReplyList();
        // A null reply list and an empty one are handled alike: the reply area is hidden.
        if (replies != null && replies.size() > 0) {
            for (ReplyBean reply : replies) {
                TextView tv = new TextView(mContext);
                tv.setText(mContext.getString(R.string.comment_reply_format,
                        reply.getReplyNickname(), reply.getCommentNickname(), reply.getReplyContent()));
                tv.setTextColor(mContext.getResources().getColor(R.color.gray));
                // Six density-independent pixels: at density 2.0 this gives 12 px left and right
                // and 6 px above and below each reply line.
                int pad = (int) (6 * mContext.getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad / 2, pad, pad / 2);
                h.ll_replies.addView(tv);
            }
            h.ll_replies.setVisibility(View.VISIBLE);
        } else {
            h.ll_replies.setVisibility(View.GONE);
        }

        // The listener is set again on every bind because a recycled row moves to a new position;
        // it captures the position drawn by this bind.
        h.bt_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position travels as msg.obj, an Integer, with what set to MSG_REPLY;
                // getReplyComment expects that same position.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_REPLY, position));
            }
        });
        return convertView;
    }

    /**
     * Adds a reply under the entry at position and redraws the list.
     */
    public void getReplyComment(ReplyBean bean, int position) {
        // A reply that arrives after a refresh shrank the list has no row to go under.
        if (position < 0 || position >= mData.size()) {
            return;
        }
        // A missing reply list is created on the bean itself, so the added reply stays with the
        // entry on later binds.
        CommentBean comment = mData.get(position);
        if (comment.getReplyList() == null) {
            comment.setReplyList(new ArrayList<ReplyBean>());
        }
        comment.getReplyList().add(bean);
        notifyDataSetChanged();
    }

    private static class Holder {
        ImageView iv_head;
        TextView tv_nickname;
        TextView tv_time;
        TextView tv_content;
        Button bt_reply;
        LinearLayout ll_replies;

        Holder(View view) {
            iv_head = (ImageView) view.findViewById(R.id.iv_comment_head);
            tv_nickname = (TextView) view.findViewById(R.id.tv_comment_nickname);
            tv_time = (TextView) view.findViewById(R.id.tv_comment_time);
            tv_content = (TextView) view.findViewById(R.id.tv_comment_content);
            bt_reply = (Button) view.findViewById(R.id.bt_comment_reply);
            ll_replies = (LinearLayout) view.findViewById(R.id.ll_comment_replies);
        }
    }
}
