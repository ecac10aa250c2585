/*
 * Stand-in for the outside food sites: Open Food Facts (search, product API and images), the
 * McDonald's China nutrition page and its image host, the drinks site and the China nutrition
 * site (food labels, the composition table, images). Each answers from its data file in
 * stubs/data: a search filters by the query and pages by the page number it is sent, a product
 * or food page is found by its code or id, and an unknown one gets 404 as the site gives it.
 */
package stubs;

import static stubs.OutsideServers.form;
import static stubs.OutsideServers.notFound;
import static stubs.OutsideServers.number;
import static stubs.OutsideServers.send;
import static stubs.OutsideServers.sendJson;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every site from the JSON files under stubs/data, which are read once when the class
 * loads, so its results stay fixed from run to run, unlike the live sites; a file that is missing
 * or is not valid JSON makes class initialization fail with IllegalStateException.
 */
public final class FoodSites {
  private static final File DATA = new File("stubs/data");
  public static final JSONObject OPEN_FOOD_FACTS = load("openfoodfacts.json");
  public static final JSONObject MCDONALDS = load("mcdonalds.json");
  public static final JSONObject DRINKS = load("nckfhsm.json");
  public static final JSONObject CHINA_NUTRITION = load("chinanutri.json");

  private FoodSites() {}

  static void register(Map<String, OutsideServers.Handler> hosts) {
    hosts.put("search.openfoodfacts.org", FoodSites::foodSearch);
    hosts.put("world.openfoodfacts.org", FoodSites::foodProduct);
    hosts.put("images.openfoodfacts.org", FoodSites::image);
    hosts.put("www.mcdonalds.com.cn", FoodSites::mcdonalds);
    hosts.put("officiaweb-afd.mcdonalds.com.cn", FoodSites::image);
    hosts.put("www.nckfhsm.com", FoodSites::drinks);
    hosts.put("nlc.chinanutri.cn", FoodSites::chinaNutrition);
  }

  private static JSONObject load(String name) {
    try {
      return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /** The entries of list whose named fields contain the query, ignoring case. */
  private static List<JSONObject> find(JSONArray list, String query, String... fields) throws Exception {
    String wanted = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    List<JSONObject> found = new ArrayList<>();
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      for (String field : fields) {
        if (item.optString(field).toLowerCase(Locale.ROOT).contains(wanted)) { found.add(item); break; }
      }
    }
    return found;
  }

  private static JSONObject byId(JSONArray list, String key, String id) throws Exception {
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(key).equals(id)) return list.getJSONObject(i);
    return null;
  }

  private static List<JSONObject> page(List<JSONObject> found, int page, int size) {
    int from = Math.max(0, (page - 1) * size);
    return from >= found.size() ? List.of() : found.subList(from, Math.min(found.size(), from + size));
  }

  /** Keeps only the requested fields, as the search and product APIs do with fields=. */
  private static JSONObject fields(JSONObject product, String wanted) throws Exception {
    if (wanted == null) return product;
    JSONObject kept = new JSONObject();
    for (String field : wanted.split(",")) if (product.has(field)) kept.put(field, product.get(field));
    return kept;
  }

  private static void foodSearch(HttpExchange exchange) throws Exception {
    if (!"/search".equals(exchange.getRequestURI().getPath())) { notFound(exchange); return; }
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    List<JSONObject> found = find(OPEN_FOOD_FACTS.getJSONArray("products"), query.get("q"),
        "product_name", "product_name_zh", "product_name_en", "brands");
    int size = number(query.get("page_size"), 24);
    int page = number(query.get("page"), 1);
    JSONArray hits = new JSONArray();
    for (JSONObject product : page(found, page, size)) hits.put(fields(product, query.get("fields")));
    sendJson(exchange, 200, new JSONObject().put("hits", hits).put("count", found.size()).put("page", page)
        .put("page_size", size).put("page_count", (found.size() + size - 1) / size));
  }

  private static void foodProduct(HttpExchange exchange) throws Exception {
    Matcher path = Pattern.compile("/api/v2/product/([0-9]+)\\.json").matcher(exchange.getRequestURI().getPath());
    String code = path.matches() ? path.group(1) : "";
    JSONObject product = byId(OPEN_FOOD_FACTS.getJSONArray("products"), "code", code);
    if (product == null) {
      sendJson(exchange, 404, new JSONObject().put("code", code).put("status", 0).put("status_verbose", "product not found"));
    } else {
      sendJson(exchange, 200, new JSONObject().put("code", code).put("status", 1).put("status_verbose", "product found")
          .put("product", fields(product, form(exchange.getRequestURI().getRawQuery()).get("fields"))));
    }
  }

