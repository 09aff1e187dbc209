/*
 * Runs the shop's home screen: a pull-to-refresh list whose header holds an image carousel with
 * dot indicators, a vertical headline ticker, an activity banner pager, a horizontal discount or
 * seckill goods strip and a grid of shortcut entries. initUI builds the views and first renders
 * any home JSON cached in preferences. initHome renders the network response the same way, filling
 * the banner lists, calling initBanner and rebuilding mList. httpParams, onRefresh and onLoadMore
 * page in recommended goods, which addHomeList packs two per row at the end of mList. A
 * java.util.Timer posts to mHandler once a second to run the seckill countdown, and the lifecycle
 * methods pause or stop every timer.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.BorderActivity;
import com.torrelix.mall.activity.BriefActivity;
import com.torrelix.mall.activity.CountryActivity;
import com.torrelix.mall.activity.CouponGetActivity;
import com.torrelix.mall.activity.CrossActivity;
import com.torrelix.mall.activity.DirectPostActivity;
import com.torrelix.mall.activity.FlagshipActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.SecKillActivity;
import com.torrelix.mall.activity.ShoppingCardActivity;
import com.torrelix.mall.activity.ShoppingForgetActivity;
import com.torrelix.mall.activity.ShoppingModifyActivity;
import com.torrelix.mall.activity.SpecialSaleActivity;
import com.torrelix.mall.activity.ThemeActivity;
import com.torrelix.mall.adapter.BannerInfiniteAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.adapter.GuessAdapter2;
import com.torrelix.mall.adapter.MultipleAdapter;
import com.torrelix.mall.listener.BannerIndicatorListener;
import com.torrelix.mall.listener.BannerPageListener;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.Global;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Home;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.BannerViewPager;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends MainFragment implements OnScrollYListener, OnClickListener, OnTouchListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Endpoint for the whole home payload, submitted by httpParamsInit.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Index/home";
    /**
     * Endpoint for the paged recommended goods, submitted by httpParams with type "mine".
     */
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Goods/getRecommondedGoods";

    /**
     * iv_head_bg and iv_head_shadow fade in with list scroll in onScrollY. iv_banner_down shows
     * the first "banner_down_adv" entry.
     */
    private ImageView iv_head_bg, iv_head_shadow, iv_line, iv_banner_shadow, iv_banner_down;

    private TextView tv_scan, tv_message;

    private LinearLayout ll_head, ll_seckill_title, ll_new_goods_title, ll_global;

    /**
     * Tracks which icon set the top bar shows. Exactly one of blackFlag and whiteFlag is true.
     * White is the starting state, so the first scroll past 128 switches to black.
     */
    private boolean blackFlag = false;
    private boolean whiteFlag = true;
    /**
     * Lets onScrollY size the header background only once, on the first scroll event, when ll_head
     * has been measured.
     */
    private boolean isFirst = true;
    /**
     * mHandler still decrements mSecKillTime while this is true and only skips the text update, so
     * the countdown is correct again after onResume.
     */
    private boolean isPause = false;  // 是否停止

    private Context mContext;
    private View mView;
    private View mHeadView;
    private LayoutInflater mInflater;
    private PullableListView mListView;
    private MultipleAdapter mListAdapter;

    /**
     * Backing data of mListAdapter. initHome builds it in this order: event rows (type 3), a title
     * row (type 4), the "global_sale" rows, the guess title row (type 2), then the paired goods
     * rows from mTempList.
     */
    private List<Home> mList; // 列表
    /**
     * Rows built by the latest addHomeList call, each holding up to two goods. httpParams empties
     * it before each request, and initHome re-appends it so a home reload keeps the recommended
     * rows.
     */
    private List<Home> mTempList; // 列表(临时)
    /**
     * Raw goods from the latest recommended-goods response. addHomeList reads it.
     */
    private List<Goods> mGoodsList; // 商品列表

    // 折扣
    private RecyclerView mRecyclerView;
    /**
     * Shows mDiscountList in the horizontal strip. Both the "activity" goods and the "seckill"
     * list feed it; the seckill list is parsed later and replaces the activity goods when both are
     * present.
     */
    private GalleryAdapter mDiscountAdapter;
    private List<Goods> mDiscountList; // 折扣商品列表

    // 轮播图
    private ViewPager mViewPager;
    /**
     * Drives mViewPager. It is recreated on each initBanner call after the old one's timer is
     * destroyed.
     */
    private BannerInfiniteAdapter mBannerAdapter;
    private List<Banner> mBannerList; // 轮播图列表
    /**
     * Holds every carousel image twice, so its size is twice mBannerList's. Code that needs the
     * real banner count divides by 2.
     */
    private List<View> mBanner; // 轮播图
    private ViewGroup mViewGroup; // 轮播图下面的小圆点
    /**
     * One dot per distinct banner. The selected one uses point_red_16dp and the rest use
     * point_grey_16dp.
     */
    private List<ImageView> mIndicator; // 轮播图下面的小圆点list

    //头条
    private VerticalViewPager vp_headlines;
    /**
     * Auto-scrolls the headline texts. Its tags index into mHeadLinesList.
     */
    private BannerInfiniteAdapter mHeadLinesAdapter;
    private List<Banner> mHeadLinesList;

    // 活动
    private ViewPager vp_banner_discount;
    /**
     * Pager and adapter for the "activity" image banners, built from mDiscountBannerList the same
     * way as the main carousel.
     */
    private BannerInfiniteAdapter mDiscountBannerAdapter;
    private List<Banner> mDiscountBannerList;

    // header控件 ---- 开始
    private TextView tv_country, tv_cross, tv_baby, tv_healthcare, tv_makeup, tv_furnishings,
            tv_food, tv_bag, tv_fresh, tv_recharge, tv_border, tv_flagship,
            tv_coupon, tv_special_sale, tv_guarantee, tv_direct_post, tv_compare,
            tv_headlines_more; // 快捷入口
    private TextView tv_day_text, tv_day, tv_hour, tv_minute, tv_second, tv_seckill_state; // 秒杀时间
    /**
     * Remaining seckill time in seconds. It comes from "seckill_time", mHandler lowers it by one
     * each tick, and it is multiplied by 1000 before TimeUtils sees it.
     */
    private long mSecKillTime; // 秒杀剩余时间
    // header控件 ---- 结束

    //定时器
    private Timer mTimer; // 使秒杀时间可以正常跑动

    /**
     * Fills one goods cell of a global-sale row. The idTitle view gets the event price, and the
     * idPrice view gets the market price drawn as obsolete. A click on the idLayout container
     * opens GoodsActivity with the goods id as "id".
     */
    private void setItemView(ViewHolder holder, final Goods goods, int idLayout, int idImage, int idTitle, int idPrice) {
        holder.setImageByUrl(idImage, "https://cdn.shop.example/uploads/goods/s/" + goods.getImg());
        holder.setText(idTitle, "¥" + goods.getEvent_price());
        holder.setText(idPrice, "¥" + goods.getMarket_price());
        holder.setTextObsolete(idPrice);
        holder.setOnClickListener(idLayout, new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, GoodsActivity.class);
                intent.putExtra("id", goods.getGoods_id());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Runs on the main thread and receives the empty message that mTimer's background task sends
     * every second. Doing the text updates here keeps view access off the Timer thread.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Decrements before the pause check, so time keeps passing while the fragment is
            // paused and the display only freezes.
            mSecKillTime--;
            if (!isPause) {
                // Milliseconds are passed in, e.g. 3725 seconds left becomes 3725000.
                Map<String, Object> map = TimeUtils.getExpireByMap(mSecKillTime * 1000);
                if (map != null) {
                    // The "day" entry may be missing, and then the day fields are hidden; hour,
                    // minute and second are read without a check.
                    if (map.containsKey("day")) {
                        tv_day.setText(map.get("day").toString());
                    } else {
                        tv_day.setVisibility(View.GONE);
                        tv_day_text.setVisibility(View.GONE);
                    }
                    tv_hour.setText(map.get("hour").toString());
                    tv_minute.setText(map.get("minute").toString());
                    tv_second.setText(map.get("second").toString());
                }
            }
        }
    };

    /**
     * Rebuilds the three header pagers from mBannerList, mHeadLinesList and mDiscountBannerList.
     * initHome must have assigned the first two, since they are iterated without a null check.
     * initHome calls this for the cached JSON and again for the network response, so each part
     * first destroys the previous adapter's timer.
     */
    private void initBanner() {
        // 轮播图
        mBanner = new ArrayList<>();
        int i;
        // Adds each banner twice. With three banners this makes six views tagged 0,1,2,0,1,2, and
        // each tag still indexes mBannerList for the click handler.
        for (int z = 0; z < 2; z++) {
            i = 0;
            for (Banner banner : mBannerList) {
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/banner/" + banner.getId() + ".jpg", imageView);
                // The tag is the index in mBannerList that the click listener below reads back.
                imageView.setTag(i);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mBanner.add(imageView);
                i++;
            }
        }
        mIndicator = new ArrayList<>();

        // 添加指示小圆点
        mViewGroup.removeAllViews();
        for (int i1 = 0; i1 < mBanner.size() / 2; i1++) {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);
            imageView.setLayoutParams(lp);
            // Only the first dot starts red, matching the start item chosen below.
            if (i1 == 0) {
                imageView.setImageResource(R.drawable.point_red_16dp);
            } else {
                imageView.setImageResource(R.drawable.point_grey_16dp);
            }
            mIndicator.add(imageView);
            mViewGroup.addView(imageView);
        }

        // Stops the replaced adapter's timer. Without this the old timer would keep running
        // alongside the new one.
        if (mBannerAdapter != null) {
            mBannerAdapter.destroyTimer();
        }
        mBannerAdapter = new BannerInfiniteAdapter(mViewPager, mBanner, new OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                StringUtils.toActivityByModel(mContext, mBannerList.get(position));
            }
        });
        // 设置适配器
        mViewPager.setAdapter(mBannerAdapter);

        // 从中间位置开始，便于无限循环滑动
        mViewPager.setCurrentItem(mBannerList.size() * 5);
        mBannerAdapter.setIndex(mBannerList.size() * 5);
        // Clearing first keeps repeated initBanner calls from stacking page listeners that would
        // each move the dots.
        mViewPager.clearOnPageChangeListeners();
        // The listener gets the real banner count (half of mBanner) and the callback turns the dot
        // at old grey and the dot at position red.
        mViewPager.addOnPageChangeListener(new BannerPageListener(mBannerAdapter, mBanner.size() / 2, new BannerIndicatorListener() {
            @Override
            public void setIndicator(int position, int old) {
                mIndicator.get(old).setImageResource(R.drawable.point_grey_16dp);
                mIndicator.get(position).setImageResource(R.drawable.point_red_16dp);
            }
        }));
        // Auto-play only makes sense with two or more banners. A single banner gets no timer, and
        // swiping is turned off on the pager, which the layout must declare as a BannerViewPager
        // for the cast to work.
        if (mBannerList.size() > 1) {
            mBannerAdapter.startTimer(4);
        } else {
            mBannerAdapter.destroyTimer();
            ((BannerViewPager) mViewPager).setTouch(false);
        }

        // 头条
        List<View> headLinesList = new ArrayList<>();
        // Headline texts are doubled the same way, and their tags index mHeadLinesList.
        for (int z = 0; z < 2; z++) {
            i = 0;
            for (Banner banner : mHeadLinesList) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setText(banner.getName());
                textView.setTag(i);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setLines(1);
                // getResources needs the fragment to be attached, which holds while initHome runs
                // from initUI or a response.
                textView.setTextColor(getResources().getColor(R.color.text_color_black));
                headLinesList.add(textView);
                i++;
            }
        }
        if (mHeadLinesAdapter != null) {
            mHeadLinesAdapter.destroyTimer();
        }
        mHeadLinesAdapter = new BannerInfiniteAdapter(vp_headlines, headLinesList, new OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                StringUtils.toActivityByModel(mContext, mHeadLinesList.get(position));
            }
        });
        vp_headlines.setAdapter(mHeadLinesAdapter);
        // The ticker cannot be swiped and only moves on its three-second timer when there are at
        // least two headlines.
        vp_headlines.setTouch(false);
        if (mHeadLinesList.size() > 1) {
            mHeadLinesAdapter.startTimer(3);
        }

        // 活动Banner
        if (mDiscountBannerList == null || mDiscountBannerList.size() <= 0) {
            mDiscountBannerList = new ArrayList<>();
        }
        List<View> discountList = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            i = 0;
            for (Banner banner : mDiscountBannerList) {
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/banner/" + banner.getId() + ".jpg", imageView);
                imageView.setTag(i);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                discountList.add(imageView);
                i++;
            }
        }

        if (mDiscountBannerAdapter != null) {
            mDiscountBannerAdapter.destroyTimer();
        }
        mDiscountBannerAdapter = new BannerInfiniteAdapter(vp_banner_discount, discountList, new OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                StringUtils.toActivityByModel(mContext, mDiscountBannerList.get(position));
            }
        });
        // With no views the new adapter is not attached, and the pager keeps whatever adapter it
        // had before.
        if (discountList.size() > 0) {
            vp_banner_discount.setAdapter(mDiscountBannerAdapter);
        }
        ((BannerViewPager) vp_banner_discount).setTouch(false);
        if (mDiscountBannerList.size() > 1) {
            mDiscountBannerAdapter.startTimer(3);
        }
    }

    /**
     * Fades the top bar in as the list scrolls and switches its icons from white to black past the
     * midpoint. The list calls this through setOnScrollYListener.
     */
    @Override
    public void onScrollY(View view, int scrollY) {
        // Measured height is only known after layout, so the background and banner shadow are
        // sized on the first scroll event rather than in initUI.
        if (isFirst) {
            isFirst = false;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ll_head.getMeasuredHeight());
            iv_head_bg.setLayoutParams(lp);
            iv_banner_shadow.setMinimumHeight(ll_head.getMeasuredHeight());
        }
        iv_head_bg.setMinimumHeight(ll_head.getMeasuredHeight());
        // Alpha follows scrollY clamped to 0–255, e.g. scrollY 100 gives alpha 100, and 300 gives
        // 255 (fully opaque).
        if (scrollY < 0) {
            iv_head_bg.setImageAlpha(0);
            iv_head_shadow.setImageAlpha(0);
        } else if (scrollY >= 0 && scrollY < 255) {
            iv_head_bg.setImageAlpha(scrollY);
            iv_head_shadow.setImageAlpha(scrollY);
        } else {
            iv_head_bg.setImageAlpha(255);
            iv_head_shadow.setImageAlpha(255);
        }
        // The flags make the drawables change only when scrollY crosses 128, not on every scroll
        // event in the same range.
        if (scrollY < 128 && blackFlag) {
            blackFlag = false;
            whiteFlag = true;
            tv_scan.setTextColor(getResources().getColor(R.color.white));
            tv_message.setTextColor(getResources().getColor(R.color.white));
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.scan_white);
            // setCompoundDrawables draws nothing for a drawable without bounds, so each is given
            // its intrinsic minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_scan.setCompoundDrawables(null, drawable, null, null);
            drawable = ContextCompat.getDrawable(mContext, R.drawable.message_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_message.setCompoundDrawables(null, drawable, null, null);
        } else if (scrollY >= 128 && whiteFlag) {
            blackFlag = true;
            whiteFlag = false;
            tv_scan.setTextColor(getResources().getColor(R.color.text_color_black));
            tv_message.setTextColor(getResources().getColor(R.color.text_color_black));
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.scan_black);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_scan.setCompoundDrawables(null, drawable, null, null);
            drawable = ContextCompat.getDrawable(mContext, R.drawable.message_black);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_message.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * Hides the top bar, and reset shows it again.
     */
    @Override
    public void refresh() {
        ll_head.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        ll_head.setVisibility(View.VISIBLE);
    }

    /**
     * Handles every shortcut entry that initUI registered with this fragment, choosing the target
     * by view id. Unlisted ids do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.tv_cross: // 跨境
                intent.setClass(mContext, CrossActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_country: // 全球
                intent.setClass(mContext, CountryActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_baby: // 母婴秀
                // The category entries all open ThemeActivity through startTheme, which sends the
                // code as the "extra" extra.
                startTheme("4");
                break;
            case R.id.tv_healthcare: // 保健品
                startTheme("37");
                break;
            case R.id.tv_makeup: // 美妆
                startTheme("59");
                break;
            case R.id.tv_furnishings: // 家具
                startTheme("89");
                break;
            case R.id.tv_food: // 美食
                startTheme("109");
                break;
            case R.id.tv_bag: // 名品包袋
                startTheme("127");
                break;
            case R.id.tv_fresh: // 生鲜
                startTheme("132");
                break;
            case R.id.tv_recharge: // 卡充值
                // An empty "id" preference means no logged-in member. Login is then started
                // through the host activity with request code 0, so that activity receives the
                // result.
                if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
                    intent.setClass(mContext, LoginActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                } else {
                    // The flag is set by initHome from "shopping_card".
                    if (Global.getInstance().isHasShopingCard()) {
                        intent.setClass(mContext, ShoppingCardActivity.class);
                        mContext.startActivity(intent);
                    } else {
                        // Without a card a dialog offers two choices. A true result from the
                        // listener opens ShoppingModifyActivity with type "activate", and any
                        // other result opens ShoppingForgetActivity with type "register".
                        DialogStyle1 mDialog = new DialogStyle1(mContext, "你还没有购物卡", new DialogListener() {
                            @Override
                            public void returnActivity(Object object) {
                                Intent intent = new Intent();
                                if (object.equals(true)) {
                                    // 激活
                                    intent.putExtra("type", "activate");
                                    intent.setClass(mContext, ShoppingModifyActivity.class);
                                    mContext.startActivity(intent);
                                } else {
                                    // 注册
                                    intent.putExtra("type", "register");
                                    intent.setClass(mContext, ShoppingForgetActivity.class);
                                    mContext.startActivity(intent);
                                }
                            }
                        });
                        ((TextView) mDialog.findViewById(R.id.tv_cancel)).setText("注册");
                        ((TextView) mDialog.findViewById(R.id.tv_sure)).setText("激活");
                    }
                }
                break;
            case R.id.tv_border: // 保税
                intent.setClass(mContext, BorderActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_flagship: // 品牌
                intent.setClass(mContext, FlagshipActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_coupon: // 领券
                intent.setClass(mContext, CouponGetActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_special_sale: // 特惠
                intent.setClass(mContext, SpecialSaleActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_guarantee: // 保障
                intent.setClass(mContext, BriefActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_direct_post: // 直邮
                intent.setClass(mContext, DirectPostActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_compare: // 秒杀
                intent.setClass(mContext, SecKillActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_headlines_more: // 更多
                ((MainActivity) mContext).returnFind();
                break;
        }
    }

    // 跳转到专题
    private void startTheme(String theme) {
        Intent intent = new Intent();
        intent.setClass(mContext, ThemeActivity.class);
        intent.putExtra("extra", theme);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mContext and mView are set before the superclass call, so code reached from that call
        // can use them. initUI dereferences both.
        mContext = getActivity();
        mView = getView();
        super.onActivityCreated(savedInstanceState);
    }

    // 创建视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Stops all three carousel timers and the seckill Timer. If they were not stopped, the Timer
     * thread would keep posting to mHandler after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBannerAdapter != null) {
            mBannerAdapter.destroyTimer();
        }
        if (mHeadLinesAdapter != null) {
            mHeadLinesAdapter.destroyTimer();
        }
        if (mDiscountBannerAdapter != null) {
            mDiscountBannerAdapter.destroyTimer();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Pauses the carousels and freezes the countdown display. mTimer is not cancelled, so
     * mSecKillTime keeps counting down in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mBannerAdapter != null) {
            mBannerAdapter.setPause(true);
        }
        if (mHeadLinesAdapter != null) {
            mHeadLinesAdapter.setPause(true);
        }
        if (mDiscountBannerAdapter != null) {
            mDiscountBannerAdapter.setPause(true);
        }
        isPause = true;

    }

    /**
     * Resumes the carousels and the countdown display. mSecKillTime is already current because
     * mHandler kept decrementing it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBannerAdapter != null) {
            mBannerAdapter.setPause(false);
        }
        if (mHeadLinesAdapter != null) {
            mHeadLinesAdapter.setPause(false);
        }
        if (mDiscountBannerAdapter != null) {
            mDiscountBannerAdapter.setPause(false);
        }
        isPause = false;

    }

    /**
     * Builds the list adapter, the header views and the shortcut listeners. It then renders the
     * cached "home" JSON if one exists, so content shows before the network answers.
     */
    @Override
    protected void initUI() {
        super.initUI();
        mInflater = LayoutInflater.from(mContext);
        mList = new ArrayList<>();
        mTempList = new ArrayList<>();
        mGoodsList = new ArrayList<>();
        // -----列表 开始-----
        List<Integer> layoutList = new ArrayList<>();
        layoutList.add(R.layout.item_global_sale);
        layoutList.add(R.layout.item_home_goods);
        layoutList.add(R.layout.layout_guess_style2);
        layoutList.add(R.layout.item_home_global);
        layoutList.add(R.layout.layout_home_global_title);
        mListAdapter = new MultipleAdapter<Home>(mContext, mList, layoutList) {
            @Override
            public void convert(ViewHolder holder, final Home item, int position, int itemViewType) {
                // A global-sale row shows its logo and up to three goods. With no goods, the first
                // slot shows the see_more image and opens the row's own target instead.
                if (itemViewType == 0) {
                    holder.setImageByUrl(R.id.iv_global_logo, "https://cdn.shop.example/uploads/banner/" + item.getId() + ".jpg");
                    holder.setOnClickListener(R.id.iv_global_logo, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StringUtils.toActivityByModel(mContext, item);
                        }
                    });
                    List<Goods> list = item.getEvent_goods();
                    if (list.size() > 0) {
                        setItemView(holder, list.get(0), R.id.ll_goods1, R.id.iv_image1, R.id.tv_price1, R.id.tv_price_old1);
                    } else {
                        holder.setImageResource(R.id.iv_image1, R.drawable.see_more);
                        holder.setText(R.id.tv_price1, "");
                        holder.setText(R.id.tv_price_old1, "");
                        holder.setOnClickListener(R.id.ll_goods1, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                StringUtils.toActivityByModel(mContext, item);
                            }
                        });
                    }

                    if (list.size() > 1) {
                        holder.setVisible(R.id.ll_goods2, View.VISIBLE);
                        setItemView(holder, list.get(1), R.id.ll_goods2, R.id.iv_image2, R.id.tv_price2, R.id.tv_price_old2);
                    } else {
                        // INVISIBLE rather than GONE keeps the remaining cells at their positions
                        // in the row.
                        holder.setVisible(R.id.ll_goods2, View.INVISIBLE);
                    }

                    if (list.size() > 2) {
                        holder.setVisible(R.id.ll_goods3, View.VISIBLE);
                        setItemView(holder, list.get(2), R.id.ll_goods3, R.id.iv_image3, R.id.tv_price3, R.id.tv_price_old3);
                    } else {
                        holder.setVisible(R.id.ll_goods3, View.INVISIBLE);
                    }
                } else if (itemViewType == 1) {
                    // A goods-pair row made by addHomeList; GuessAdapter2 binds its one or two
                    // goods into the holder.
                    List<Goods> goodsList = item.getEvent_goods();
                    new GuessAdapter2(mContext, mListView, holder, goodsList);
                } else if (itemViewType == 3) {
                    holder.setText(R.id.tv_name, item.getTpl_name());
                    // end_time is in epoch seconds, so it is scaled to milliseconds before the
                    // current time is subtracted. For example, an end 90000 seconds away gives
                    // 90,000,000 ms, and one is added to the day count TimeUtils.getDay returns.
                    long to = Long.valueOf(item.getEnd_time()) * 1000 - System.currentTimeMillis();
                    holder.setText(R.id.tv_left, "还剩" + (TimeUtils.getDay(to) + 1) + "天");
                    holder.setImageByUrl(R.id.iv_logo, "https://cdn.shop.example/uploads/event/" + item.getWap_tpl_pic());
                    holder.setOnClickListener(R.id.iv_logo, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StringUtils.toActivityByModel(mContext, item);
                        }
                    });
                }
            }
        };
        mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
        // The header is inflated against the list for its layout params but not attached. It must
        // be added before setAdapter because older ListView versions reject headers added later.
        mHeadView = mInflater.inflate(R.layout.layout_home_head, mListView, false);
        mListView.addHeaderView(mHeadView);
        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollYListener(this);
        // -----列表 结束-----
        // -----头部栏 开始-----
        tv_scan = (TextView) mView.findViewById(R.id.tv_scan);
        tv_message = (TextView) mView.findViewById(R.id.tv_message);
        ll_head = (LinearLayout) mView.findViewById(R.id.ll_head);
        iv_head_bg = (ImageView) mView.findViewById(R.id.iv_head_bg);
        // Both start fully transparent, and onScrollY raises their alpha as the list scrolls.
        iv_head_bg.setImageAlpha(0);
        iv_head_shadow = (ImageView) mView.findViewById(R.id.iv_head_shadow);
        iv_head_shadow.setImageAlpha(0);
        // -----头部栏 结束-----

        // -----头部 开始-----
        iv_banner_shadow = (ImageView) mHeadView.findViewById(R.id.iv_banner_shadow);
        // 折扣
        mRecyclerView = (RecyclerView) mHeadView.findViewById(R.id.rv_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // mDiscountList is still unassigned at this point. initHome later passes the parsed goods
        // through notifyData.
        mDiscountAdapter = new GalleryAdapter<Goods>(mContext, mDiscountList, R.layout.item_goods_style5) {
            @Override
            public void convert(ViewHolder holder, Goods item, int position) {
                holder.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/uploads/goods/s/" + item.getCover());
                holder.setText(R.id.tv_price, "¥" + item.getEvent_price());
                holder.setText(R.id.tv_price_old, "¥" + item.getMarket_price());
                holder.setTextObsolete(R.id.tv_price_old);
                // The sold-out badge shows unless both stock and remaining quota are positive.
                // With no goods_num the quota stays 1 and only storage decides. For example,
                // goods_num "10" and buy_num 10 give buy 0, so the badge appears.
                int storage = Integer.valueOf(item.getStorage());
                int buy = 1;
                String goodsNum = item.getGoods_num();
                if (!TextUtils.isEmpty(goodsNum)) {
                    buy = Integer.valueOf(goodsNum) - item.getBuy_num();
                }
                if (storage > 0 && buy > 0) {
                    holder.setVisibility(R.id.iv_sell_finish, View.GONE);
                } else {
                    holder.setVisibility(R.id.iv_sell_finish, View.VISIBLE);
                }
            }
        };
        mRecyclerView.setAdapter(mDiscountAdapter);
        mDiscountAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(mContext, GoodsActivity.class);
                // Reads mDiscountList at click time, so it follows whichever list (activity or
                // seckill) was last shown.
                intent.putExtra("id", mDiscountList.get(position).getGoods_id());
                mContext.startActivity(intent);
            }
        });

        // 轮播图
        mViewPager = (ViewPager) mHeadView.findViewById(R.id.vp_banner);
        // onTouch pauses the main carousel's auto-play while a finger is on it.
        mViewPager.setOnTouchListener(this);
        mViewGroup = (ViewGroup) mHeadView.findViewById(R.id.ll_indicator);
        // 活动Banner
        vp_banner_discount = (ViewPager) mHeadView.findViewById(R.id.vp_banner_discount);
        // 头条
        vp_headlines = (VerticalViewPager) mHeadView.findViewById(R.id.vp_headlines);
        // 头部常用入口
        tv_country = (TextView) mHeadView.findViewById(R.id.tv_country);
        tv_country.setOnClickListener(this);
        tv_cross = (TextView) mHeadView.findViewById(R.id.tv_cross);
        tv_cross.setOnClickListener(this);
        tv_baby = (TextView) mHeadView.findViewById(R.id.tv_baby);
        tv_baby.setOnClickListener(this);
        tv_healthcare = (TextView) mHeadView.findViewById(R.id.tv_healthcare);
        tv_healthcare.setOnClickListener(this);
        tv_makeup = (TextView) mHeadView.findViewById(R.id.tv_makeup);
        tv_makeup.setOnClickListener(this);
        tv_furnishings = (TextView) mHeadView.findViewById(R.id.tv_furnishings);
        tv_furnishings.setOnClickListener(this);
        tv_food = (TextView) mHeadView.findViewById(R.id.tv_food);
        tv_food.setOnClickListener(this);
        tv_bag = (TextView) mHeadView.findViewById(R.id.tv_bag);
        tv_bag.setOnClickListener(this);
        tv_fresh = (TextView) mHeadView.findViewById(R.id.tv_fresh);
        tv_fresh.setOnClickListener(this);
        tv_recharge = (TextView) mHeadView.findViewById(R.id.tv_recharge);
        tv_recharge.setOnClickListener(this);
        tv_border = (TextView) mHeadView.findViewById(R.id.tv_border);
        tv_border.setOnClickListener(this);
        tv_flagship = (TextView) mHeadView.findViewById(R.id.tv_flagship);
        tv_flagship.setOnClickListener(this);
        tv_coupon = (TextView) mHeadView.findViewById(R.id.tv_coupon);
        tv_coupon.setOnClickListener(this);
        tv_special_sale = (TextView) mHeadView.findViewById(R.id.tv_special_sale);
        tv_special_sale.setOnClickListener(this);
        tv_guarantee = (TextView) mHeadView.findViewById(R.id.tv_guarantee);
        tv_guarantee.setOnClickListener(this);
        tv_direct_post = (TextView) mHeadView.findViewById(R.id.tv_direct_post);
        tv_direct_post.setOnClickListener(this);
        tv_compare = (TextView) mHeadView.findViewById(R.id.tv_compare);
        tv_compare.setOnClickListener(this);
        tv_headlines_more = (TextView) mHeadView.findViewById(R.id.tv_headlines_more);
        tv_headlines_more.setOnClickListener(this);

        // 新品推荐
        ll_new_goods_title = (LinearLayout) mHeadView.findViewById(R.id.ll_new_goods_title);
        // 秒杀
        ll_seckill_title = (LinearLayout) mHeadView.findViewById(R.id.ll_seckill_title);
        tv_day_text = (TextView) mHeadView.findViewById(R.id.tv_day_text);
        tv_day = (TextView) mHeadView.findViewById(R.id.tv_day);
        tv_hour = (TextView) mHeadView.findViewById(R.id.tv_hour);
        tv_minute = (TextView) mHeadView.findViewById(R.id.tv_minute);
        tv_second = (TextView) mHeadView.findViewById(R.id.tv_second);
        tv_seckill_state = (TextView) mHeadView.findViewById(R.id.tv_seckill_state);
        iv_line = (ImageView) mHeadView.findViewById(R.id.iv_line);
        // 全球特卖
        ll_global = (LinearLayout) mHeadView.findViewById(R.id.ll_global);
        iv_banner_down = (ImageView) mHeadView.findViewById(R.id.iv_banner_down);
        // -----头部 结束-----
        String json = DataUtils.getInstance().loadPreferences("home");
        if (!TextUtils.isEmpty(json)) {
            initHome(json);
        }
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        // Sends the member id as "mid" only when logged in, then submits the home request for
        // BASE_URL through MessageHandler.
        String id = DataUtils.getInstance().loadPreferences("id");
        if (!TextUtils.isEmpty(id)) {
            params.put("mid", id);
        }
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T t) {
        // Starts with a fresh list so initHome's rows replace the ones from the cached render.
        // Only a non-empty response overwrites the cache. An empty string makes new JSONObject
        // throw, which initHome catches.
        mList = new ArrayList<>();
        String result = ((Map) t).get("json").toString();
        if (!TextUtils.isEmpty(result)) {
            DataUtils.getInstance().savePreferences("home", result);
        }
        initHome(result);
    }

    /**
     * Renders the home JSON in this order: banner-down ad, card flag, carousel and headline lists,
     * activity strip, seckill, initBanner, event rows, then the list rows. A JSONException at any
     * step skips the rest, leaving the views partly updated.
     */
    private void initHome(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // 轮播图下方横幅
            if (jsonObject.has("banner_down_adv") && !jsonObject.getString("banner_down_adv").equals("[]")) {
                Gson gson = new Gson();
                final List<Banner> list = gson.fromJson(jsonObject.getString("banner_down_adv"),
                        new TypeToken<List<Banner>>() {
                        }.getType());
                iv_banner_down.setVisibility(View.VISIBLE);
                iv_banner_down.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringUtils.toActivityByModel(mContext, list.get(0));
                    }
                });
                ImageLoaderUtils.getInstance().displayImage(list.get(0).getPic(), iv_banner_down);
            } else {
                iv_banner_down.setVisibility(View.GONE);
            }
            // 是否拥有购物卡
            if (jsonObject.getString("shopping_card").equals("1")) {
                Global.getInstance().setHasShopingCard(true);
            } else {
                Global.getInstance().setHasShopingCard(false);
            }
            Gson gson = new Gson();
            // 轮播图
            mBannerList = gson.fromJson(jsonObject.getString("banner"), new TypeToken<List<Banner>>() {
            }.getType());
            // 头条
            mHeadLinesList = gson.fromJson(jsonObject.getString("headlines"), new TypeToken<List<Banner>>() {
            }.getType());
            // 折扣列表
            if (jsonObject.has("activity") && !jsonObject.getString("activity").equals("[]")) {
                vp_banner_discount.setVisibility(View.VISIBLE);
                JSONObject object = jsonObject.getJSONObject("activity");
                if (object.has("goods")) {
                    mDiscountBannerList = gson.fromJson(object.getString("list"), new TypeToken<List<Banner>>() {
                    }.getType());
                    mDiscountList = gson.fromJson(object.getString("goods"), new TypeToken<List<Goods>>() {
                    }.getType());
                    mDiscountAdapter.notifyData(mDiscountList);
                }
            } else {
                vp_banner_discount.setVisibility(View.GONE);
            }
            // 秒杀列表
            if (jsonObject.has("seckill") && !jsonObject.getString("seckill").equals("[]")) {
                JSONObject seckill = jsonObject.getJSONObject("seckill");
                mDiscountList = gson.fromJson(seckill.getString("list"), new TypeToken<List<Goods>>() {
                }.getType());
                mDiscountAdapter.notifyData(mDiscountList);
                ll_new_goods_title.setVisibility(View.GONE);
                iv_line.setVisibility(View.GONE);
                ll_seckill_title.setVisibility(View.VISIBLE);
                JSONObject timeJson = seckill.getJSONObject("time");
                mSecKillTime = timeJson.getLong("seckill_time");
                // The status text is shown after "后", e.g. a status of "结束" displays "后结束".
                String secKillText = timeJson.getString("time_status");
                tv_seckill_state.setText("后" + secKillText);
                Map<String, Object> secKillMap = TimeUtils.getExpireByMap(mSecKillTime * 1000);
                // The day fields are only made visible when the remaining time includes days.
                // mHandler hides them again once no day is left.
                if (secKillMap != null && secKillMap.containsKey("day")) {
                    tv_day.setVisibility(View.VISIBLE);
                    tv_day_text.setVisibility(View.VISIBLE);
                }
                // initHome runs once for the cache and again for the network. Without cancelling,
                // two timers would each post a tick, and the countdown would fall two seconds per
                // second.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                // No delay and a 1000 ms period, so the first tick comes at once. The Timer thread
                // only posts a message, and mHandler does the view work.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0);
                    }
                }, 0, 1000);
            }
            // Runs after "banner", "headlines" and "activity" are parsed, because initBanner
            // iterates those lists.
            initBanner();
            // 全球特卖
            if (!jsonObject.getString("classEvent").equals("null")) {
                JSONObject eventJson = jsonObject.getJSONObject("classEvent");
                JSONObject event = eventJson.getJSONObject("event");
                mList = gson.fromJson(eventJson.getString("eventtpl"), new TypeToken<List<Home>>() {
                }.getType());
                for (Home home : mList) {
                    home.setEnd_time(event.getString("end_time"));
                    home.setLayoutType(3);
                }
                ll_global.setVisibility(View.VISIBLE);
            } else {
                ll_global.setVisibility(View.GONE);
            }

            // A title row of type 4 separates the event rows from the "global_sale" rows.
            Home listTitle = new Home();
            listTitle.setLayoutType(4);
            mList.add(listTitle);
            // 全球精选
            List<Home> globalList = gson.fromJson(jsonObject.getString("global_sale"), new TypeToken<List<Home>>() {
            }.getType());
            mList.addAll(globalList);
            // 猜你喜欢标题栏
            Home home = new Home();
            home.setLayoutType(2);
            mList.add(home);
            // Re-appends the current recommended rows so a home reload does not drop pages already
            // loaded.
            if (mTempList.size() > 0) {
                mList.addAll(mTempList);
            }
            mListAdapter.notifyData(mList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void httpParams(Map params, Map map) {
        // Clears the previous rows before requesting a new recommended page for BASE_URL2.
        mTempList = new ArrayList<>();
        params.put("type", "mine");
        map.put("url", BASE_URL2);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * Gives back the "data.list" goods when "code" is 1. A null response, any other code, or a
     * JSONException gives an empty list.
     */
    private List<Goods> getList(Object t) {
        if (t == null) {
            return new ArrayList<>();
        }
        String result = ((Map) t).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                JSONObject object = jsonObject.getJSONObject("data");
                result = object.getJSONArray("list").toString();
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<List<Goods>>() {
                }.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public void onRefresh(Object t) {
        // Appends the new rows only when the home rows exist, so a refresh that lands before any
        // home data leaves mList empty.
        mGoodsList = getList(t);
        addHomeList();
        if (mList.size() > 0) {
            mList.addAll(mTempList);
            mListAdapter.notifyData(mList);
        }
    }

    @Override
    public <T> void onLoadMore(T t) {
        // With no home rows yet, load-more is switched off at once. Otherwise an empty page
        // reports no more data, and the page's rows (if any) are appended.
        if (mList.size() > 0) {
            boolean isNoMore = false;
            mGoodsList = getList(t);
            if (mGoodsList.size() == 0) {
                isNoMore = true;
            }
            noMoreData(isNoMore);
            addHomeList();
            mList.addAll(mTempList);
            mListAdapter.notifyData(mList);
        } else {
            noMoreData(true);
        }
    }

    // 每两个商品合为一行
    private void addHomeList() {
        mTempList = new ArrayList<>();
        boolean isAdd = true;
        List<Goods> list = null;
        for (Goods goods : mGoodsList) {
            if (isAdd) {
                isAdd = false;
                Home home = new Home();
                list = new ArrayList<>();
                list.add(goods);
                home.setEvent_goods(list);
                mTempList.add(home);
                home.setLayoutType(1);
            } else {
                isAdd = true;
                list.add(goods);
            }
        }
    }

    /**
     * Pauses the main carousel's auto-play while it is touched and resumes it on release.
     * Returning false lets the pager still handle the swipe.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mBannerAdapter != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mBannerAdapter.setPause(true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBannerAdapter.setPause(false);
                    break;
            }
        }
        return false;
    }
}
