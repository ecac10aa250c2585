/*
 * Requests the app's nutrition routes through host.request and checks what it relays from the
 * sites in stubs. Search results come back as JSON and are paged; label, composition, menu and
 * drink pages come back as HTML; product images are fetched once and then kept in a cache on disk.
 * get URL-encodes only the query value and appends it to the route, and json and html assert the
 * MIME type before they read the body. The last test covers the answers for bad input, an
 * oversized reply and failed lookups: a JSON error, a bare 503 or a 404.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.FoodSites;
import stubs.OutsideServers;

/** The food lookups, relayed to the stand-ins of the outside sites. */
@RunWith(RobolectricTestRunner.class)
public class FoodLookupTest {
  /**
   * The prefix under which the app serves its nutrition routes to host.request.
   */
  private static final String NUTRITION = "https://appassets.androidplatform.net/assets/nutrition/";
  private static final String IMAGE = "https://images.openfoodfacts.org/images/products/690/123/450/0001/front_zh.200.jpg";
  private AppHost host;

  @Before public void launch() throws Exception {
    host = AppHost.launch();
  }

  private WebResourceResponse get(String path, String query) throws Exception {
    // Only the value is encoded, so the route and parameter names must already be valid; "牛奶", for
    // instance, goes out as percent-escaped UTF-8.
    return host.request(NUTRITION + path + URLEncoder.encode(query, "UTF-8"));
  }

  private JSONObject json(String path, String query) throws Exception {
    WebResourceResponse response = get(path, query);
    assertEquals("application/json", response.getMimeType());
    return new JSONObject(AppHost.text(response));
  }

  private String html(String path, String query) throws Exception {
    WebResourceResponse response = get(path, query);
    assertEquals("text/html", response.getMimeType());
    return AppHost.text(response);
  }

  @Test public void foodSearchPagesTheResultsAndBarcodeFindsTheProduct() throws Exception {
    JSONObject first = json("search?page=1&q=", "牛奶");
    // 22 matches at 20 a page: page 1 holds 20 hits and page 2 the remaining 2.
    assertEquals(22, first.getInt("count"));
    assertEquals(20, first.getJSONArray("hits").length());
    assertEquals("纯牛奶", first.getJSONArray("hits").getJSONObject(0).getString("product_name_zh"));
    JSONArray second = json("search?page=2&q=", "牛奶").getJSONArray("hits");
    assertEquals(2, second.length());
    assertEquals("抹茶牛奶", second.getJSONObject(1).getString("product_name_zh"));
    // Page 500 is clamped to 100 and has no hits, and a page that is not a number falls back to 1.
    JSONObject clamped = json("search?page=500&q=", "牛奶");
    assertEquals(100, clamped.getInt("page"));
    assertEquals(0, clamped.getJSONArray("hits").length());
    assertEquals(1, json("search?page=abc&q=", "牛奶").getInt("page"));
    assertEquals(0, json("search?q=", "豆腐").getInt("count"));
    JSONObject product = json("product?code=", "6901234500023").getJSONObject("product");
    assertEquals("全麦面包", product.getString("product_name_zh"));
  }

  @Test public void chinaLabelSearchAndProductPassTheir404Through() throws Exception {
    String list = html("china/search?q=", "吐司");
    assertTrue(list.contains("/food/LB20240001.html\">全麦吐司") && list.contains("原味吐司") && !list.contains("酸奶"));
    assertTrue(html("china/product?id=", "LB20240001").contains("<td data-field=\"energy\">1046</td>"));
    // The label site's 404 passes through as a 404 with an empty body rather than as an error
    // page.
    WebResourceResponse missing = get("china/product?id=", "LB29999999");
    assertEquals(404, missing.getStatusCode());
    assertEquals(0, AppHost.bytes(missing).length);
  }

