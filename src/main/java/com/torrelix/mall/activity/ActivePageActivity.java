package com.torrelix.mall.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.utils.WebViewUtils;

import java.util.Map;

public class ActivePageActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private WebViewUtils mUtils;

    private String mUrl;

    private TextView tv_title;
    private WebView wv_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_active_page, R.string.text_title);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mUrl = "https://" + super.getIntent().getStringExtra("extra");

        tv_title = (TextView) findViewById(R.id.tv_title);
        wv_webview = (WebView) findViewById(R.id.wv_webview);

        mUtils = new WebViewUtils(this, wv_webview, new DataListener() {
            @Override
            public void returnData(Object obj) {
                // True means the page loaded, so the title text is taken from the page through
                // mUtils.
                if ((Boolean) obj) {
                    // 加载成功
                    loaded(true);
                    tv_title.setText(mUtils.getTitle());
                } else {
                    // 加载失败
                    loaded(false);
                }
            }
        });
        mUtils.initWebViewSetting();
        mUtils.initWebViewCache();
    }

    @Override
    protected void httpParamsInit(Map params, Map obj) {
        try {
            wv_webview.loadUrl(mUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
