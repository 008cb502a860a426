/*
 * Tests the content and goods screens of the home activity, filtering, search, goods details,
 * praise and collecting, all against StubServer. Expected values are built from the store's own
 * tables: content sorted by startTime, goods filtered by label id, title or price. They are then
 * compared with what adapters and views show. Tests that praise or collect first create a fresh
 * member with newMember, so store lookups by memberId see only that test's rows. Screens started
 * by a click are opened from the intent the shadow recorded, and results from picker screens are
 * replayed into the caller with receiveResult.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.ContentDetailActivity;
import com.evrivo.gift.ui.activity.FinderScreeningActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.version_2_0.activity.CollectActivity;
import com.evrivo.gift.ui.version_2_0.activity.FindScreenActivity;
import com.evrivo.gift.ui.version_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version_2_0.activity.GoodsSearchActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.ui.version_2_0.fragment.ContentFragment;
import com.evrivo.gift.ui.version_2_0.fragment.GoodGoodsFragment;
import com.evrivo.gift.ui.widget.AdvImageAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Content feed and article; goods tab, filters, search, details, praise and collect. */
public class GoodsTest extends AppTestBase {

	@Test
	public void contentTabShowsBannersAndArticlesPagesAndOpensOne() {
		// A fresh member, so the content-collect rows counted below belong to this test alone.
		String member = newMember();
		HomeActivity_2_0 home = open(HomeActivity_2_0.class, new Intent());
		ContentFragment content = (ContentFragment) home.getFragment(0);
		ListView lv = (ListView) content.getView().findViewById(R.id.lv_pullable);
		// A copy of the contents table, sorted newest startTime first, which is the order the feed
		// must show; sorting the copy leaves the store table unchanged.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(StubServer.store().table("contents"));
		rows.sort(Comparator.comparing((Map<String, Object> c) -> c.get("startTime").toString()).reversed());
		// Pages hold up to 20 rows; with 25 contents the first page shows 20 and the second shows
		// all 25.
		waitFor("first page", () -> lv.getAdapter().getCount() == Math.min(20, rows.size()));
		AdapterView<?> flow = (AdapterView<?>) content.getView().findViewById(R.id.viewflow);
		List<Map<String, Object>> banners = StubServer.store().table("banners");
		for (int i = 0; i < banners.size(); i++) {
			// Banner i's picPath must be adapter item i, in the store's order.
			assertEquals(banners.get(i).get("picPath"), flow.getAdapter().getItem(i));
		}
		assertEquals(rows.get(0).get("title"), text(lv.getAdapter().getView(0, null, lv), R.id.tv_content_descripe));

		// Calls the fragment's load-more handler directly instead of scrolling.
		content.onLoadMore((PullToRefreshLayout) content.getView().findViewById(R.id.refresh_view));
		waitFor("second page", () -> lv.getAdapter().getCount() == Math.min(40, rows.size()));
		int last = lv.getAdapter().getCount() - 1;
		assertEquals(rows.get(last).get("title"), text(lv.getAdapter().getView(last, null, lv), R.id.tv_content_descripe));

		// Opens the last loaded row, so the article checks use the second page's data.
		lv.performItemClick(lv.getAdapter().getView(last, null, lv), last, last);
		ContentDetailActivity article = open(ContentDetailActivity.class, shadowOf(home).getNextStartedActivity());
		WebView wv = (WebView) article.findViewById(R.id.wv_content_detail);
		assertEquals(rows.get(last).get("url"), shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.VISIBLE, article.findViewById(R.id.ib_top_share).getVisibility());
		article.findViewById(R.id.ib_top_collect).performClick();
		// Collecting writes one contentCollects row for this member, holding the article's content
		// id.
		waitFor("content collected", () -> StubServer.store().where("contentCollects", "memberId", member).size() == 1);
		assertEquals(rows.get(last).get("id"), StubServer.store().where("contentCollects", "memberId", member).get(0).get("contentId"));
		// opened again: it shows collected, and the button un-collects
		ContentDetailActivity again = open(ContentDetailActivity.class, article.getIntent());
		waitFor("collected state", () -> drawableOf(again.findViewById(R.id.ib_top_collect)) == R.drawable.icon_collect_ssmall);
		again.findViewById(R.id.ib_top_collect).performClick();
		waitFor("content un-collected", () -> StubServer.store().where("contentCollects", "memberId", member).isEmpty());
	}