  @Test public void compositionSearchIsPostedAsAFormAndProductIsFound() throws Exception {
    JSONObject found = json("composition/search?page=1&q=", "米");
    assertEquals(2, found.getInt("total"));
    assertEquals("稻米(大米)", found.getJSONArray("list").getJSONObject(0).getString("foodName"));
    // The composition search reaches the site as a POST, as the request log shows.
    assertTrue(OutsideServers.LOG.contains("POST nlc.chinanutri.cn /fq/FoodInfoQueryAction!queryFoodInfoList.do"));
    assertEquals(0, json("composition/search?page=2&q=", "米").getJSONArray("list").length());
    assertTrue(html("composition/product?id=", "2101").contains("<h1>馒头</h1>"));
  }

  @Test public void chainMenuAndDrinksSearchAndProduct() throws Exception {
    assertTrue(html("chains/mcd", "").contains("<td>巨无霸</td><td data-field=\"kcal\">505</td>"));
    String drinks = html("drinks/search?q=", "燕麦");
    assertTrue(drinks.contains("/products/oat-latte\">燕麦拿铁") && drinks.contains("燕麦可可") && !drinks.contains("芒果"));
    assertTrue(html("drinks/product?id=", "mango-smoothie").contains("<td data-field=\"sugar\">41</td>"));
  }

  @Test public void foodImageIsRelayedThenServedFromTheCache() throws Exception {
    byte[] expected = Files.readAllBytes(Paths.get("stubs/data/images/front_zh.200.jpg"));
    WebResourceResponse first = get("image?url=", IMAGE);
    assertEquals("image/jpeg", first.getMimeType());
    assertArrayEquals(expected, AppHost.bytes(first));
    WebResourceResponse again = get("image?url=", IMAGE);
    assertEquals("image/jpeg", again.getMimeType());
    assertArrayEquals(expected, AppHost.bytes(again));
    assertEquals(1, Collections.frequency(OutsideServers.LOG, "GET images.openfoodfacts.org " + IMAGE.substring(32)));
    String[] cached = new File(host.activity.getFilesDir(), "food-images").list();
    assertEquals(1, cached.length);
    // The cached file is named by 64 lower-case hex digits, not by the image's own name.
    assertTrue(cached[0].matches("[0-9a-f]{64}"));
  }

  @Test public void lookupsRefuseBadInputAndFailedAnswers() throws Exception {
    // A blank query and one of 101 characters both get the same prompt to enter a food name.
    assertEquals("请输入食物名称", json("search?q=", " ").getString("error"));
    assertEquals("请输入食物名称", json("search?q=", "米".repeat(101)).getString("error"));
    assertEquals("条码格式不正确", json("product?code=", "12ab").getString("error"));
    // A well-formed barcode the site cannot answer gives the service-unavailable message instead
    // of the format error.
    assertEquals("食品服务暂时不可用，请稍后重试", json("product?code=", "6900000000000").getString("error"));
    JSONArray products = FoodSites.OPEN_FOOD_FACTS.getJSONArray("products");
    // An 800,000-character name makes the search answer too large to relay; the finally block
    // removes the product so the shared data is as before for other tests.
    products.put(new JSONObject().put("code", "6999999999999").put("product_name_zh", "超大" + "米".repeat(800_000)));
    try {
      assertEquals("返回内容过大", json("search?q=", "超大").getString("error"));
    } finally {
      products.remove(products.length() - 1);
    }
    // Each of these route and value pairs on the HTML and composition routes is answered with a
    // bare 503 and no body.
    String[][] unavailable = {{"china/search?q=", " "}, {"china/product?id=", "short"}, {"composition/product?id=", "0123"},
        {"composition/search?q=", ""}, {"drinks/product?id=", "-bad"}, {"drinks/product?id=", "cold-brew"}, {"drinks/search?q=", " "}};
    for (String[] request : unavailable) {
      WebResourceResponse response = get(request[0], request[1]);
      assertEquals(request[0] + request[1], 503, response.getStatusCode());
      assertEquals(0, AppHost.bytes(response).length);
    }
    // An image URL on another host is refused, and images the site lacks also give 404.
    assertEquals(404, get("image?url=", "https://example.com/images/products/1.jpg").getStatusCode());
    assertEquals(404, get("image?url=", IMAGE.replace("front_zh.200", "gone")).getStatusCode());
    assertEquals(404, get("image?url=", IMAGE.replace("front_zh.200", "removed")).getStatusCode());
  }
}
