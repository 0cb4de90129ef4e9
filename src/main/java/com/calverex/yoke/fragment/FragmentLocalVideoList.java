/*
 * Shows the video files found on local storage as a swipe list with cached cover thumbnails, and
 * opens an action sheet per item to play, trim, rename, delete, upload or share it, or show its
 * properties. onCreateView scans storage on a worker thread, builds BeanLocalVideo entries, sorts
 * them and posts adapter creation to the main-thread handler. At the same time refresh_videoId
 * loads the current user's course videoIds from the backend into list_videoId, and a tap compares
 * against that list to offer either upload or share. mVideo_Lists is the state shared by the
 * adapter, the scan, the rename and delete paths, and recordVideoRefresh, which record and trim
 * screens call to prepend new files. Each change to that list is followed by notifyDataSetChanged
 * so the adapter matches it.
 */
package com.calverex.yoke.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.activity.VideoOperation;
import com.calverex.yoke.activity.record.RecordActivity;
import com.calverex.yoke.activity.trim.TrimActivity;
import com.calverex.yoke.activity.upload.ActivityUpload;
import com.calverex.yoke.activity.user.LoginActivity;
import com.calverex.yoke.adapters.AdapterSwipeListView;
import com.calverex.yoke.custom.MyListView;
import com.calverex.yoke.custom.control.ActionSheetDialog;
import com.calverex.yoke.custom.dialog.ShareDialog;
import com.calverex.yoke.db.VideoDbHelper;
import com.calverex.yoke.entities.BeanLocalVideo;
import com.calverex.yoke.interfaces.RVRefreshListener;
import com.calverex.yoke.util.ToastShow;
import com.calverex.yoke.util.Util;
import com.calverex.yoke.util.bitmap.BitmapMaker;
import com.calverex.yoke.util.bitmap.BitmapSave;
import com.calverex.yoke.util.comparator.DateComparator;
import com.calverex.yoke.util.sdcard.SDCardScanner;
import com.calverex.yoke.util.sdcard.SDPath;
import com.calverex.yoke.util.time.Format;
import com.calverex.yoke.util.video.VideoInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * RVRefreshListener lets the record and trim screens push new videos into this list. The
 * PlatformActionListener methods below toast the share outcome when this fragment is the
 * registered listener, but the share code hands the platforms mListener, the host activity,
 * instead.
 */
public class FragmentLocalVideoList extends Fragment implements RVRefreshListener, PlatformActionListener {
    /**
     * Request code used when the upload screen is launched, and matched in onActivityResult to
     * reload the uploaded-video ids.
     */
    public static final int RESULT_UPLOAD = 17;
    public static final String ARG_SECTION_TITLE = "section_title";
    /**
     * EXTRA_VIDEO_PATH and VIDEO_PATH hold the same key, so a receiver reads either one with the
     * same string.
     */
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String VIDEO_NAME = "video_name";
    public static final String VIDEO_PATH = "video_path";
    public static final String VIDEO_COVER_PATH = "video_cover_path";
    public static final String EXTRA_VIDEO_ID = "video_id";
    View mView;
    private static final String TAG = "FragmentLocalVideoList";
    private MyListView mRv_VideoList;
    private AdapterSwipeListView adapterSwipe;
    private TextInputEditText mFet_Rename;
    private TextInputLayout mTil_Rename;
    //根据文件修改时间降序排列
    private List<BeanLocalVideo> mVideo_Lists = new ArrayList<>(0);
    private ImageButton mIb_Local_Record;
    private VideoDbHelper video_dbHelper;
    private SQLiteDatabase video_db;
    private int mFileCounts;
    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment. initList
     * relies on that being the main thread, so the posted adapter setup can touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the videoId of each course the current user owns. Each refresh appends without
     * clearing, so ids may repeat, but the tap handler only tests membership, so repeats do not
     * change the result.
     */
    private List<String> list_videoId = new ArrayList<String>();
    //分享所用参数
    private String s_share;
    private ShareDialog shareDialog;
    private PlatformActionListener mListener;
    /**
     * The last four fields are filled by the share branch: the tapped item's id, then the course
     * object id, title and cover URL from the backend. The share click handler reads them when a
     * platform is chosen.
     */
    private String current_video_id;
    private String courseObjectId;
    private String courseName;
    private String coverUrl;