  /** Serves the image file of the path's last segment, typed by what its bytes are. */
  private static void image(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    // Only the last segment of the path picks the file, so two paths in different folders that end
    // in the same name get the same image, whereas a real image host serves each full path.
    File file = new File(DATA, "images/" + path.substring(path.lastIndexOf('/') + 1));
    if (!file.isFile()) { notFound(exchange); return; }
    byte[] bytes = Files.readAllBytes(file.toPath());
    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
    send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
  }

  private static String html(String title, StringBuilder body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
        + title + "</h1>" + body + "</body></html>";
  }

  private static void sendHtml(HttpExchange exchange, int status, String html) throws Exception {
    send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }

  private static void notFoundPage(HttpExchange exchange) throws Exception {
    sendHtml(exchange, 404, html("404", new StringBuilder()));
  }

  /** A table row of the item's name followed by the named fields. */
  private static StringBuilder row(JSONObject item, String name, String... fields) throws Exception {
    StringBuilder row = new StringBuilder("<tr><td>").append(item.optString(name)).append("</td>");
    for (String field : fields) row.append("<td data-field=\"").append(field).append("\">").append(item.opt(field)).append("</td>");
    if (item.has("image")) row.append("<td><img src=\"").append(item.getString("image")).append("\"></td>");
    return row.append("</tr>");
  }

  /** A detail page, or 404 where the id names nothing. */
  private static void detail(HttpExchange exchange, JSONObject item, String name, String... fields) throws Exception {
    if (item == null) notFoundPage(exchange);
    else sendHtml(exchange, 200, html(item.getString(name), new StringBuilder("<table>").append(row(item, name, fields)).append("</table>")));
  }

  /** One page of ten links, each to its detail page. */
  private static String list(String title, List<JSONObject> found, int page, String link, String id, String name) throws Exception {
    StringBuilder body = new StringBuilder("<p data-count=\"" + found.size() + "\" data-page=\"" + page + "\"></p><ul>");
    for (JSONObject item : page(found, page, 10)) {
      body.append("<li><a href=\"").append(String.format(link, item.get(id))).append("\">").append(item.getString(name)).append("</a></li>");
    }
    return html(title, body.append("</ul>"));
  }

  private static void mcdonalds(HttpExchange exchange) throws Exception {
    if (!"/nutrition_calculator".equals(exchange.getRequestURI().getPath())) { notFoundPage(exchange); return; }
    StringBuilder table = new StringBuilder("<table>");
    JSONArray items = MCDONALDS.getJSONArray("items");
    for (int i = 0; i < items.length(); i++) table.append(row(items.getJSONObject(i), "name", "kcal", "protein"));
    sendHtml(exchange, 200, html("营养计算器", table.append("</table>")));
  }

  private static void drinks(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    JSONArray drinks = DRINKS.getJSONArray("drinks");
    if ("/products".equals(path)) {
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      sendHtml(exchange, 200, list("饮品", find(drinks, query.get("q"), "name"), number(query.get("page"), 1), "/products/%s", "id", "name"));
    } else {
      detail(exchange, path.startsWith("/products/") ? byId(drinks, "id", path.substring(10)) : null, "name", "size", "kcal", "sugar");
    }
  }

  private static void chinaNutrition(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getRawPath();
    JSONArray labels = CHINA_NUTRITION.getJSONArray("labels");
    JSONArray composition = CHINA_NUTRITION.getJSONArray("composition");
    Matcher match;
    if (path.startsWith("/upload/images/")) {
      image(exchange);
    } else if ((match = Pattern.compile("/foodlist_(.+)_([0-9]+)\\.htm").matcher(path)).matches()) {
      String query = URLDecoder.decode(match.group(1), StandardCharsets.UTF_8);
      sendHtml(exchange, 200, list("食品标签", find(labels, query, "name", "brand"), number(match.group(2), 1), "/food/%s.html", "id", "name"));
    } else if ((match = Pattern.compile("/food/([A-Za-z0-9_-]+)\\.html").matcher(path)).matches()) {
      detail(exchange, byId(labels, "id", match.group(1)), "name", "brand", "energy", "protein");
    } else if ("/fq/FoodInfoQueryAction!queryFoodInfoList.do".equals(path) && "POST".equals(exchange.getRequestMethod())) {
      Map<String, String> query = form(new String(OutsideServers.body(exchange), StandardCharsets.UTF_8));
      List<JSONObject> found = find(composition, query.get("foodName"), "foodName");
      int page = number(query.get("pageNum"), 1);
      sendJson(exchange, 200, new JSONObject().put("success", true).put("total", found.size()).put("pageNum", page)
          .put("pageSize", 10).put("list", new JSONArray(page(found, page, 10))));
    } else if ((match = Pattern.compile("/fq/foodinfo/([0-9]+)\\.html").matcher(path)).matches()) {
      detail(exchange, byId(composition, "id", match.group(1)), "foodName", "energy", "protein", "fat", "carbohydrate");
    } else {
      notFoundPage(exchange);
    }
  }
}
