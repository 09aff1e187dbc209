/*
 * Shows the about screen, links to the brief page and checks the server for a newer app build.
 * httpParamsInit submits type=android to the version endpoint through MessageHandler, and
 * httpResponseInit compares the returned version_code with the installed versionCode. Only when
 * the server's number is higher does it build the download URL, hand it and the file size to
 * UpdateUtils, relabel the update row and make it clickable. Clicking that row opens an
 * UpdateDialog built from the fields the response filled in, so the response must be handled
 * before the dialog can appear.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.UpdateUtils;
import com.torrelix.mall.weight.UpdateDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 关于
 */
public class AboutActivity extends BaseActivity implements OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private final String BASE_URL = "https://www.shop.example/Interfaces/AppVersion/checkVersion";

    private Context mContext;

    /**
     * Download address, built from the CDN apk folder plus the update_apk value; set only when a
     * newer version exists.
     */
    private String mUrl;

    /**
     * Server force flag; the value "1" makes a declined update close the app instead of just the
     * dialog.
     */
    private String mForce;

    private String mVersionName;

    private String mUpdateLog;

    private UpdateDialog mUpdateDialog;

    private RelativeLayout rl_brief;
    private RelativeLayout rl_update;

    private TextView tv_update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_about, R.string.text_about);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        rl_brief = (RelativeLayout) findViewById(R.id.rl_brief);
        // Only the brief row listens here; the update row gets its listener in httpResponseInit
        // once a newer version is found, so it cannot open a dialog with null version fields.
        rl_brief.setOnClickListener(this);
        rl_update = (RelativeLayout) findViewById(R.id.rl_update);
        tv_update = (TextView) findViewById(R.id.tv_update);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_brief:
                Intent intent = new Intent(this, BriefActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_update:
                mUpdateDialog = new UpdateDialog(mContext, mVersionName, mForce,
                        mUpdateLog, new DialogListener() {
                    @Override
                    public void returnActivity(Object obj) {
                        // A true result starts the download notification; false either exits when
                        // the update is forced or just dismisses the dialog.
                        if ((Boolean) obj) {
                            UpdateUtils.getInstance().showDownloadNotify();
                        } else {
                            if (mForce.equals("1")) {
                                exit();
                            } else {
                                mUpdateDialog.dismiss();
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void httpParamsInit(Map params, Map obj) {
        params.put("type", "android");

        obj.put("url", BASE_URL);

        MessageHandler.getInstance().submit(obj, params);
    }

    @Override
    protected <T> void httpResponseInit(T obj) {
        Map map = (Map) obj;

        String json = map.get("json").toString();
        try {
            JSONObject jo = new JSONObject(json);
            int code = jo.getInt("code");
            // The version endpoint signals success with 200, unlike the activity and address
            // endpoints, which use 1.
            if (code == 200) {
                JSONObject data = jo.getJSONObject("data");
                JSONObject version = data.getJSONObject("version");

                String str = version.getString("version_code");

                mVersionName = version.getString("version_name");

                mForce = version.getString("force");
                mUpdateLog = version.getString("update_log");

                // 获取客户端版本号
                PackageManager pm = getPackageManager();
                PackageInfo info = pm.getPackageInfo(getPackageName(), 0);

                // 本地版本号
                int local = info.versionCode;
                // 升级文件大小
                long fileSize = version.getLong("fileSize");

                // Example: server version_code "12" against installed 11 offers the update; 11 or
                // lower leaves the row inert and its text unchanged.
                if (Integer.parseInt(str) > local) {
                    mUrl = "https://cdn.shop.example/uploads/apk/" + version.getString("update_apk");

                    rl_update.setOnClickListener(this);

                    tv_update.setText("有可更新版本");

                    UpdateUtils.getInstance().setContext(mContext, mUrl, fileSize);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON or a missing package entry the error is only logged and the screen
            // keeps its no-update state.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
