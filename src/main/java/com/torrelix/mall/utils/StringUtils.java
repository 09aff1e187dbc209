/*
 * Collects static helpers that validate and convert text, format prices, sort and parse maps,
 * build a red underlined clickable span, and turn a server-described BaseModel into an Activity
 * launch. The helpers keep no state, so they can be called in any order. isPhoneNum relies on
 * isNumeric. toActivityByModel reads the model's url_type to pick a screen and its url_param map
 * to fill the Intent extras.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.activity.ActivePageActivity;
import com.torrelix.mall.activity.ActivityActivity;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.CardBillDetailsActivity;
import com.torrelix.mall.activity.CountryActivity;
import com.torrelix.mall.activity.CouponGetActivity;
import com.torrelix.mall.activity.FindDetailActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LogisticsActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.activity.SecKillActivity;
import com.torrelix.mall.activity.ShopActivity;
import com.torrelix.mall.activity.ShopGoodsActivity;
import com.torrelix.mall.activity.TemplateStyle1Activity;
import com.torrelix.mall.activity.ThemeActivity;
import com.torrelix.mall.vo.BaseModel;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Null and zero-length text count as empty; whitespace such as " " does not.
     */
    public static boolean isEmpty(String s){
        return s == null || s.isEmpty();
    }

    /**
     * Accepts exactly 11 digits whose first digit is 1 and whose second is 3 to 9: 13800000000
     * passes, while 12800000000 fails on the second digit. isNumeric is checked before the
     * substrings, so Integer.valueOf only ever sees a digit.
     */
    public static boolean isPhoneNum(String s){
        return s != null
                && !s.isEmpty()
                && isNumeric(s)
                && 11 == s.length()
                && "1".equals(s.substring(0 , 1))
                && Integer.valueOf(s.substring(1 , 2)) >= 3;
    }

    /**
     * 验证邮箱是否合格
     */
    public static boolean isEmail(String email){
        return email != null && !email.isEmpty() && email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    }

    public static boolean isFloat(String s) {
        // Only a positive value with no leading zero and exactly two decimals matches: 12.50
        // passes, while 0.50 and 12.5 fail.
        return s != null && !s.isEmpty() && s.matches("^[1-9][\\d]*\\.[\\d]{2}$") ;
    }

    /**
     * The pattern allows zero or more digits, and matches() needs the whole string to fit, so 123
     * passes, 12a fails, and an empty string also passes.
     */
    public static boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Underlines and colors red the characters from start up to end, and makes a tap on them start
     * className with the given context. The ClickableSpan only responds if the TextView uses a
     * movement method such as LinkMovementMethod, and setSpan rejects positions outside content.
     */
    public static SpannableString getClickableSpan(final Context context, final Class<?> className, String content , int start , int end){
        SpannableString spanStr = new SpannableString(content);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the span. All
        // three spans share one range, so the click area, underline and color line up.
        spanStr.setSpan(new UnderlineSpan() , start , end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置部分文字的单击事件
        spanStr.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context , className));
            }

        } , start ,end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置部分文字颜色
        ForegroundColorSpan FCS = new ForegroundColorSpan(Color.RED);
        spanStr.setSpan(FCS , start ,end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanStr;
    }

    /**
     * Returns 0 for null or empty text; any other text must parse, or Float.parseFloat throws
     * NumberFormatException, so "1.5" gives 1.5 but "abc" throws.
     */
    public static float string2float(String s){
        return  s == null || s.isEmpty() || s.equals(null) ? 0F : Float.parseFloat(s);
    }

    /**
     * Returns null, not an empty map, for null or empty input. Otherwise Gson builds a Map<String,
     * Object>, in which JSON numbers become Double, so {"id":5} yields 5.0.
     */
    public static Map<String , Object> json2map(String jstr){
        Map<String , Object> paramMap = null;
        if (jstr != null && !jstr.isEmpty()){
            Gson gson= new Gson();
            paramMap= gson.fromJson(jstr, new TypeToken<Map<String, Object>>(){}.getType());
        }
        return paramMap;
    }

    /**
     * Gives two decimals with at least one integer digit, so 3.1f gives 3.10. DecimalFormat
     * follows the default locale's decimal separator, while zero returns the literal 0.00.
     */
    public static String float00(float price) {
        if (price == 0) {
            return "0.00";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            return df.format(price);
        }
    }

    /**
     * The #0.00 pattern formats the same as 0.00 in float00, so 7f gives 7.00.
     */
    public static String float45(float price) {
        if (price == 0) {
            return "0.00";
        } else {
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(price);
        }
    }
    /**
     * float类型转成3位小数
     */
    public static String float450(float price){
        // Gives three decimals instead of two: 2.5f gives 2.500, and zero returns 0.000 directly.
        if (price == 0) {
            return "0.000";
        } else {
            DecimalFormat df = new DecimalFormat("#0.000");
            return df.format(price);
        }
    }

    /**
     * 返回汉字的个数
     */
    public static int getChineseNum(String name){
        // The range U+4E00 to U+9FA5 covers CJK ideographs only, so letters, digits and
        // punctuation are not counted.
        String matches = "[\u4e00-\u9fa5]";
        int chineseNum = 0;
        Pattern pattern = Pattern.compile(matches);
        char[] intro = name.toCharArray();
        // Each char is tested on its own, so "ab中文" counts 2, and a character stored as a
        // surrogate pair is two chars that never match.
        for (int j=0;j<intro.length;j++){
            Matcher matcher = pattern.matcher(String.valueOf(intro[j]));
            if (matcher.matches()){
                chineseNum++;
            }
        }
        return chineseNum;
    }

    /**
     * Orders keys by String.compareTo, which compares UTF-16 code units one by one, so "b10" sorts
     * before "b2".
     */
    static class MapKeyComparator  implements Comparator<String> {
        @Override
        public int compare(String firstS, String secondS) {
            return firstS.compareTo(secondS);
        }
    }

    /**
     * Returns null for a null or empty map; otherwise it returns a new TreeMap copy sorted by
     * MapKeyComparator and leaves the argument untouched.
     */
    public static Map<String , Object> sortMapByKey(Map<String , Object> map){
        Map<String , Object> sortMap = null;
        if (map != null && !map.isEmpty()){
            sortMap = new TreeMap<>(new MapKeyComparator());
            sortMap.putAll(map);
        }
        return sortMap;
    }

    /**
     * 对相应的model进行跳转
     */
    public static void toActivityByModel(Context context, BaseModel model) {
        // Does nothing when there is no url_type. A url_type that matches no branch below also
        // starts nothing.
        if(TextUtils.isEmpty(model.getUrl_type()))
            return;

        String url_type = model.getUrl_type();
        Map<String , Object> url_param = model.getUrl_param();
        String extra = null;

        Intent intent = new Intent();
        // NEW_TASK lets the launch work when the context is not an Activity, such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The id entry, when present, becomes the string that most branches pass on, under a key
        // that depends on the target: extra, id, class_id or country_id.
        if (url_param != null && url_param.containsKey("id"))
            extra = url_param.get("id").toString();

        if(url_type.equals("brand")){
            intent.setClass(context, BrandActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("shop")){
            intent.setClass(context, ShopActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("shopclass")){
            intent.setClass(context, ShopGoodsActivity.class);
            intent.putExtra("id" , extra);
            // class_id is optional and is added only when the params contain it.
            if (url_param.containsKey("class_id"))
                intent.putExtra("class_id" , url_param.get("class_id").toString());
            context.startActivity(intent);
        }else if(url_type.equals("theme")){
            // theme and themeCountry open the same search screen and differ only in the extra key
            // that carries the id.
            intent.setClass(context, SearchResultActivity.class);
            intent.putExtra("class_id" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("themeCountry")){
            intent.setClass(context, SearchResultActivity.class);
            intent.putExtra("country_id" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("country")){
            // country, coupon and seckill start their screens without extras.
            intent.setClass(context, CountryActivity.class);
            context.startActivity(intent);
        }else if(url_type.equals("goods")){
            intent.setClass(context, GoodsActivity.class);
            intent.putExtra("id" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("themeArea")){
            intent.setClass(context, ThemeActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("find")){
            intent.setClass(context, FindDetailActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("coupon")){
            intent.setClass(context, CouponGetActivity.class);
            context.startActivity(intent);
        }else if(url_type.equals("activity")){
            intent.setClass(context, ActivityActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("seckill")){
            intent.setClass(context, SecKillActivity.class);
            context.startActivity(intent);
        }else if(url_type.equals("seckillBrand")){
            intent.setClass(context, SecKillActivity.class);
            // index 1 is the only thing that sets this branch apart from plain seckill.
            intent.putExtra("index" ,1);
            context.startActivity(intent);
        }else if(url_type.equals("activityPage")){
            //活动页
            String web_url = url_param.get("web_url").toString();
            // activityPage passes the web_url parameter, not the id, as extra.
            intent.setClass(context , ActivePageActivity.class);
            intent.putExtra("extra" , web_url);
            context.startActivity(intent);
        }else if(url_type.equals("qixi")){
            //七夕活动页
            String api_url = url_param.get("api_url").toString();
            String web_title = url_param.get("web_title").toString();
            // qixi forwards api_url and web_title from the params under the same keys.
            intent.setClass(context , TemplateStyle1Activity.class);
            intent.putExtra("api_url" , api_url);
            intent.putExtra("web_title" , web_title);
            context.startActivity(intent);
        }else if(url_type.equals("logistics")){
            intent.setClass(context, LogisticsActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }else if(url_type.equals("shoppingCardDetail")){
            intent.setClass(context, CardBillDetailsActivity.class);
            intent.putExtra("extra" , extra);
            context.startActivity(intent);
        }
    }
}
