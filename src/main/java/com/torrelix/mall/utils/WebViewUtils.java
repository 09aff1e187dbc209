/*
 * Wraps one WebView for the shop's pages. It sets up the WebView's settings, its navigation and
 * its cache, and exposes a JavaScript bridge named "app" whose calls become server requests. The
 * shared success flag follows each load: onPageStarted hides the view and resets the flag,
 * onReceivedError clears it and reports false, and onPageFinished shows the view, stores the title
 * and reports true only if no error came in between. Bridge calls go out through MessageHandler
 * with one of two response listeners. A resolved link becomes a BaseModel handed to StringUtils,
 * and a cart add refreshes the main screen's hint and shows a toast. initWebViewSetting must run
 * before content is loaded, or none of the clients or the bridge are attached.
 */
package com.torrelix.mall.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainProxyActivity;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.vo.BaseModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview工具类
 */
public class WebViewUtils {
    private final String TAG = getClass().getSimpleName();
    /**
     * Used to start activities, and it must be an Activity whenever the bridge's addCart sends a
     * logged-out user to log in, because it is cast to Activity there.
     */
    private Context mContext = null;
    private WebView mWebView = null;

    /**
     * 加载是否成功
     */
    private boolean success = true;
    private FrameLayout layout = null;
    /**
     * 标题
     */
    private String mTitle;
    /**
     * 传递数据用的监听器
     */
    private DataListener mDataListener;
    /**
     * 网络请求地址
     */
    private final String BASE_URL = "https://www.shop-service.example/Interfaces/Index/parseUrl";
    /**
     * Cart endpoint that addCartGoods posts to; the endpoint above is the link-resolving one used
     * by httpRequest.
     */
    private final String BASE_URL2 = "https://www.shop-service.example/Interfaces/Cart/cartAdd";

    /**
     * @param context 上下文
     * @param webView webview控件
     * @param dataListener 传递数据用的监听器
     */
    public WebViewUtils(Context context, WebView webView, DataListener dataListener) {
        mContext = context;
        mWebView = webView;
        // Page callbacks call this listener without a null check, so it must not be null.
        mDataListener = dataListener;
    }

