package com.calverex.yoke.custom;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calverex.yoke.R;

/**
 * Base screen for the account pages: the action bar shows a centred title and a tappable text on
 * the right (e.g. "登录" / "注册"), whose taps go to the registered {@link ActionBarClickListener}.
 */
public class LoginAppCompatActivity extends AppCompatActivity implements View.OnClickListener {

    private ActionBarClickListener mActionBarClickListener;

    /**
     * Called when the right-hand text of the action bar is tapped.
     */
    public interface ActionBarClickListener {
        void clickListener();
    }

    /**
     * Replaces the action bar content with the title and the right-hand text. Call it after
     * setContentView.
     */
    public void setActionBar(String title, String rightText) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_login, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_actionbar_title);
        TextView tvRight = (TextView) view.findViewById(R.id.tv_actionbar_right);
        tvTitle.setText(title);
        tvRight.setText(rightText);
        tvRight.setOnClickListener(this);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    public void setClickListener(ActionBarClickListener listener) {
        mActionBarClickListener = listener;
    }

    /**
     * Subclasses that handle their own views call super.onClick(v) first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_actionbar_right && mActionBarClickListener != null) {
            mActionBarClickListener.clickListener();
        }
    }
}