	/**
	 * Checks the goods tab's default category, a switch to the second category, the four sort
	 * orders, and that clicking a goods opens its details.
	 */
	@Test
	public void goodsTabListsFirstCategoryAndFollowsCategoryAndSort() {
		HomeActivity_2_0 home = open(HomeActivity_2_0.class, new Intent());
		home.findViewById(R.id.rb_finding).performClick();
		// Runs queued main-thread work so the tab switch completes before fragment 1's view is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		GoodGoodsFragment tab = (GoodGoodsFragment) home.getFragment(1);
		GridView grid = (GridView) tab.getView().findViewById(R.id.gv_pullable);
		// Labels in the "tab" group, in store order; the first is the category shown by default,
		// the second is the one the strip's child 1 selects.
		List<Map<String, Object>> labels = StubServer.store().where("labels", "group", "tab");
		waitFor("first category", () -> grid.getAdapter().getCount() > 0);
		assertEquals(labels.get(0).get("name"), ((TextView) tab.getView().findViewById(R.id.tv_titleName)).getText().toString());
		assertEquals(goodsIdsWithLabel(labels.get(0).get("id")), ids(grid));

		// Category buttons are children of the horizontal scroller's first child.
		ViewGroup strip = (ViewGroup) ((ViewGroup) tab.getView().findViewById(R.id.mhsv_goods_type)).getChildAt(0);
		strip.getChildAt(1).performClick();
		waitFor("second category", () -> grid.getAdapter().getCount() > 0);
		assertEquals(goodsIdsWithLabel(labels.get(1).get("id")), ids(grid));

		tab.getView().findViewById(R.id.tv_left).performClick();
		// The sort choices are in the latest popup window, opened by the left title button.
		View board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] sorts = { R.id.tv_sales, R.id.tv_popular, R.id.tv_price_desc, R.id.tv_price_asc };
		List<ToDoubleFunction<GoodsInfo>> keys = new ArrayList<ToDoubleFunction<GoodsInfo>>();
		// Descending sorts use negated keys, so each case checks that keys never decrease; sales
		// 30 then 20 give -30 <= -20, which passes.
		keys.add(g -> -g.getSellCount());
		keys.add(g -> -g.getViewCount());
		keys.add(g -> -g.getMarketPrice());
		keys.add(g -> g.getMarketPrice());
		for (int s = 0; s < sorts.length; s++) {
			board.findViewById(sorts[s]).performClick();
			waitFor("sorted list", () -> grid.getAdapter().getCount() > 0);
			// Re-sorting must keep the second category's full set of goods.
			assertEquals(goodsIdsWithLabel(labels.get(1).get("id")).size(), grid.getAdapter().getCount());
			for (int i = 1; i < grid.getAdapter().getCount(); i++) {
				GoodsInfo a = (GoodsInfo) grid.getAdapter().getItem(i - 1), b = (GoodsInfo) grid.getAdapter().getItem(i);
				assertTrue("sort " + s + " at " + i, keys.get(s).applyAsDouble(a) <= keys.get(s).applyAsDouble(b));
			}
		}
		grid.performItemClick(null, 0, 0);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(((GoodsInfo) grid.getAdapter().getItem(0)).getId(), details.getStringExtra("goodsId"));
	}

	@Test
	public void filterByTagThenPriceRange() {
		HomeActivity_2_0 home = open(HomeActivity_2_0.class, new Intent());
		home.findViewById(R.id.rb_finding).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.getFragment(1).getView().findViewById(R.id.ib_top_right).performClick();
		FindScreenActivity screen = open(FindScreenActivity.class, shadowOf(home).getNextStartedActivity());
		ViewGroup table = (ViewGroup) screen.findViewById(R.id.ll_table_jingTiao);
		waitFor("tag groups", () -> table.getChildCount() > 0);
		GridView group = (GridView) table.getChildAt(0).findViewById(R.id.gv_pullable);
		group.getAdapter().getView(1, null, group).performClick(); // position 0 is "不限"
		screen.findViewById(R.id.btn_confirm).performClick();
		GoodsListActivity list = open(GoodsListActivity.class, shadowOf(screen).getNextStartedActivity());
		GridView grid = (GridView) list.findViewById(R.id.gv_pullable);
		// Finds the picked tag by the first name in the list intent's nameList, to learn its label
		// id.
		Map<String, Object> tag = StubServer.store().find("labels", "name",
				list.getIntent().getStringArrayListExtra("nameList").get(0));
		waitFor("tagged goods", () -> grid.getAdapter().getCount() > 0);
		assertEquals(goodsIdsWithLabel(tag.get("id")), ids(grid));

		list.findViewById(R.id.ib_top_right).performClick();
		Intent forResult = shadowOf(list).getNextStartedActivityForResult().intent;
		// The price filter is started for a result, which is replayed into the list below.
		FinderScreeningActivity finder = open(FinderScreeningActivity.class, forResult);
		((EditText) finder.findViewById(R.id.et_price_start)).setText("100");
		((EditText) finder.findViewById(R.id.et_price_end)).setText("300");
		finder.findViewById(R.id.btn_confirm).performClick();
		assertTrue(finder.isFinishing());
		shadowOf(list).receiveResult(forResult, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
		List<String> expected = new ArrayList<String>();
		for (String id : goodsIdsWithLabel(tag.get("id"))) {
			// BigDecimal compares prices exactly; the range is inclusive, so 100.00 and 300.00
			// stay and 99.90 is dropped.
			BigDecimal price = new BigDecimal(StubServer.store().find("goods", "id", id).get("price").toString());
			if (price.compareTo(new BigDecimal(100)) >= 0 && price.compareTo(new BigDecimal(300)) <= 0) {
				expected.add(id);
			}
		}
		// The tag must have goods outside the range, or the filter would not change the list and
		// the check would prove nothing.
		assertTrue(expected.size() < goodsIdsWithLabel(tag.get("id")).size());
		waitFor("price range", () -> ids(grid).equals(expected));
	}

	@Test
	public void filterConfirmedWithoutNetworkStaysOnTheFilter() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FindScreenActivity.class).putExtra("isLabelData", true);
		FindScreenActivity screen = open(FindScreenActivity.class, in);
		screen.findViewById(R.id.rl_jingTiao).performClick();
		screen.findViewById(R.id.btn_confirm).performClick();
		// Offline, confirming neither closes the filter nor starts another screen.
		assertTrue(!screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void searchByKeywordAndNoMatchShowsEmptyList() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FindScreenActivity.class).putExtra("isLabelData", true);
		FindScreenActivity screen = open(FindScreenActivity.class, in);
		screen.findViewById(R.id.ll_searchTxt).performClick();
		Intent searchIntent = shadowOf(screen).getNextStartedActivity();

		GoodsListActivity found = search(searchIntent, "耳机");
		GridView grid = (GridView) found.findViewById(R.id.gv_pullable);
		waitFor("search result", () -> grid.getAdapter().getCount() > 0);
		List<String> expected = new ArrayList<String>();
		// Expected hits are every goods whose title contains the keyword, in store order.
		for (Map<String, Object> g : StubServer.store().table("goods")) {
			if (g.get("title").toString().contains("耳机")) {
				expected.add(g.get("id").toString());
			}
		}
		assertEquals(expected, ids(grid));

		GoodsListActivity none = search(searchIntent, "火星来的礼物");
		// With no hits, the empty-state view shows, the refresh view is hidden, and the no-goods
		// message is displayed.
		waitFor("empty state", () -> none.findViewById(R.id.rl_deng).getVisibility() == View.VISIBLE);
		assertEquals(0, ((GridView) none.findViewById(R.id.gv_pullable)).getAdapter().getCount());
		assertEquals(View.GONE, none.findViewById(R.id.refresh_view).getVisibility());
		assertEquals(none.getString(R.string.no_goods_data), ((TextView) none.findViewById(R.id.tv_text)).getText().toString());
	}

	@Test
	public void heartOnFindingAndGoodsListRowsCollectsAndAgainUncollects() {
		String member = newMember();
		HomeActivity_2_0 home = open(HomeActivity_2_0.class, new Intent());
		home.findViewById(R.id.rb_finding).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView finding = (GridView) home.getFragment(1).getView().findViewById(R.id.gv_pullable);
		waitFor("goods tab", () -> finding.getAdapter().getCount() > 0);
		home.getFragment(1).getView().findViewById(R.id.ib_top_right).performClick();
		FindScreenActivity screen = open(FindScreenActivity.class, shadowOf(home).getNextStartedActivity());
		screen.findViewById(R.id.ll_searchTxt).performClick();
		GridView found = (GridView) search(shadowOf(screen).getNextStartedActivity(), "耳机").findViewById(R.id.gv_pullable);
		waitFor("search result", () -> found.getAdapter().getCount() > 0);
		// The same collect and un-collect cycle runs on the first row of the goods tab and of a
		// search result.
		for (GridView grid : new GridView[] { finding, found }) {
			GoodsInfo goods = (GoodsInfo) grid.getAdapter().getItem(0);
			int count = goods.getCollectCount();
			tap(rowChild(grid, 0, R.id.ll_collect));
			// Waits on the row's GoodsInfo, which the tap must update in place, including its
			// collect count.
			waitFor("collected", () -> "1".equals(goods.getIsCollect()));
			assertEquals(count + 1, goods.getCollectCount());
			assertEquals(R.drawable.icon_collect_ssmall, drawableOf(rowView(grid, 0).findViewById(R.id.iv_isCollect)));
			assertEquals(goods.getId(), StubServer.store().where("collects", "memberId", member).get(0).get("goodsId"));
			tap(rowChild(grid, 0, R.id.ll_collect));
			waitFor("un-collected", () -> "0".equals(goods.getIsCollect()));
			assertEquals(R.drawable.icon_collection_small_no, drawableOf(rowView(grid, 0).findViewById(R.id.iv_isCollect)));
			assertTrue(StubServer.store().where("collects", "memberId", member).isEmpty());
		}
	}

	@Test
	public void goodsDetailsShowNamePriceImagesSpecsAndPraiseRaisesCount() {
		newMember();
		Map<String, Object> goods = StubServer.store().find("goods", "id", "1");
		// Read before praising; the check below reads the same store map again, so the server must
		// raise the count in place.
		int applauds = Integer.parseInt(goods.get("applaudCount").toString());
		GoodsDetailsActivity details = openGoodsDetails("1");
		assertEquals(goods.get("title"), text(details, R.id.tv_product_title));
		// The first spec's price; picking the second spec must change the displayed price.
		assertEquals("￥199.00", text(details, R.id.tv_product_price));
		AdapterView<?> gallery = (AdapterView<?>) details.findViewById(R.id.adv_gallery);
		assertEquals(((List<?>) goods.get("images")).size(), ((AdvImageAdapter) gallery.getAdapter()).getDataCount());
		ViewGroup specs = (ViewGroup) details.findViewById(R.id.vg_specification);
		assertEquals(2, specs.getChildCount());
		assertEquals("白色", text(specs.getChildAt(0), R.id.text));
		// Clicks the second spec's text layout, not the spec row itself.
		specs.getChildAt(1).findViewById(R.id.textLayout).performClick();
		assertEquals("￥209.00", text(details, R.id.tv_product_price));

		details.findViewById(R.id.ll_praise).performClick();
		waitFor("praised", () -> "已赞".equals(text(details, R.id.tv_praise)));
		assertEquals(applauds + 1, Integer.parseInt(goods.get("applaudCount").toString()));
	}

	/**
	 * Collects goods 8 from its details, checks it is the only entry in the collect list, then
	 * removes it by selecting its row and pressing cancel.
	 */
	@Test
	public void collectThenCollectListShowsItAndBatchUncollectRemovesIt() {
		String member = newMember();
		GoodsDetailsActivity details = openGoodsDetails("8");
		details.findViewById(R.id.ll_collect).performClick();
		waitFor("collected", () -> StubServer.store().where("collects", "memberId", member).size() == 1);

		CollectActivity collect = open(CollectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class));
		GridView grid = (GridView) collect.findViewById(R.id.gv_pullable);
		waitFor("collect list", () -> grid.getAdapter().getCount() == 1);
		assertEquals("8", ((GoodsInfo) grid.getAdapter().getItem(0)).getId());

		// The right title button, a click on row 0, then the cancel button are needed together
		// before the removal shows.
		collect.findViewById(R.id.tv_right).performClick();
		grid.performItemClick(null, 0, 0);
		collect.findViewById(R.id.btn_cancel).performClick();
		waitFor("uncollected", () -> grid.getAdapter().getCount() == 0);
		assertEquals(0, StubServer.store().where("collects", "memberId", member).size());
		assertEquals("取消收藏成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedOutWantPraiseAndCollectOpenLogin() {
		GoodsDetailsActivity details = openGoodsDetails("3");
		int[] buttons = { R.id.btn_confirm, R.id.ll_praise, R.id.ll_collect };
		// Flags line up with buttons by index; the first two buttons expect the same flag.
		String[] flags = { "isGoodsDetailsBy", "isGoodsDetailsBy", "isGoodsDetailsCollect" };
		for (int i = 0; i < buttons.length; i++) {
			details.findViewById(buttons[i]).performClick();
			Intent login = shadowOf(details).getNextStartedActivity();
			// Compared as a class name string, so LoginActivity need not be imported.
			assertEquals("com.evrivo.gift.ui.activity.LoginActivity", login.getComponent().getClassName());
			assertTrue(login.getBooleanExtra(flags[i], false));
		}
	}

	private static int drawableOf(View image) {
		// Returns the resource id the view's drawable was inflated from, to compare against
		// R.drawable values.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static String newMember() {
		// Inserts a member with a fixed nickname, makes it the current user and returns the
		// store's new id.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("nickName", "goods");
		String id = StubServer.store().insert("members", m).get("id").toString();
		Preferences.putString(Preferences.Key.MEMBERID, id);
		return id;
	}

	private static GoodsListActivity search(Intent searchIntent, String keyWords) {
		GoodsSearchActivity search = open(GoodsSearchActivity.class, searchIntent);
		((EditText) search.findViewById(R.id.et_searchTxt)).setText(keyWords);
		search.findViewById(R.id.btn_search).performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		// The search screen must mark the list intent as a search before the list is opened.
		assertTrue(next.getBooleanExtra("isSearch", false));
		return open(GoodsListActivity.class, next);
	}

	private static List<String> ids(AdapterView<?> grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(((GoodsInfo) grid.getAdapter().getItem(i)).getId());
		}
		return out;
	}

	/** ids of the goods carrying a label, in the store's order (the server's default order) */
	@SuppressWarnings("unchecked")
	private static List<String> goodsIdsWithLabel(Object labelId) {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> g : StubServer.store().table("goods")) {
			for (Object l : (List<Object>) g.get("labelIds")) {
				if (l.toString().equals(labelId.toString())) {
					out.add(g.get("id").toString());
				}
			}
		}
		return out;
	}
}
