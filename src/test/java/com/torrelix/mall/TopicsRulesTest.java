package com.torrelix.mall;

import static com.torrelix.mall.AppRun.home;
import static com.torrelix.mall.AppRun.open;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.started;
import static com.torrelix.mall.AppRun.tap;
import static com.torrelix.mall.AppRun.tapView;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.waitToast;
import static com.torrelix.mall.TopicsTest.shown;
import static com.torrelix.mall.TopicsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrelix.mall.activity.CountryActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.BaseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** The rules the topic, seckill and coupon jobs rest on: reminders, countdowns, links, sold-out and refused claims. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TopicsRulesTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** TimeUtils' countdown parts (day only from one day on, two digits each, none when time is up), and the seckill header counting down to the slot's end. */
	@Test
	public void countdowns() throws Exception {
		Map<String, Object> parts = TimeUtils.getExpireByMap((86400 + 3600 + 60 + 1) * 1000L);
		assertEquals("01 01 01 01", parts.get("day") + " " + parts.get("hour") + " " + parts.get("minute") + " " + parts.get("second"));
		parts = TimeUtils.getExpireByMap(3599 * 1000L);
		assertFalse(parts.containsKey("day"));
		assertEquals("00 59 59", parts.get("hour") + " " + parts.get("minute") + " " + parts.get("second"));
		assertNull(TimeUtils.getExpireByMap(0));

		MainActivity main = home();
		Activity seckill = open(main, main.findViewById(R.id.tv_compare));
		waitShown(seckill, "抢购中 先下单先得哦", "距结束");
		Thread.sleep(1500); // 计时器每秒一跳
		AppRun.waitFor(() -> true);
		int shown = seconds(seckill);
		LocalTime now = LocalTime.now();
		int left = (6 - now.getHour() % 6) * 3600 - now.getMinute() * 60 - now.getSecond();
		// 场次交界 (0, 6, 12, 18 时) 落在两次读数之间时, 两者差一整场
		int diff = Math.floorMod(shown - left, 6 * 3600);
		assertTrue(shown + " vs " + left, diff <= 3 || diff >= 6 * 3600 - 3);
	}

	private static int seconds(Activity a) {
		int[] ids = {R.id.tv_hour, R.id.tv_minute, R.id.tv_second};
		int total = 0;
		for (int id : ids)
			total = total * 60 + Integer.parseInt(text(a, id));
		return total;
	}

	/** A link without a url_type, or with one the app does not know, opens nothing. */
	@Test
	public void linkRules() {
		Activity main = home();
		StringUtils.toActivityByModel(main, new BaseModel());
		StringUtils.toActivityByModel(main, new Gson().fromJson("{url_type:'video',url_param:{id:'1'}}", BaseModel.class));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** No pavilion to show (the server refuses the list): the country logo opens nothing. */
	@Test
	public void countryLogoWithoutPavilions() throws Exception {
		server.store.list("countries").clear();
		Activity country = AppRun.follow(new Intent(RuntimeEnvironment.getApplication(), CountryActivity.class));
		Thread.sleep(200); // 拒绝的回复
		AppRun.waitFor(() -> true);
		country.findViewById(R.id.iv_logo).performClick();
		assertNull(shadowOf(country).getNextStartedActivity());
	}

	/** The running slot: a sold-out goods shows 已抢完, the others 去抢购 with the sold share. */
	@Test
	public void seckillRunningSlot() {
		String start = String.format("%02d:00", LocalTime.now().getHour() / 6 * 6);
		String time = (String) server.store.find("seckill_times", "start", start).get("id");
		Map<String, Object> soldOut = null, other = null;
		for (Map<String, Object> row : server.store.list("seckill_goods"))
			if (time.equals(row.get("time_id")))
				if (soldOut == null)
					soldOut = row;
				else
					other = row;
		soldOut.put("buy_num", soldOut.get("goods_num"));
		other.put("buy_num", "0");
		MainActivity main = home();
		Activity seckill = open(main, main.findViewById(R.id.tv_compare));
		String soldName = (String) server.store.find("goods", "goods_id", (String) soldOut.get("goods_id")).get("name");
		String otherName = (String) server.store.find("goods", "goods_id", (String) other.get("goods_id")).get("name");
		waitShown(seckill, soldName, otherName);
		assertEquals("已抢完", ((TextView) row(seckill, soldName).findViewById(R.id.tv_apply)).getText());
		assertEquals("去抢购", ((TextView) row(seckill, otherName).findViewById(R.id.tv_apply)).getText());
		assertEquals("已售0%", ((TextView) row(seckill, otherName).findViewById(R.id.tv_left)).getText());
	}

	/** A brand seckill that has not started: remind me on its page, and back from the reminder list after cancelling shows 提醒我 again. */
	@Test
	public void brandSeckillRemind() {
		LocalTime later = LocalTime.now().plusHours(2);
		Map<String, Object> event = server.store.find("seckill_events", "id", "2");
		event.put("start", later.format(DateTimeFormatter.ofPattern("HH:mm")));
		event.put("end", later.plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
		MainActivity main = home();
		Activity seckill = open(main, main.findViewById(R.id.tv_compare));
		AppRun.waitFor(() -> seckill.findViewById(R.id.ll_index).getVisibility() == View.VISIBLE);
		seckill.findViewById(R.id.ll_seckill_brand).performClick();
		ViewGroup brands = seckill.findViewById(R.id.fragment_seckill_brand).findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> brands.getChildCount() > 2);
		Activity brand = open(seckill, brands.getChildAt(1).findViewById(R.id.iv_image));
		waitShown(brand, "花王纸尿裤 M号", "活动还未开始，请耐心等待");
		tapView(row(brand, "花王纸尿裤 M号").findViewById(R.id.tv_apply));
		AppRun.waitFor(() -> true);
		assertEquals("取消提醒", ((TextView) row(brand, "花王纸尿裤 M号").findViewById(R.id.tv_apply)).getText());

		brand.findViewById(R.id.tv_extend).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_seckill_remind).performClick();
		Intent intent = started(brand);
		Activity remind = AppRun.follow(intent);
		waitShown(remind, "花王纸尿裤 M号");
		tap(remind, "取消提醒");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		shadowOf(brand).receiveResult(intent, Activity.RESULT_OK, remind.getIntent());
		AppRun.waitFor(() -> true);
		assertEquals("提醒我", ((TextView) row(brand, "花王纸尿裤 M号").findViewById(R.id.tv_apply)).getText());
	}

	/** Replies with empty parts: flagship and direct-mail pages without a banner, a featured brand with one goods, a seckill day
	 * without slots (the brand tab still shows, and back from the reminder list the page stays). */
	@Test
	public void emptyParts() {
		MainActivity main = home();
		server.store.list("area_banners").clear();
		server.store.list("goods").removeIf(g -> "2".equals(g.get("brand_id")) && !"2".equals(g.get("goods_id")));
		server.store.list("seckill_times").clear();
		Activity flagship = open(main, main.findViewById(R.id.tv_flagship));
		waitShown(flagship, "全场最低59元起", "爱他美奶粉 3段", "花王纸尿裤 L号", "爱他美");
		Activity direct = open(main, main.findViewById(R.id.tv_direct_post));
		waitShown(direct, "母婴", "爱他美奶粉 3段");
		Activity seckill = open(main, main.findViewById(R.id.tv_compare));
		AppRun.waitFor(() -> seckill.findViewById(R.id.ll_index).getVisibility() == View.VISIBLE);
		seckill.findViewById(R.id.tv_extend).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_seckill_remind).performClick();
		shadowOf(seckill).receiveResult(started(seckill), Activity.RESULT_OK, new Intent());
		assertFalse(seckill.isFinishing());
	}

	/** Coupon centre: a sold-out coupon offers no claim and says so; a row shown after it still offers its claim; a claim the server refuses shows its msg and leaves the row. */
	@Test
	public void couponRefusals() {
		AppRun.loginAs("1");
		server.store.find("coupons", "id", "4").put("surplus", 0);
		MainActivity main = home();
		Activity centre = open(main, main.findViewById(R.id.tv_coupon));
		waitShown(centre, "美妆", "母婴品类券"); // 全部分类的券已到
		tap(centre, "美妆");
		AppRun.waitFor(() -> shown(centre).contains("剩余0张") && !shown(centre).contains("母婴品类券"));
		View soldOut = row(centre, "美妆品类券");
		assertEquals(View.GONE, soldOut.findViewById(R.id.tv_apply).getVisibility());
		tapView(soldOut.findViewById(R.id.ll_apply));
		waitToast("该优惠券已领完");

		tap(centre, "母婴");
		AppRun.waitFor(() -> shown(centre).contains("母婴品类券") && !shown(centre).contains("美妆品类券"));
		TextView claim = row(centre, "母婴品类券").findViewById(R.id.tv_apply);
		assertEquals(View.VISIBLE, claim.getVisibility());
		assertEquals("立即领取", claim.getText());
		server.store.find("coupons", "id", "3").put("surplus", 0); // 别人领走了最后一张
		tapView(row(centre, "母婴品类券").findViewById(R.id.ll_apply));
		waitToast("该优惠券已领完");
		assertEquals("立即领取", ((TextView) row(centre, "母婴品类券").findViewById(R.id.tv_apply)).getText());
		assertEquals(3, server.store.list("user_coupons").size());
	}
}