    /**
     * webview相关属性设置
     */
    @SuppressLint("JavascriptInterface")
    public void initWebViewSetting() {
        final WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//适应内容大小
        mWebSettings.setBuiltInZoomControls(true);//显示放大缩小
        mWebSettings.setUseWideViewPort(true);//可任意比例缩放
        // Exposes AppJavaScriptInterface to page scripts as "app", so any page loaded in this
        // WebView can call app.jump and app.addCart; the host check in shouldOverrideUrlLoading
        // keeps off-site links out of this WebView.
        mWebView.addJavascriptInterface(new AppJavaScriptInterface(), "app");
        // This later call overrides the one above, so the layout algorithm in effect is NORMAL,
        // not NARROW_COLUMNS.
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // 只在本站内跳转, 站外链接交给浏览器打开, 站外网页调不到 app 接口
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(webview.getUrl()).getHost())) {
                    // Example: on a page served from host A, a link to another path on host A
                    // loads here, while a link to host B opens in an external app;
                    // TextUtils.equals also counts two null hosts as equal.
                    webview.loadUrl(url);
                } else {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true in both branches tells WebView the app handled the URL itself, so
                // WebView does not also navigate on its own.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The view stays hidden for the whole load so a failed page is not shown; success
                // is reset here because the flag carries over from the previous load.
                mWebView.setVisibility(View.GONE);
                success = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If onReceivedError cleared the flag during this load, the view stays hidden and
                // true is not reported.
                if (success) {
                    mTitle = view.getTitle();
                    mWebView.setVisibility(View.VISIBLE);
                    mDataListener.returnData(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Failure is reported here; the onPageFinished that follows then sees success as
                // false and does nothing.
                mDataListener.returnData(false);
                mWebView.setVisibility(View.GONE);
                success = false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only hides the WebView; the offered view and its callback are not used.
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {

                // Grants twice the size the page estimated, e.g. an estimate of 3,000,000 bytes
                // yields a 6,000,000-byte quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                                                 WebStorage.QuotaUpdater quotaUpdater) {

                // Same doubling for the application cache: 2 MB needed grants 4 MB.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Confirms at once without showing anything, so the page's alert() returns
                // immediately; returning true suppresses WebView's default dialog.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                // Confirm and prompt dialogs keep WebView's default handling.
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

        });
    }

    /**
     * webview缓存相关设置
     */
    public void initWebViewCache() {
        // Turns on DOM storage, the database and the application cache, stored in the app-private
        // "database" and "cache" directories that clearWebViewCache later deletes.
        final WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        String dbPath = mContext.getDir("database", Context.MODE_PRIVATE).getPath();
        mWebSettings.setDatabasePath(dbPath);
        mWebSettings.setAppCacheEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB ceiling for the application cache.
        mWebSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        mWebSettings.setAllowFileAccess(true);
        String appCaceDir = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebSettings.setAppCachePath(appCaceDir);
    }

    /**
     * 清除webview缓存
     */
    public void clearWebViewCache(){
        // Any exception from deleting the databases is only printed, so the directory removal
        // below still runs.
        try {
            mContext.deleteDatabase("webview.db");
            mContext.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getDir resolves the same directories initWebViewCache configured, so these are the paths
        // removed below.
        String dbPath = mContext.getDir("database", Context.MODE_PRIVATE).getPath();
        String appCaceDir = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
        File webviewCache = new File(dbPath);
        File appCache = new File(appCaceDir);
        if(webviewCache.exists()){
        	deleteFile(webviewCache);
        }
        if(appCache.exists()){
        	deleteFile(appCache);
        }
    }
    
    /**
     * 缓存文件递归删除
     */
    public void deleteFile(File file) {
        // Depth-first: a directory's children are removed before the final delete on the directory
        // itself, since File.delete does not remove a directory that still has entries.
        Log.i("TAG", "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // Reached for both files and directories; for a directory this runs after all its
            // children were handled.
            file.delete();
        } else {
            Log.e("TAG", "delete file no exists " + file.getAbsolutePath());
        }
    }
    /**
     * 提供js接口的内部类
     */
    class AppJavaScriptInterface {
        /**
         * Called from page JavaScript as app.jump; the link is sent to the server by httpRequest
         * and the reply is handled by mResponseListener.
         */
        @JavascriptInterface
        public void jump(String url) {
            httpRequest(url);
        }
        @JavascriptInterface
        public void addCart(String url){
            // TextUtils.isEmpty treats a missing (null) member id as logged out; LoginActivity is
            // then started for result with request code 0 and nothing is added.
            if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                ((Activity) mContext).startActivityForResult(intent, 0);
            }else {
                // The bridge argument is forwarded unchanged as the goods id.
                addCartGoods(url);
            }
        }
    }

    /**
     * Null until a page finishes loading without an error; after that, the title of the last page
     * that loaded successfully.
     */
    public String getTitle(){
        return mTitle;
    }

    /**
     * Handles the link-resolution reply, a map whose "json" entry holds the response body; only
     * code 1 is acted on, by opening the screen that the parsed BaseModel describes, while a null
     * result, any other code or malformed JSON leaves the screen unchanged.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object result) {
            if (result != null) {
                String json = ((Map<String, String>) result).get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        // parse_url is itself a JSON string inside data, so it is read with
                        // getString and then parsed by Gson.
                        BaseModel baseModel = gson.fromJson(jsonObject1.getString("parse_url"), BaseModel.class);
                        StringUtils.toActivityByModel(mContext, baseModel);
                    } 
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * http请求
     *
     * @param url 要解析的链接
     */
    private void httpRequest(String url) {
        // baseMap carries the request's plumbing (context, reply listener, endpoint), while
        // paramMap holds the form fields, here only the URL the page passed in.
        Map<String, Object> baseMap = new HashMap<String, Object>();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("url", url);
        baseMap.put("context", mContext);
        baseMap.put("listener", mResponseListener);
        baseMap.put("url", BASE_URL);
        MessageHandler.getInstance().submit(baseMap, paramMap);
    }
    /**
     * Handles the add-to-cart reply: code 1 refreshes the hint on MainProxyActivity and shows a
     * success toast, and any other code shows the server's msg; a null result or an unparsable
     * body shows nothing.
     */
    ResponseListener mCartListener = new ResponseListener() {
        @Override
        public void onResponse(Object result) {
            if (result != null) {
                String json = ((Map<String, String>) result).get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        MainProxyActivity.getInstance().refreshHint();
                        ToastUtils.getInstance().showToast(mContext, "商品已加入购物车", Toast.LENGTH_LONG);
                    } else {
                    	ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //加入购物车
    private void addCartGoods(String goods_id) {
        // The member id comes from the same "id" preference that addCart checked, and each call
        // adds a quantity of one.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("mid",  DataUtils.getInstance().loadPreferences("id"));
        paramMap.put("goods_id", goods_id);
        paramMap.put("goods_num", "1");
        Map<String, Object> baseMap = new HashMap<>();
        baseMap.put("listener", mCartListener);
        baseMap.put("context", mContext);
        baseMap.put("url", BASE_URL2);
        MessageHandler.getInstance().submit(baseMap, paramMap);
    }

}
