/*
 * Shows a full-width dialog with three linked wheels for province, city and district, and returns
 * the chosen objects through DialogListener.returnActivity. initData parses assets/district.xml
 * into a province tree. initUI then builds the wheels and moves them to the ids found under
 * "province", "city" and "district" in the passed map. Turning a wheel refills each wheel below it
 * and resets it to its first row, with mProvince, mCity and mDistrict following. Apply hands back
 * a map of those three objects, and close only dismisses.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.vo.City;
import com.torrelix.mall.vo.District;
import com.torrelix.mall.vo.Province;
import com.torrelix.mall.wheel.ArrayWheelAdapter;
import com.torrelix.mall.wheel.OnWheelChangedListener;
import com.torrelix.mall.wheel.WheelView;
import com.torrelix.mall.wheel.XmlParserHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class DistrictDialog extends Dialog implements View.OnClickListener, OnWheelChangedListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * 省份
     */
    private WheelView wv_province;
    /**
     * 城市
     */
    private WheelView wv_city;
    /**
     * 区县
     */
    private WheelView wv_district;
    /**
     * 地区区域
     */
    private List<Province> mProvinceList;
    /**
     * Holds the ids of the starting selection, read under "province", "city" and "district". Each
     * value must be non-null because toString is called on it.
     */
    private Map<String, Object> mDistrictMap;
    private Province mProvince;
    private City mCity;
    /**
     * mProvince, mCity and mDistrict hold the current selection and are the values apply returns.
     */
    private District mDistrict;
    private TextView tv_apply;
    private ImageView iv_close;
    private Context mContext;
    private DialogListener mDialogListener;

    public DistrictDialog(Context context, Map<String, Object> map, DialogListener listener) {
        super(context, R.style.Transparent);
        mContext = context;
        mDialogListener = listener;
        mDistrictMap = map;
        setContentView(R.layout.dialog_district);
        show();
        // initData must run first because initUI reads mProvinceList.
        initData();
        initUI();
    }

    private void initUI() {
        // The window is widened to the screen width, read through the Activity's window manager,
        // so the context passed in must be an Activity.
        Window window = getWindow();
        window.setWindowAnimations(R.style.PopupUp);
        // 动态修改宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);

        //关闭
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        // 应用
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);

        wv_province = (WheelView) findViewById(R.id.wv_province);
        wv_province.addChangingListener(this);
        wv_city = (WheelView) findViewById(R.id.wv_city);
        wv_city.addChangingListener(this);
        wv_district = (WheelView) findViewById(R.id.wv_district);
        wv_district.addChangingListener(this);

        wv_province.setViewAdapter(new ArrayWheelAdapter<>(mContext, mProvinceList));
        // 设置可见条目数量
        wv_province.setVisibleItems(7);
        wv_city.setVisibleItems(7);
        wv_district.setVisibleItems(7);

        // The wheels are first filled from the first province so each has rows. They are then
        // moved to the ids from mDistrictMap, and an id with no match falls back to the first
        // entry of its list.
        mProvince = mProvinceList.get(0);
        mCity = mProvince.getCityList().get(0);
        mDistrict = mCity.getDistrictList().get(0);
        updateCity(mProvince);
        updateDistrict(mCity);

        mProvince = getProvinceById(mDistrictMap.get("province").toString());
        // updateCity resets the city wheel to row 0 and refills the districts, so the city lookup
        // must come after it to move the wheel to the matched city. The same holds for the
        // district lookup after updateDistrict.
        updateCity(mProvince);
        mCity = getCityById(mProvince.getCityList(), mDistrictMap.get("city").toString());
        updateDistrict(mCity);
        mDistrict = getDistrictById(mCity.getDistrictList(), mDistrictMap.get("district").toString());
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                Map<String, Object> map = new HashMap<>();
                map.put("province", mProvince);
                map.put("city", mCity);
                map.put("district", mDistrict);
                mDialogListener.returnActivity(map);
                dismiss();
                break;
            case R.id.iv_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == wv_province) { // 省
            // newValue is used as an index into the same list the wheel's adapter was built from.
            mProvince = mProvinceList.get(newValue);
            updateCity(mProvince);
        } else if (wheel == wv_city) { // 市
            // The size check keeps the previous city when the selected province has no cities, and
            // the district wheel is then refilled from that city.
            if (mProvince.getCityList().size() > 0) {
                mCity = mProvince.getCityList().get(newValue);
            }
            updateDistrict(mCity);
        } else if (wheel == wv_district) { //区县
            if (mCity.getDistrictList().size() > 0) {
                mDistrict = mCity.getDistrictList().get(newValue);
            }
        }
    }

    /**
     * 更新市级地区
     */
    private void updateCity(Province province) {
        // Installs a new adapter for the province's cities. With at least one city, it selects the
        // first and refills the district wheel from it; otherwise the district wheel keeps its old
        // rows.
        List<City> cityList = province.getCityList();
        wv_city.setViewAdapter(new ArrayWheelAdapter<>(mContext, cityList));
        if (cityList.size() > 0) {
            wv_city.setCurrentItem(0);
            updateDistrict(cityList.get(0)); //更新区、县
        }
    }

    /**
     * 更新区县级地区
     */
    private void updateDistrict(City city) {
        // This method sets mCity itself, so any call to it also changes the selected city, not
        // just the wheel.
        mCity = city;
        List<District> districtList = city.getDistrictList();
        // An empty district list is replaced by a single blank District so the wheel has a row and
        // mDistrict is set. The city's own list stays empty.
        if (districtList.size() == 0) {
            districtList = new ArrayList<>();
            District district = new District();
            district.setId("");
            district.setName("");
            districtList.add(district);
        }
        wv_district.setViewAdapter(new ArrayWheelAdapter<>(mContext, districtList));
        if (districtList.size() > 0) {
            wv_district.setCurrentItem(0);
            mDistrict = districtList.get(0);
        }
    }

    /**
     * 解析assets目录下的XML文件
     */
    private void initData() {
        AssetManager assets = mContext.getAssets();
        try {
            // The file is parsed with SAX and XmlParserHandler. Any Throwable is only printed, and
            // mProvinceList keeps whatever value it had.
            InputStream input = assets.open("district.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            XmlParserHandler handler = new XmlParserHandler();
            parser.parse(input, handler);
            input.close();
            // 取出解析完成的数据
            mProvinceList = handler.getDataList();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过id查找出 Province 对象
     */
    private Province getProvinceById(String provinceId) {
        // i tracks the position so the wheel can be moved to the match. Without a match, the first
        // province is returned and the wheel is not moved.
        int i = 0;
        for (Province entity : mProvinceList) {
            if (entity.getId().equals(provinceId)) {
                wv_province.setCurrentItem(i);
                return entity;
            }
            i++;
        }
        return mProvinceList.get(0);
    }

    /**
     * 通过id查找出 City 对象
     */
    private City getCityById(List<City> cityList, String cityId) {
        // Uses the same search as getProvinceById, over the given list. An empty list gives null
        // instead of a fallback.
        if (cityList.size() != 0) {
            int i = 0;
            for (City entity : cityList) {
                if (entity.getId().equals(cityId)) {
                    wv_city.setCurrentItem(i);
                    return entity;
                }
                i++;
            }
            return cityList.get(0);
        } else {
            return null;
        }
    }

    /**
     * 通过id查找出 District 对象
     */
    private District getDistrictById(List<District> districtList, String districtId) {
        if (districtList.size() != 0) {
            int i = 0;
            for (District entity : districtList) {
                if (entity.getId().equals(districtId)) {
                    wv_district.setCurrentItem(i);
                    return entity;
                }
                i++;
            }
            return districtList.get(0);
        } else {
            // With no districts, this returns a blank District like updateDistrict's placeholder
            // rather than null.
            District district = new District();
            district.setId("");
            district.setName("");
            return district;
        }
    }
}
