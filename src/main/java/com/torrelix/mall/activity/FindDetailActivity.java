/*
 * Shows a "find" detail page in a WebView by loading the mobile page URL with the id passed in the
 * intent's "extra". WebViewUtils sets up the view and its cache and reports the load outcome as a
 * Boolean through the DataListener, which is passed on to loaded.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.utils.WebViewUtils;

import java.util.Map;

public class FindDetailActivity extends BaseActivity {


    private final String TAG = this.getClass().getSimpleName();

    private final String BASE_URL = "https://www.mall.example/Interfaces/Find/detail";
    private final String LOCALHOST = "https://m.mall.example/Wap/Find/detailForApp?id=";

    private WebView wv_webview;
    private String mFindId;
    private TextView tv_content;
    private TextView tv_text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_find_detail, R.string.text_find_detail);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mFindId = getIntent().getStringExtra("extra");
        wv_webview = (WebView) findViewById(R.id.wv_webview);
        WebViewUtils webViewUtils = new WebViewUtils(this, wv_webview, new DataListener() {
            @Override
            public void returnData(Object result) {
                // The result is unboxed as a boolean and forwarded unchanged to loaded.
                if ((boolean) result) {
                    loaded(true);
                } else {
                    loaded(false);
                }
            }
        });
        webViewUtils.initWebViewSetting();
        webViewUtils.initWebViewCache();

    }

    @Override
    protected void httpParamsInit(Map param, Map map) {
        try {
            // The id is appended to the query, e.g. "12" gives ...detailForApp?id=12; a missing
            // extra appends the text "null".
            wv_webview.loadUrl(LOCALHOST + mFindId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
