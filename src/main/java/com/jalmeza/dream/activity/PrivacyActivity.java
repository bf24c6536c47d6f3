/*
 * Shows one of two server-provided legal texts in a single TextView, chosen by the integer extra
 * "t" from the launching intent. init sets the title and starts the matching fetch, and the fetch
 * callback writes the returned string into mValueTextView. Network errors are ignored, so the view
 * keeps whatever text the layout gives it.
 */
package com.jalmeza.dream.activity;

import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.base.BaseActivity;
import com.jalmeza.dream.utils.TaskUtils;

public class PrivacyActivity extends BaseActivity {

    private TextView mValueTextView;

    @Override
    protected void init() {

        this.mValueTextView = this.findViewById(R.id.value);

        // A missing extra counts as 1. Any value other than 1 or 2 leaves the title unset and
        // fetches nothing.
        int type = this.getIntent().getIntExtra("t", 1);
        if (type == 1) {
            this.setTitle("服务条款");
            this.getTerms();
        } else if (type == 2) {
            this.setTitle("隐私保护");
            this.getPrivacy();
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_privacy;
    }

    private void getTerms() {
        final String url = "http://api.service.example/application/terms.json?client_id=1";

        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void error(int responseCode) {
            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // Only a non-null JSON body with a non-empty "terms" string replaces the text.
                if (httpResponse.object != null) {
                    JSONObject result = (JSONObject) httpResponse.object;
                    String value = result.getString("terms");
                    if (!TextUtils.isEmpty(value)) {
                        mValueTextView.setText(value);
                    }
                }
            }
        });
    }

    private void getPrivacy() {
        final String url = "http://api.service.example/application/privacy.json?client_id=1";

        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void error(int responseCode) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse.object != null) {
                    JSONObject result = (JSONObject) httpResponse.object;
                    // Same flow as getTerms, but it reads the "privacy" field instead.
                    String value = result.getString("privacy");
                    if (!TextUtils.isEmpty(value)) {
                        mValueTextView.setText(value);
                    }
                }
            }
        });
    }
}
