/*
 * Runs a three-page feedback screen: one page submits a new feedback record to the cloud
 * "feedback" class, one lists the current user's own feedback, and one lists everyone's. The three
 * page views are inflated once in onCreate, and the inner fragments only hand them back, binding
 * widgets and listeners as each is created. Both list pages load top-level records (parentId
 * "NULL") and then run one sub-query per record for its replies. Tapping an item goes through a
 * Handler to open that page's reply bar. The shared position field then tells replyComment which
 * entry the reply targets.
 */
package com.calverex.yoke.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.adapters.CommentAdapter;
import com.calverex.yoke.custom.BackAppCompatActivity;
import com.calverex.yoke.custom.MyListView;
import com.calverex.yoke.custom.dialog.LoadingDialog;
import com.calverex.yoke.entities.CommentBean;
import com.calverex.yoke.entities.ReplyBean;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.screem.ScreenPercentages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFeedbackActivity extends BackAppCompatActivity {
    private static final String TAG = "UserFeedbackActivity";
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private EditText mEditText;
    private Button mButtonSubmit;
    private TextView mTextViewSize;
    /**
     * Inflated once in onCreate and returned by the matching fragment, so every page's widgets are
     * found through these three views.
     */
    private View view1;
    private View view2;
    private View view3;
    private LayoutInflater mInflater;
    private List<String> mTitleList = new ArrayList<>();
    private List<View> mViewList = new ArrayList<>();
    private Context mContext = this;
    /**
     * Backing list for the own-feedback adapter. addReplyList empties and refills it in place, so
     * the adapter keeps the same list object.
     */
    private List<CommentBean> myFeedbackData = new ArrayList<>();
    private List<CommentBean> otherFeedbackData = new ArrayList<>();
    private MyListView myListView;
    private EditText myCommentEdit;
    private Button myReplyButton;
    private CommentAdapter myAdapter;
    private LinearLayout myLl_reply_parent;
    /**
     * Index of the entry whose reply bar was last opened. Both handlers write it, and replyComment
     * reads it for either list.
     */
    private int position;
    private int count;
    private SwipeRefreshLayout myRefreshLayout;
    private Button otherReplyButton;
    private MyListView otherListView;
    private EditText otherCommentEdit;
    private CommentAdapter otherAdapter;
    private LinearLayout otherLl_reply_parent;

    private SwipeRefreshLayout otherRefreshLayout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The pages are inner fragments that the fragment manager cannot rebuild, so saved fragments
        // are not restored; the pager's adapter creates them again.
        super.onCreate(null);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_feedback);
        setTitle("意见反馈");
        mViewPager = (ViewPager) findViewById(R.id.vp_feedback);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mInflater = LayoutInflater.from(this);
        view1 = mInflater.inflate(R.layout.fragment_feedback_submit, null);
        view2 = mInflater.inflate(R.layout.fragment_feedback_my, null);
        // Both list pages use the same layout, so myFeedback and otherFeedback look up the same
        // ids, each inside its own view.
        view3 = mInflater.inflate(R.layout.fragment_feedback_my, null);
        mViewList.add(view1);
        mViewList.add(view2);
        mViewList.add(view3);
        // With three pages, a limit of 2 keeps every page alive once created. The handlers depend
        // on this, because they touch the reply bars of both list pages.
        mViewPager.setOffscreenPageLimit(2);
        mTitleList.add("提交反馈");
        mTitleList.add("我的反馈");
        mTitleList.add("其他反馈");
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(2)));

        FeedbackPagerAdapter feedbackAdapter = new FeedbackPagerAdapter(getSupportFragmentManager());
        // The listener hides the submit box's keyboard when the pager reports page 1 or 2.
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        mViewPager.setAdapter(feedbackAdapter);
        // Tab labels come from the adapter's getPageTitle, which reads mTitleList. The list must
        // therefore hold at least as many titles as getCount returns.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(feedbackAdapter);
    }

    /**
     * Creates a new fragment for each page index. The fragment's view is always the shared view1,
     * view2 or view3, never a fresh inflation.
     */
    class FeedbackPagerAdapter extends FragmentPagerAdapter {
        public FeedbackPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        // Fragment原生方法
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Only indices 0 to 2 have a case; any other index leaves fragment null. getCount
            // returns 3, so the pager never asks for one.
            switch (position) {
                case 0 :
                    Log.d(TAG, "getItem: 0");
                    fragment = new SubmitFragment();
                    break;
                case 1 :
                    Log.d(TAG, "getItem: 1");
                    fragment = new MyFragment();
                    break;
                case 2 :
                    Log.d(TAG, "getItem: 2");
                    fragment = new OtherFragment();
                    break;
            }
            return fragment;
        }
        // 原生方法
        @Override
        public int getCount() {
            // Must agree with the three cases in getItem and the three titles in mTitleList.
            return 3;
        }
        // 原生方法
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }
    }

    /**
     * 提交反馈的监听，保存在 AVCloud 上
     */
    public void submitFeedback() {
        // Binds mEditText, mButtonSubmit and mTextViewSize from view1. The listeners below are
        // attached to those fields, so this call has to come first.
        initView1();
        // 提交按钮
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only for an empty string, so input made of spaces still gets submitted.
                if (mEditText.getText().toString().isEmpty()) {
                    ToastShow.showToast(mContext, "先说点什么吧(*^__^*) ");
                }
                else {
                    final AlertDialog alertDialog = LoadingDialog.showLoadingDialog(mContext, "正在努力提交...");
                    alertDialog.show();
                    AVObject avFeedback = new AVObject("feedback");
                    // 以下为自建属性
                    avFeedback.put("content", mEditText.getText().toString());
                    // The avatar URL and the nickname are read from the logged-in user. A user is
                    // therefore assumed to be logged in and to have a "userHead" file.
                    avFeedback.put("userHeadUrl", AVUser.getCurrentUser().getAVFile("userHead").getUrl());
                    avFeedback.put("author", AVUser.getCurrentUser().getUsername());
                    // The literal string "NULL" marks a top-level feedback record. addReplyList
                    // filters on this value, and replies store their parent's objectId here
                    // instead.
                    avFeedback.put("parentId", "NULL");
                    // 这个是显示名称
                    avFeedback.put("username", AVUser.getCurrentUser().getString("nickName"));
                    avFeedback.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // The loading dialog is cancelled in both branches so it never stays
                            // on screen. The text is cleared only on success, so a failed submit
                            // keeps what was typed.
                            if (e == null) {
                                alertDialog.cancel();
                                mEditText.setText("");
                                ToastShow.showToast(mContext, "提交成功o(∩_∩)o ");
                            }
                            else {
                                alertDialog.cancel();
                                ToastShow.showToast(mContext, "提交失败，错误码 : " + e.getCode());
                            }
                        }
                    });
                }
            }
        });

        // 显示反馈内容剩余可输入字数
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the number of characters left out of 200. For example, 37 typed characters
                // displays 163; going over 200 shows a negative number.
                mTextViewSize.setText(String.valueOf(200 - mEditText.getText().toString().length()));
            }
        });
    }
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Position 0, the submit page itself, is left alone. On the two list pages the submit
            // box's keyboard is hidden.
            switch (position) {
                case 1:
                    onFocusChange(false, mEditText);
                    break;
                case 2:
                    onFocusChange(false, mEditText);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @ SuppressLint("ValidFragment")
    public class SubmitFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Binds view1's widgets and listeners each time the pager asks this fragment for its
            // view.
            submitFeedback();
            return view1;
        }
    }

    @ SuppressLint("ValidFragment")
    public class MyFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Finds view2's widgets and starts the query for the current user's feedback.
            myFeedback();
            return view2;
        }
    }
    @ SuppressLint("ValidFragment")
    public class OtherFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Finds view3's widgets and starts the query for all users' feedback.
            otherFeedback();
            return view3;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // A message with what == CommentAdapter.MSG_REPLY carries the tapped item's index in obj.
            // Other codes are ignored.
            if(msg.what == CommentAdapter.MSG_REPLY) {
                // Both handlers write this one field. replyComment then uses it as an index into
                // whichever list its button belongs to, so only the bar of that list stays open.
                position = (int) msg.obj;
                // Both reply bars are assumed bound here. That holds once myFeedback and
                // otherFeedback have both run, which the offscreen limit allows.
                otherLl_reply_parent.setVisibility(View.GONE);
                myLl_reply_parent.setVisibility(View.VISIBLE);
                //软键盘自动弹出
                onFocusChange(true, myCommentEdit);
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler handlerOther = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == CommentAdapter.MSG_REPLY) {
                // Same flow as handler, mirrored: the own-feedback bar is closed, the
                // other-feedback bar is opened, and its input box gets focus.
                position = (int) msg.obj;
                myLl_reply_parent.setVisibility(View.GONE);
                otherLl_reply_parent.setVisibility(View.VISIBLE);
                //软键盘自动弹出
                onFocusChange(true, otherCommentEdit);
            }
        }
    };

    private void otherFeedback() {
        otherListView = (MyListView) view3.findViewById(R.id.commentList);
        otherCommentEdit = (EditText) view3.findViewById(R.id.commentEdit);
        otherReplyButton = (Button) view3.findViewById(R.id.bt_reply_send);
        otherLl_reply_parent = (LinearLayout) view3.findViewById(R.id.ll_reply_parent);
        otherRefreshLayout = (SwipeRefreshLayout) view3.findViewById(R.id.refresh_feedback);
        otherLl_reply_parent.setVisibility(View.GONE);
        // handlerOther is passed here, so taps in this list open otherLl_reply_parent and not the
        // own-feedback bar.
        otherAdapter = new CommentAdapter(UserFeedbackActivity.this, otherFeedbackData, R.layout.item_comment, handlerOther);
        otherListView.setAdapter(otherAdapter);
        // A null author means no author filter, so every user's top-level feedback is loaded.
        addReplyList(null, otherFeedbackData, otherAdapter, otherRefreshLayout);
        // The click writes to otherFeedbackData at the shared position, which the last handler
        // message set.
        otherReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyComment(otherFeedbackData, otherCommentEdit, otherLl_reply_parent, otherAdapter);
            }
        });
        //设置刷新时动画的颜色
        otherRefreshLayout.setColorSchemeResources(R.color.colorPrimaryLight);
        otherRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                addReplyList(null, otherFeedbackData, otherAdapter, otherRefreshLayout);
            }
        });

    }

    /**
     * 信息展示界面，评论功能
     */
    private void myFeedback() {
        myListView = (MyListView) view2.findViewById(R.id.commentList);
        myCommentEdit = (EditText) view2.findViewById(R.id.commentEdit);
        myReplyButton = (Button) view2.findViewById(R.id.bt_reply_send);
        myLl_reply_parent = (LinearLayout) view2.findViewById(R.id.ll_reply_parent);
        myRefreshLayout = (SwipeRefreshLayout) view2.findViewById(R.id.refresh_feedback);
        myLl_reply_parent.setVisibility(View.GONE);
        // 数据全局的
        myAdapter = new CommentAdapter(UserFeedbackActivity.this, myFeedbackData, R.layout.item_comment, handler);
        myListView.setAdapter(myAdapter);
        // 加载当前用户的反馈及其回复
        addReplyList(AVUser.getCurrentUser().getUsername(), myFeedbackData, myAdapter, myRefreshLayout);
        // 评论回复点击事件
        myReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拿到EditText的内容并且添加到数据源中
                replyComment(myFeedbackData, myCommentEdit, myLl_reply_parent, myAdapter);
            }
        });
        //设置刷新时动画的颜色
        myRefreshLayout.setColorSchemeResources(R.color.colorPrimaryLight);
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull-to-refresh runs the same query again and rebuilds myFeedbackData from
                // scratch.
                addReplyList(AVUser.getCurrentUser().getUsername(), myFeedbackData, myAdapter, myRefreshLayout);
            }
        });
    }

    /**
     * 刷新listView 添加回复内容
     * @param whereTo
     * @param myFeedbackData
     * @param myAdapter
     * @param myRefreshLayout
     */
    private void addReplyList(String whereTo, final List<CommentBean> myFeedbackData, final CommentAdapter myAdapter, final SwipeRefreshLayout myRefreshLayout) {
        // Pass null for whereTo to skip the author filter. The three other arguments are the list,
        // adapter and refresh view of one page, and they are updated together.
        AVQuery<AVObject> query = new AVQuery<>("feedback");
        // 只查询该作者的反馈
        if (whereTo != null) {
            query.whereEqualTo("author", whereTo);
        }
        // parentId 为 NULL 的是意见反馈本身，而不是回复
        query.whereEqualTo("parentId", "NULL");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    int i = 0;
                    // 回复的 parentId 为其对应意见反馈的 objectId
                    if (myFeedbackData != null && myFeedbackData.size() > 0) {
                        // Removing the list from itself empties it, so a refresh does not add
                        // entries twice.
                        myFeedbackData.removeAll(myFeedbackData);
                    }
                    for (AVObject item : list) {
                        CommentBean bean = new CommentBean();
                        // The id is the record's index in query order, before the list gets
                        // reversed.
                        bean.setId(i);
                        bean.setObjectId(item.getObjectId());
                        bean.setCommentImgId(item.getString("userHeadUrl"));
                        bean.setCommentNickname(item.getString("username"));
                        bean.setCommentTime(item.getCreatedAt().toLocaleString());
                        // Every bean gets the logged-in user's username here, not the record's
                        // author.
                        bean.setCommnetAccount(AVUser.getCurrentUser().getUsername());
                        bean.setCommentContent(item.getString("content"));
                        // Each bean gets its own new empty reply list, which the reply sub-queries
                        // then fill.
                        bean.setReplyList(getReplyData());
                        myFeedbackData.add(bean);
                        // 查询该反馈的回复
                        AVQuery<AVObject> querySub = new AVQuery<>("feedback");
                        querySub.whereEqualTo("parentId", bean.getObjectId());
                        // 列表随后会被倒序，因此使用倒序后的位置
                        final int finalI = list.size() - i - 1;
                        Log.d(TAG, "querySub: " + i);
                        // One query per feedback record. Its callback can run after the outer loop
                        // and the reversal, which is why it uses finalI and not i.
                        querySub.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (e == null) {
                                    // 遍历该反馈的所有回复
                                    for (AVObject item : list) {
                                        ReplyBean replyBean = new ReplyBean();
                                        replyBean.setCommentNickname(item.getString("replyTarget"));
                                        replyBean.setReplyNickname(item.getString("username"));
                                        replyBean.setReplyContent(item.getString("content"));
                                        // Adds the reply to the adapter's entry at the reversed
                                        // index computed above.
                                        myAdapter.getReplyComment(replyBean, finalI);
                                    }
                                    // Called once per reply batch, so each record that receives
                                    // replies triggers a redraw.
                                    myAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        i++;
                    }
                    // Flips the order the query returned. The reply indices computed above refer
                    // to this reversed order.
                    Collections.reverse(myFeedbackData);
                    myAdapter.notifyDataSetChanged();
                } else {
                    ToastShow.showToast(mContext, getResources().getString(R.string.error_Net));
                }
                // The spinner stops after both success and failure. The reply sub-queries may
                // still be running at that point.
                if (myRefreshLayout.isRefreshing()) {
                    myRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * 向 AVCloud 添加回复评论, 意见反馈的 parentId 为 NULL, 回复的 parentId 为对应反馈的 objectId
     * @param myFeedbackData
     */
    private void replyComment(final List<CommentBean> myFeedbackData, final EditText myCommentEdit, final LinearLayout myLl_reply_parent, final CommentAdapter myAdapter) {
        // 添加评论回复的内容 三个参数，第一个是回复的对象，第二个是回复者，第三个是回复的内容
        final ReplyBean bean = new ReplyBean();
        // The id is count plus 10; count is not changed anywhere in this class.
        bean.setId(count + 10);
        // position comes from the last handler message. It must be a valid index into the list
        // passed in, or get throws.
        bean.setCommentNickname(myFeedbackData.get(position).getCommentNickname());
        bean.setReplyNickname(AVUser.getCurrentUser().getString("nickName"));
        bean.setReplyContent(myCommentEdit.getText().toString());

        AVObject avFeedback = new AVObject("feedback");
        // parentId 是关键！！！
        avFeedback.put("replyTarget",myFeedbackData.get(position).getCommentNickname());
        // Storing the parent's objectId here is what lets addReplyList's sub-query find this reply
        // again.
        avFeedback.put("parentId", myFeedbackData.get(position).getObjectId());
        avFeedback.put("author", AVUser.getCurrentUser().getUsername());
        avFeedback.put("username", AVUser.getCurrentUser().getString("nickName"));
        avFeedback.put("content", myCommentEdit.getText().toString());
        avFeedback.put("userHeadUrl", AVUser.getCurrentUser().getAVFile("userHead").getUrl());
        // Saving in the background lets the code below close the bar immediately, before the
        // result is known.
        avFeedback.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // On failure nothing is added to the list; the text is put back in the reopened box.
                if (e == null) {
                    // 保存成功后将回复添加到列表
                    myAdapter.getReplyComment(bean, position);
                    myAdapter.notifyDataSetChanged();
                } else {
                    myCommentEdit.setText(bean.getReplyContent());
                    myLl_reply_parent.setVisibility(View.VISIBLE);
                    ToastShow.showToast(mContext, "回复失败，错误码 : " + e.getCode());
                }
            }
        });
        // Runs right after the save starts, not in its callback. The input is cleared and the box
        // closed until a failed save reopens it.
        myCommentEdit.setText("");
        // Closing the bar and hiding the keyboard happen before the save finishes.
        myLl_reply_parent.setVisibility(View.GONE);
        //隐藏键盘
        onFocusChange(false,myCommentEdit);
    }

    /**
     * Returns a new list on every call, so no two beans share a reply list.
     */
    private List<ReplyBean> getReplyData() {
        List<ReplyBean> replyList = new ArrayList<>();
        return replyList;
    }
    /**
     * 实现文本输入框的获得焦点
     * @param hasFocus
     * @param editText
     */
    private void onFocusChange(final boolean hasFocus, final EditText editText) {
        // The Runnable runs 100 ms later on the calling thread's looper. A show and a hide
        // requested close together therefore run in the order they were posted.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The manager is looked up through the box's own context, so only the box's window
                // token is needed to hide the keyboard.
                InputMethodManager imm = (InputMethodManager)
                        editText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    //设置可获得焦点
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    //请求获得焦点
                    editText.requestFocus();
                    // Shows the keyboard for the focused box; one already open stays open.
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    /**
     * 初始化提交 view1
     */
    private void initView1() {
        mEditText = (EditText) view1.findViewById(R.id.et_submit_feedback);
        // Sets the box height to one sixth of the second value from getScreenWidthHeight. For
        // example, 1920 gives 320 pixels. It changes the existing layout params in place.
        mEditText.getLayoutParams().height = ScreenPercentages.getScreenWidthHeight(mContext)[1] / 6;
        mButtonSubmit = (Button) view1.findViewById(R.id.bt_feedback_submit);
        // This view shows the characters remaining, which the TextWatcher in submitFeedback keeps
        // up to date.
        mTextViewSize = (TextView) view1.findViewById(R.id.tv_submit_feedback_size);
    }

}
