/*
 * Shows the member's points total and opens the points-history screen when the details label is
 * tapped. The request puts the stored member id under "mid" and the points URL under "url", then
 * hands both maps to MessageHandler. The response map's "json" text is parsed, and when its code
 * is 1, data.points is written into tv_score. tv_score is bound in initUI, and the response
 * handler writes to it, so it must be bound before a response is handled.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity extends BaseActivity implements OnClickListener{

	private final String TAG = getClass().getSimpleName();
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/myPoints";
	
    private TextView tv_score;
    private TextView tv_score_details;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_score, R.string.text_score);
	}
	
	
	@Override
	protected void initUI() {
		super.initUI();
		tv_score_details = (TextView) findViewById(R.id.tv_score_details);
		tv_score_details.setOnClickListener(this);
		tv_score = (TextView) findViewById(R.id.tv_score);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.tv_score_details:
			intent.setClass(this, ScoreDetailsActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	//获取网络数据
	protected void httpParamsInit(Map map, Map httpParams){
		// The member id is read from the preferences key "id" and sent as "mid", the only request
		// parameter.
		map.put("mid", DataUtils.getInstance().loadPreferences("id"));
   		httpParams.put("url", BASE_URL);
		MessageHandler.getInstance().submit(httpParams, map);
	}
	
	protected <T> void httpResponseInit(T object){
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)object;
        // Expects the response map to carry the raw body text under "json".
        String json = map.get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
	        int code = jsonObject.getInt("code");
	        // Any code other than 1 leaves the displayed total unchanged; for example, a code of 0
	        // shows no message and no new value.
	        if(1 == code){
	        	jsonObject = jsonObject.getJSONObject("data");
	        	String score = jsonObject.getString("points");
	        	tv_score.setText(score);
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
