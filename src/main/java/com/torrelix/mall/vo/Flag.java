/*
 * Lazily created singleton that maps a code to a flag drawable resource id. The constructor fills
 * one map with 41 entries, each keyed "flag_" plus the code, and getFlagId builds the same prefix,
 * so callers pass only the bare code.
 */
package com.torrelix.mall.vo;

import com.torrelix.mall.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 国旗id封装到map里
 */
public class Flag {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Flag mInstance;
    /**
     * Values are boxed Integer resource ids stored as Object, hence the cast in getFlagId.
     */
    private Map<String, Object> mFlagMap = new HashMap<>();

    private Flag() {
        mFlagMap.put("flag_1052", R.drawable.flag_1052);
        mFlagMap.put("flag_1053", R.drawable.flag_1053);
        mFlagMap.put("flag_1054", R.drawable.flag_1054);
        mFlagMap.put("flag_1057", R.drawable.flag_1057);
        mFlagMap.put("flag_1058", R.drawable.flag_1058);
        mFlagMap.put("flag_1063", R.drawable.flag_1063);
        mFlagMap.put("flag_1064", R.drawable.flag_1064);
        mFlagMap.put("flag_1071", R.drawable.flag_1071);
        mFlagMap.put("flag_1074", R.drawable.flag_1074);
        mFlagMap.put("flag_1075", R.drawable.flag_1075);
        mFlagMap.put("flag_1076", R.drawable.flag_1076);
        mFlagMap.put("flag_1078", R.drawable.flag_1078);
        mFlagMap.put("flag_1079", R.drawable.flag_1079);
        mFlagMap.put("flag_1082", R.drawable.flag_1082);
        mFlagMap.put("flag_1083", R.drawable.flag_1083);
        mFlagMap.put("flag_1152", R.drawable.flag_1152);
        mFlagMap.put("flag_1153", R.drawable.flag_1153);
        mFlagMap.put("flag_1154", R.drawable.flag_1154);
        mFlagMap.put("flag_1155", R.drawable.flag_1155);
        mFlagMap.put("flag_1156", R.drawable.flag_1156);
        mFlagMap.put("flag_1157", R.drawable.flag_1157);
        mFlagMap.put("flag_1158", R.drawable.flag_1158);
        mFlagMap.put("flag_1160", R.drawable.flag_1160);
        mFlagMap.put("flag_1161", R.drawable.flag_1161);
        mFlagMap.put("flag_1162", R.drawable.flag_1162);
        mFlagMap.put("flag_1163", R.drawable.flag_1163);
        mFlagMap.put("flag_1166", R.drawable.flag_1166);
        mFlagMap.put("flag_1167", R.drawable.flag_1167);
        mFlagMap.put("flag_1170", R.drawable.flag_1170);
        mFlagMap.put("flag_1176", R.drawable.flag_1176);
        mFlagMap.put("flag_1177", R.drawable.flag_1177);
        mFlagMap.put("flag_1179", R.drawable.flag_1179);
        mFlagMap.put("flag_1180", R.drawable.flag_1180);
        mFlagMap.put("flag_1190", R.drawable.flag_1190);
        mFlagMap.put("flag_1194", R.drawable.flag_1194);
        mFlagMap.put("flag_1211", R.drawable.flag_1211);
        mFlagMap.put("flag_1213", R.drawable.flag_1213);
        mFlagMap.put("flag_1252", R.drawable.flag_1252);
        mFlagMap.put("flag_1253", R.drawable.flag_1253);
        mFlagMap.put("flag_1257", R.drawable.flag_1257);
        mFlagMap.put("flag_1265", R.drawable.flag_1265);

    }

    public static Flag getInstance() {
        if (mInstance == null) {
            mInstance = new Flag();
        }
        return mInstance;
    }

    /**
     * Example: key "1052" looks up "flag_1052" and returns that drawable, while a null key becomes
     * "flag_null" and misses the map.
     */
    public int getFlagId(String key) {
        if (mFlagMap.containsKey("flag_" + key)) {
            return (int) mFlagMap.get("flag_" + key);
        }
        // Fallback for any key that is not in the map.
        return R.drawable.flag_1083;
    }
}
