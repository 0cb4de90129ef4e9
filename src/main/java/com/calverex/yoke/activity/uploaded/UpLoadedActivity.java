/*
 * Lists the videos the signed-in user has uploaded. It queries the "course" objects whose "belong"
 * field equals the user's objectId and builds one BeanUploadedVideo from each result's id, title,
 * cover URL and video URL. The list is shown in a ListView. Tapping an item opens
 * UpLoadedPlayActivity with those four values as extras.
 */
package com.calverex.yoke.activity.uploaded;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.calverex.yoke.R;
import com.calverex.yoke.adapters.AdapterUploaded;
import com.calverex.yoke.entities.BeanUploadedVideo;
import com.calverex.yoke.util.ToastShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpLoadedActivity extends AppCompatActivity {

    private static final String TAG = "UpLoadedActivity";

    private ListView listView;

    //传值视频的位置
    public static final String PLAY_PATH = "play_path";

    private String path;

    /**
     * Filled once by the query callback. The adapter gets it, and the click listener reads it by
     * list position.
     */
    private ArrayList<BeanUploadedVideo> datas = new ArrayList<>(0);

    /**
     * 正在加载
     */
    private ProgressBar mPb_Loading;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploaded);

        // With no signed-in user s_ObjectId stays null, and the query is still built and run with
        // that value.
        if (AVUser.getCurrentUser() != null) {
            s_ObjectId = AVUser.getCurrentUser().getObjectId();
        }

        listView = (ListView) findViewById(R.id.lv_uploaded_list);
        mPb_Loading = (ProgressBar) findViewById(R.id.pb_loading_uploaded);
        AVQuery<AVObject> query = new AVQuery<>("course");
        // Matches the "belong" value that ActivityUpload writes, which is the uploader's objectId.
        query.whereEqualTo("belong", s_ObjectId);

        Log.d(TAG, " ob id " + s_ObjectId);

        // The callback runs after the network query finishes, so the list stays empty and the
        // loading bar shows until then.
        query.findInBackground(new FindCallback<AVObject>() {

            @Override
            public void done(List<AVObject> list, AVException e) {
                // The loading bar is hidden whatever the query gives; a failure is also told.
                mPb_Loading.setVisibility(View.GONE);
                if (e == null) {
                    if (list != null) {
                        Log.d(TAG, "list size " + list.size());
                        for (AVObject user_video : list) {
                            AVFile videoFile = user_video.getAVFile("video");
                            AVFile coverFile = user_video.getAVFile("cover");
                            // Each result is expected to carry both a "video" and a "cover" file,
                            // since getUrl is called on each directly.
                            datas.add(new BeanUploadedVideo(user_video.getObjectId(), user_video.getString("title"), coverFile.getUrl(), videoFile.getUrl()));
                        }
                        Log.d(TAG, "done: " + datas.size());
                       
                        // With no results, no adapter or click listener is set, so the screen
                        // stays empty with the loading bar hidden.
                        if (datas != null && datas.size() > 0) {
                            listView.setAdapter(new AdapterUploaded(UpLoadedActivity.this,datas));
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The extra keys here must match the ones UpLoadedPlayActivity
                                    // reads.
                                    Intent intent = new Intent(UpLoadedActivity.this, UpLoadedPlayActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("course_path", datas.get(position).getVideoUrl());
                                    bundle.putString("course_name", datas.get(position).getVideoName());
                                    bundle.putString("cover_path", datas.get(position).getCoverPath());
                                    bundle.putString("object_id", datas.get(position).getObjectId());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                        }

                    }
                } else {
                    ToastShow.showToast(UpLoadedActivity.this, getResources().getString(R.string.error_Net));
                }
                // Reverses datas in place after the adapter and click listener were set up, and
                // the listener reads positions from this same list. On a query error datas is
                // still empty, so this does nothing.
                Collections.reverse(datas);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 作者id
     */
    private String s_ObjectId;

}