    public FragmentLocalVideoList() {
    }

    /**
     * The title is stored in the arguments bundle, which the fragment manager keeps across
     * recreation, unlike constructor parameters.
     */
    public static FragmentLocalVideoList newInstance(String title) {
        FragmentLocalVideoList fragment = new FragmentLocalVideoList();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_local_video_list, container, false);
        // The list is set up before the id fetch starts, so items can appear and be tapped before
        // list_videoId is filled. Until then every item offers upload.
        initRecordButton();
        initList();
        refresh_videoId();
        setRefreshList();
        return mView;
    }

    private void initRecordButton() {
        mIb_Local_Record = (ImageButton) mView.findViewById(R.id.ib_local_record);
        // Recordings made from here come back through recordVideoRefresh, because setRefreshList
        // has registered this instance with RecordActivity.
        mIb_Local_Record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecordActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setRefreshList() {
        // Registers this instance as the refresh target in both activities. It runs on each view
        // creation, so the latest fragment instance is the one they call.
        RecordActivity.setFreshLocalVideoList(this);
        TrimActivity.setFreshLocalVideoList(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an upload, the ids are fetched again so the uploaded item's menu switches from
        // upload to share.
        if (requestCode == RESULT_UPLOAD) {
            refresh_videoId();
        }
    }

    /**
     * The scan runs only while the list is empty; a recreated view otherwise gets the existing
     * adapter. Scanning and thumbnail creation happen on a worker thread.
     */
    private void initList() {
        mRv_VideoList = (MyListView) mView.findViewById(R.id.gv_video_list);
        if (mVideo_Lists.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread because scanning storage and decoding frames for
                    // thumbnails can take long.
                    File[] videoFiles = SDCardScanner.scannerSD(getActivity());
                    // Null when storage is not mounted; the list is then shown empty.
                    if (videoFiles == null) {
                        videoFiles = new File[0];
                    }
                    mFileCounts = videoFiles.length;
                    for (File file : videoFiles) {
                        String videoName = file.getName();
                        String videoPath = file.getAbsolutePath();
                        // The file's modification time in milliseconds becomes the id, and this
                        // string is what is compared with the backend's videoId. For example, a
                        // file last modified at 1500000000000 gets the id "1500000000000".
                        long videoId = file.lastModified();
                        String videoDate = Format.getModifyTime(videoPath);
                        File coverImgFileDir = new File(SDPath.getSDPath_cache_thumb());
                        File coverImgFile = null;
                        if (coverImgFileDir.exists()) {
                            // The cover name is the text before the first dot: split with limit 2
                            // turns "clip.part.mp4" into "clip", which gives "/clip.jpg".
                            String s_cover_path = "/" + videoName.split("\\.", 2)[0] + ".jpg";
                            coverImgFile = new File(SDPath.getSDPath_cache_thumb() + s_cover_path);
                            if (!coverImgFile.exists()) {
                                // A 160x90 frame is decoded only when no cached cover exists, so
                                // later scans reuse the saved JPEG.
                                Bitmap coverImgBitmap = BitmapMaker.getBitmap(getActivity(), videoPath, 160, 90);
                                BitmapSave.saveMyBitmap(coverImgBitmap, SDPath.getSDPath_cache_thumb() + s_cover_path);
                            }
                        }
                        BeanLocalVideo data = new BeanLocalVideo(videoName, videoPath, coverImgFile.getAbsolutePath(), videoDate, String.valueOf(videoId));
                        mVideo_Lists.add(data);
                    }
                    // DateComparator sorts in one order and the reverse flips it, which produces
                    // the newest-first order that the field comment describes.
                    DateComparator comparator = new DateComparator();
                    Collections.sort(mVideo_Lists, comparator);
                    Collections.reverse(mVideo_Lists);
                    // Message.obtain with a Runnable makes the handler run it on its own Looper,
                    // because the adapter and the listener must be set on the UI thread.
                    Message msg = Message.obtain(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            adapterSwipe = new AdapterSwipeListView(getActivity(), mVideo_Lists);
                            mRv_VideoList.setAdapter(adapterSwipe);
                            mRv_VideoList.setOnItemClickListener(itemClickVideo);
                        }
                    });
                    // The adapter is created only here, after the whole scan. recordVideoRefresh
                    // checks adapterSwipe for null because of this delay.
                    mHandler.sendMessage(msg);
                }
            }).start();
        } else {
            // The fragment instance kept its list, for example after its view was destroyed and
            // recreated, so the existing adapter is attached again instead of rescanning.
            mRv_VideoList.setAdapter(adapterSwipe);
            mRv_VideoList.setOnItemClickListener(itemClickVideo);
        }
    }


    /**
     * 获取当前用户所有课程的videoId
     */
    private void refresh_videoId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no logged-in user nothing is queried, and list_videoId keeps whatever it
                // held.
                if (AVUser.getCurrentUser() != null) {
                    AVQuery<AVObject> query = new AVQuery<AVObject>("course");
                    // NETWORK_ELSE_CACHE tries the server first and falls back to the last cached
                    // result when the request fails.
                    query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
                    // Matches courses whose "belong" field equals the current user's object id.
                    query.whereEqualTo("belong", AVUser.getCurrentUser().getObjectId());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // On an error or a null list nothing is added, so items keep offering
                            // upload.
                            if (e == null && list != null) {
                                int length = list.size();
                                for (int i = 0; i < length; i++) {
                                    list_videoId.add(list.get(i).getString("videoId"));
                                }
                            }
                        }
                    });
                }
            }
        }).start();

    }

    private void renameVideoFileDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_local_video_rename, null);
        builder.setView(v);
        // The positive listener is null here on purpose; the real one is attached below once the
        // dialog is shown.
        builder.setPositiveButton(getResources().getString(R.string.sure), null);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //点击确定后不自动dismiss，并初始化输入框的焦点
        mFet_Rename = (TextInputEditText) v.findViewById(R.id.fet_rename);
        mTil_Rename = (TextInputLayout) v.findViewById(R.id.md_textInput_rename);
        // The field is prefilled with the name before the first dot, so "lesson.mp4" shows
        // "lesson".
        mFet_Rename.setText(mVideo_Lists.get(position).getVideoName().split("\\.")[0]);
        mFet_Rename.requestFocus();
        // The prefilled text is captured here so that confirming an unchanged name just closes the
        // dialog without touching files.
        final String s_rename = mFet_Rename.getText().toString();
        mFet_Rename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Marks the field while it is empty. The confirm handler also ignores an empty
                // name, so the error and the rule agree.
                if (s.toString().equals("")) {
                    mTil_Rename.setError(getResources().getString(R.string.local_videoList_null));
                } else {
                    mTil_Rename.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The dialog was built with a null positive listener, and this one is attached only after
        // show(), because getButton returns the button only once the dialog is shown. Owning the
        // click here means the dialog stays open when the text is empty or names another video;
        // the builder's own listener would have closed it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before comparing, so " lesson " counts as the unchanged name
                // "lesson".
                String sName = mFet_Rename.getText().toString().trim();
                if (sName.equals(s_rename)) {
                    dialog.dismiss();
                } else if (sName.equals("")) {
                    //不输入什么都不发生
                    return;
                } else if (new File(SDPath.getSDPath() + sName + ".mp4").exists()) {
                    // Renaming onto another video would replace that file.
                    mTil_Rename.setError(getResources().getString(R.string.local_videoList_exists));
                    return;
                } else {
                    // The dismiss after this if-chain runs only for this branch. The unchanged
                    // case closes the dialog itself, and the empty and existing-name cases return
                    // first.
                    renameVideoFile(position, sName);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves the video to the storage root as "<name>.mp4", regenerates its cover, and replaces the
     * list entry in place, so the item keeps its position.
     */
    private void renameVideoFile(int position, String sName) {
        File file_v = new File(mVideo_Lists.get(position).getVideoPath());
        File file_img = new File(mVideo_Lists.get(position).getvideoCoverPath());
        File file_reName_v = new File(SDPath.getSDPath() + sName + ".mp4");
        file_v.renameTo(file_reName_v);
        // The old video path and its cover are removed only when the new file exists. If renameTo
        // fails, the old cover stays.
        if (file_reName_v.exists()) {
            file_v.delete();
            file_img.delete();
        }
        // Here the cover name keeps the extension: "lesson2.mp4" gives "/lesson2.mp4.jpg".
        String s_cover_path = "/" + file_reName_v.getName() + ".jpg";
        File coverImgFile = new File(SDPath.getSDPath_cache_thumb() + s_cover_path);
        if (!coverImgFile.exists()) {
            Bitmap coverImgBitmap = BitmapMaker.getBitmap(getActivity(), file_reName_v.getAbsolutePath(), 160, 90);
            BitmapSave.saveMyBitmap(coverImgBitmap, SDPath.getSDPath_cache_thumb() + s_cover_path);
        }
        // The new entry takes its date and id from the renamed file's current modification time.
        // The id is what matches against backend videoIds.
        BeanLocalVideo data = new BeanLocalVideo(file_reName_v.getName(), file_reName_v.getAbsolutePath(), coverImgFile.getAbsolutePath(), Format.getModifyTime(file_reName_v.getAbsolutePath()), String.valueOf(file_reName_v.lastModified()));
        mVideo_Lists.set(position, data);
        adapterSwipe.notifyDataSetChanged();
    }

    private void propertyInformation(int position) {
        // Each info string is followed by a blank line, so every property appears as its own
        // paragraph in the message.
        String[] info = VideoInformation.getVideoInformation(mVideo_Lists.get(position).getVideoPath());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < info.length; i++) {
            sb.append(info[i] + "\n\n");
        }
        new com.calverex.yoke.custom.control.AlertDialog(getActivity())
                .builder()
                .setMsg(sb.toString())
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    private AdapterView.OnItemClickListener itemClickVideo = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            String s_upload = "上传";
            // The tapped item's id is stored in a field because the share branch's query reads
            // current_video_id later.
            current_video_id = mVideo_Lists.get(position).getVideoId();
            int len = list_videoId.size();
            // This is a linear scan of the fetched ids. A match means the video was already
            // uploaded, so the last menu item becomes share instead of upload.
            for (int i = 0; i < len; i++) {
                if (list_videoId.get(i).equals(current_video_id)) {
                    //somebody can just share the video that he had uploaded!
                    s_upload = "分享";
                }
            }
            // A final copy is needed because the anonymous sheet listener can read only final
            // locals.
            final String s_upload_final = s_upload;
            new ActionSheetDialog(getActivity())
                    .builder()
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(true)
                    .addSheetItem("播放", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent(getActivity(), VideoOperation.class);
                            Bundle bundle = new Bundle();
                            bundle.putString(EXTRA_VIDEO_PATH, mVideo_Lists.get(position).getVideoPath());
                            // The play screen receives the file name under the section-title key.
                            bundle.putString(ARG_SECTION_TITLE, mVideo_Lists.get(position).getVideoName());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    })
                    .addSheetItem("剪辑", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent(getActivity(), TrimActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString(EXTRA_VIDEO_PATH, mVideo_Lists.get(position).getVideoPath());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    })
                    .addSheetItem("重命名", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            renameVideoFileDialog(position);
                        }
                    })
                    .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            deleteDialog(position);
                        }
                    })
                    .addSheetItem(s_upload, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            if (s_upload_final.equals("上传")) {
                                // Uploading needs a logged-in user. Otherwise a toast asks the
                                // user to log in and the login screen opens.
                                if (AVUser.getCurrentUser() != null) {
                                    Intent intent = new Intent(getActivity(), ActivityUpload.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(VIDEO_NAME, mVideo_Lists.get(position).getVideoName());
                                    bundle.putString(VIDEO_PATH, mVideo_Lists.get(position).getVideoPath());
                                    bundle.putString(VIDEO_COVER_PATH, mVideo_Lists.get(position).getvideoCoverPath());
                                    bundle.putString(EXTRA_VIDEO_ID, mVideo_Lists.get(position).getVideoId());
                                    intent.putExtras(bundle);
                                    // The upload is started from the host activity with
                                    // RESULT_UPLOAD as its request code.
                                    getActivity().startActivityForResult(intent, RESULT_UPLOAD);
                                } else {
                                    ToastShow.showToast(getActivity(), "请先登录！");
                                    Intent it_login = new Intent(getActivity(), LoginActivity.class);
                                    getActivity().startActivity(it_login);
                                }
                            } else {
                                // The course is looked up by this video's id asynchronously, while
                                // the share dialog opens right away. Course name, object id and
                                // cover URL are filled in when the callback arrives.
                                courseObjectId = null;
                                AVQuery<AVObject> query = new AVQuery<AVObject>("course");
                                query.whereEqualTo("videoId", current_video_id);
                                query.getFirstInBackground(new GetCallback<AVObject>() {
                                    @Override
                                    public void done(AVObject avObject, AVException e) {
                                        if (e == null && avObject != null) {
                                            courseObjectId = avObject.getObjectId();
                                            courseName = avObject.getString("title");
                                            // The share image is the URL of the course's "cover"
                                            // file.
                                            AVFile coverFile = avObject.getAVFile("cover");
                                            coverUrl = coverFile.getUrl();
                                        }
                                    }
                                });
                                shareDialogShow();
                            }
                        }
                    })
                    .addSheetItem("属性", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            propertyInformation(position);
                        }
                    })
                    .show();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity becomes the listener passed to every share platform. If it does
            // not implement the interface, the exception is printed and mListener stays null.
            mListener = (PlatformActionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void shareDialogShow() {
        // A new dialog is built on each share, so its listeners capture the current course fields.
        shareDialog = new ShareDialog(getActivity());
        shareDialog.setCancelButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each share item is a map, and the platform is chosen by comparing its "ItemText"
                // label.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                if (item.get("ItemText").equals("微博")) {
                    // Each platform first checks that its app is installed, by package name. The
                    // return skips the dismiss at the end, so the dialog stays open and the user
                    // can pick another platform.
                    if (!Util.isInstalled(getActivity(), "com.sina.weibo")) {
                        ToastShow.showToast(getActivity(), "请先安装新浪微博客户端，才可分享");
                        return;
                    } else {
                        Platform.ShareParams sp = new Platform.ShareParams();
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用星河#优课TV#录制视频，" + courseName + "视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        // The link is the share_url resource followed by the course object id, so
                        // it points at the course found by the lookup.
                        sp.setUrl(getResources().getString(R.string.share_url) + courseObjectId);
                        Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        sinaWeibo.setPlatformActionListener(mListener);
                        sinaWeibo.share(sp);
                    }
                } else if (item.get("ItemText").equals("微信好友")) {
                    if (!Util.isInstalled(getActivity(), "com.tencent.mm")) {
                        ToastShow.showToast(getActivity(), "请先安装微信，才可分享");
                        return;
                    } else {
                        Platform.ShareParams sp = new Platform.ShareParams();
                        // Both WeChat targets share as a web page. Sina Weibo and QQ set no share
                        // type.
                        sp.setShareType(Platform.SHARE_WEBPAGE);
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用星河#优课TV#录制视频，" + courseName + "视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        sp.setUrl(getResources().getString(R.string.share_url) + courseObjectId);
                        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                        wechat.setPlatformActionListener(mListener);
                        wechat.share(sp);
                    }
                } else if (item.get("ItemText").equals("朋友圈")) {
                    if (!Util.isInstalled(getActivity(), "com.tencent.mm")) {
                        ToastShow.showToast(getActivity(), "请先安装微信，才可分享");
                        return;
                    } else {
                        Platform.ShareParams sp = new Platform.ShareParams();
                        sp.setShareType(Platform.SHARE_WEBPAGE);
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用星河#优课TV#录制视频，" + courseName + "视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        sp.setUrl(getResources().getString(R.string.share_url) + courseObjectId);
                        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                        wechatMoments.setPlatformActionListener(mListener);
                        wechatMoments.share(sp);
                    }
                } else if (item.get("ItemText").equals("QQ")) {
                    if (!Util.isInstalled(getActivity(), "com.tencent.mobileqq")) {
                        ToastShow.showToast(getActivity(), "请先安装QQ，才可分享");
                        return;
                    } else {
                        Platform.ShareParams sp = new Platform.ShareParams();
                        sp.setTitle(getResources().getString(R.string.share_title));
                        sp.setText("我正在使用星河#优课TV#录制视频，" + courseName + "视频，快来看看吧！");
                        sp.setImageUrl(coverUrl);
                        // QQ takes the link through setTitleUrl, while the other platforms use
                        // setUrl.
                        sp.setTitleUrl(getResources().getString(R.string.share_url) + courseObjectId);
                        Platform qq = ShareSDK.getPlatform(QQ.NAME);
                        qq.setPlatformActionListener(mListener);
                        qq.share(sp);
                    }
                }
                // Reached after a share call, or when no label matched, and closes the dialog.
                shareDialog.dismiss();
            }
        });
    }


    @Override
    public void recordVideoRefresh(BeanLocalVideo bean) {
        // New files are inserted at index 0 so they appear on top. Until the scan thread has
        // built adapterSwipe, the bean waits in the list that the adapter will be given.
        mVideo_Lists.add(0, bean);
        // Logs each inserted path, which shows whether record or trim screens reached this
        // listener.
        Log.d(TAG, " bean path :" + bean.getVideoPath());
        if (adapterSwipe != null) {
            adapterSwipe.notifyDataSetChanged();
        }
    }

    /**
     * Deletion happens only after the user confirms. The cancel listener's body is empty.
     */
    public void deleteDialog(final int position) {
        new com.calverex.yoke.custom.control.AlertDialog(getActivity())
                .builder()
                .setMsg("是否删除\n" + mVideo_Lists.get(position).getVideoName() + "文件?")
                .setPositiveButton("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        singleDelete(position);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    private void singleDelete(int position) {
        // The paths are read before remove, because removing shifts every later index down by one.
        File fileVideo = new File(mVideo_Lists.get(position).getVideoPath());
        File fileVideoCover = new File(mVideo_Lists.get(position).getvideoCoverPath());
        // The entry leaves the list whatever happens on disk. Files are deleted only when both the
        // video and its cover exist; if the cover is missing, the video stays on storage and
        // reappears on the next scan.
        mVideo_Lists.remove(position);
        adapterSwipe.notifyDataSetChanged();
        if (fileVideo.exists() && fileVideoCover.exists()) {
            fileVideo.delete();
            fileVideoCover.delete();
        }
    }

    /**
     * Toasts the result when a share succeeds; the next two methods toast on failure and
     * cancellation.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        ToastShow.showToast(getActivity(), "分享成功");
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        ToastShow.showToast(getActivity(), "分享失败");
    }

    @Override
    public void onCancel(Platform platform, int i) {
        ToastShow.showToast(getActivity(), "取消分享");
    }
}
