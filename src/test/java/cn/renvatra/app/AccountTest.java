/*
 * Drives the account, journal and workspace calls of the bridge on a fresh AppHost for each test,
 * with the AccountServer in stubs answering the network side. Account actions are asynchronous:
 * account() sends a request under a new id and then waits for the next account-result event, so
 * that event's detail must echo that id. The tests cover a save, logout, login and load round
 * trip, the error codes each action can return, how journals move between the guest and account
 * workspaces, and how save and load treat bad input.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountServer;
import stubs.AppHost;

/** The journal, the account and the workspaces, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private AppHost host;
  /**
   * JUnit builds a new instance for each test, so the ids restart at a1 in every test.
   */
  private int serial;

  @Before public void launch() throws Exception {
    host = AppHost.launch();
  }

  private JSONObject account(String action, String payload) throws Exception {
    // Pre-increment makes the first id "a1", then "a2" and so on, and no id is reused within a
    // test.
    String id = "a" + ++serial;
    host.bridge.accountRequest(id, action, payload);
    // The answer arrives as an event rather than as a return value, so the helper blocks on the
    // event and then checks it answers this request and not an earlier one.
    JSONObject result = AppHost.detail(host.await("'account-result'"));
    assertEquals(id, result.getString("request"));
    return result;
  }

  private String register(String email) throws Exception {
    JSONObject result = account("register", "{\"email\":\"" + email + "\",\"password\":\"first-pass\"}");
    assertTrue(result.toString(), result.getBoolean("ok"));
    return result.getJSONObject("user").getString("id");
  }

  @Test public void registeredUserSavesLogsOutLogsInAndLoadsTheJournalBack() throws Exception {
    String id = register("lin@example.cn");
    // User ids are 64 lower-case hex digits; the same id names the account's journal file in
    // workspacesFollowTheLoggedInUser.
    assertTrue(id.matches("[0-9a-f]{64}"));
    JSONObject info = new JSONObject(host.bridge.accountInfo());
    assertTrue(info.getBoolean("configured"));
    assertEquals("lin@example.cn", info.getJSONObject("user").getString("email"));
    // 40,000 repeats of a two-character word make an 80,000-character note, so the round trip
    // carries a large body and not only a small one.
    JSONObject journal = new JSONObject().put("schema", 1).put("settings", new JSONObject()).put("notes", "深蹲".repeat(40_000));
    assertTrue(account("save", journal.toString()).getBoolean("ok"));
    assertTrue(account("logout", "{}").getBoolean("ok"));
    assertFalse(new JSONObject(host.bridge.accountInfo()).has("user"));
    assertTrue(account("login", "{\"email\":\"lin@example.cn\",\"password\":\"first-pass\"}").getBoolean("ok"));
    // Comparing the full text shows the snapshot comes back unchanged after logout and login.
    assertEquals(journal.toString(), account("load", "{}").getJSONObject("snapshot").toString());
    // No script the host ran may contain "token", so the session token never reaches the page.
    for (String script : host.scripts) assertFalse(script, script.contains("token"));
  }

  @Test public void accountActionsAndTheirErrors() throws Exception {
    assertEquals("LOGIN_REQUIRED", account("me", "{}").getString("code"));
    register("wu@example.cn");
    assertEquals("ACCOUNT_EXISTS", account("register", "{\"email\":\"wu@example.cn\",\"password\":\"first-pass\"}").getString("code"));
    assertEquals("INVALID_CREDENTIALS", account("login", "{\"email\":\"wu@example.cn\",\"password\":\"wrong-pass\"}").getString("code"));
    // delete with an empty object is INVALID_REQUEST, while save with text that is not JSON is
    // ACCOUNT_UNAVAILABLE.
    assertEquals("INVALID_REQUEST", account("delete", "{}").getString("code"));
    assertEquals("ACCOUNT_UNAVAILABLE", account("save", "[not json]").getString("code"));
    assertTrue(account("password", "{\"password\":\"first-pass\",\"newPassword\":\"second-pass\"}").getBoolean("ok"));
    assertEquals("wu@example.cn", account("me", "{}").getJSONObject("user").getString("email"));
    assertTrue(account("recover", "{\"email\":\"wu@example.cn\"}").getBoolean("ok"));
    // The recovery request reaches the server with the address it was made for.
    assertTrue(AccountServer.RECOVERIES.contains("wu@example.cn"));
    assertTrue(account("login", "{\"email\":\"wu@example.cn\",\"password\":\"second-pass\"}").getBoolean("ok"));

    String id = new JSONObject(host.bridge.accountInfo()).getJSONObject("user").getString("id");
    assertTrue(host.bridge.accountSelectWorkspace(id));
    // After the server restarts it no longer knows the session, so logout is answered
    // LOGIN_REQUIRED, the user is still dropped on the device, and the workspace falls back to
    // guest.
    AccountServer.restart();
    assertEquals("LOGIN_REQUIRED", account("logout", "{}").getString("code"));
    assertFalse(new JSONObject(host.bridge.accountInfo()).has("user"));
    assertEquals("guest", host.bridge.accountWorkspace());
  }

  @Test public void workspacesFollowTheLoggedInUser() throws Exception {
    assertTrue(host.bridge.save("{\"who\":\"guest\"}"));
    // A well-formed id that belongs to no signed-in user: selecting or claiming it fails both
    // before and after login.
    String other = "f".repeat(64);
    assertFalse(host.bridge.accountSelectWorkspace(other));
    assertFalse(host.bridge.accountClaimGuest(other));
    String id = register("he@example.cn");
    assertFalse(host.bridge.accountSelectWorkspace(other));
    assertTrue(host.bridge.accountSelectWorkspace(id));
    assertEquals(id, host.bridge.accountWorkspace());
    // A newly selected account workspace starts empty, so load returns "" rather than the guest
    // journal.
    assertEquals("", host.bridge.load());
    assertTrue(host.bridge.save("{\"who\":\"account\"}"));
    // The account's journal is stored as account-<id>-v1.json in the files directory.
    assertEquals("{\"who\":\"account\"}", read("account-" + id + "-v1.json"));
    assertEquals("{\"who\":\"guest\"}", host.bridge.accountReadWorkspace("guest"));
    // An unknown workspace reads as the "__READ_ERROR__" marker, not as "".
    assertEquals("__READ_ERROR__", host.bridge.accountReadWorkspace(other));
    assertEquals("", host.bridge.accountGuestOwner());
    // The guest journal can only be claimed for the logged-in user's id; "guest" itself is
    // refused, and a successful claim records that id as the owner.
    assertFalse(host.bridge.accountClaimGuest("guest"));
    assertTrue(host.bridge.accountClaimGuest(id));
    assertEquals(id, host.bridge.accountGuestOwner());

    // A second launch over the same files opens the account workspace selected last, and switching
    // to guest brings back the guest journal.
    AppHost next = AppHost.launch();
    assertEquals("{\"who\":\"account\"}", next.bridge.load());
    assertTrue(next.bridge.accountSelectWorkspace("guest"));
    assertEquals("{\"who\":\"guest\"}", next.bridge.load());
  }

  @Test public void journalSaveRefusesNonJsonAndAnUnreadableJournalSaysSo() throws Exception {
    assertEquals("", host.bridge.load());
    assertTrue(host.bridge.save("{\"schema\":1,\"settings\":{}}"));
    // Truncated JSON and null are both refused, and the journal saved before them stays as it was.
    assertFalse(host.bridge.save("{\"schema\":"));
    assertFalse(host.bridge.save(null));
    assertEquals("{\"schema\":1,\"settings\":{}}", host.bridge.load());
    File journal = new File(host.activity.getFilesDir(), "training-v1.json");
    // Replacing the journal file with a directory makes it unreadable, and load reports
    // "__READ_ERROR__" rather than an empty journal.
    assertTrue(journal.delete() && journal.mkdir());
    assertEquals("__READ_ERROR__", host.bridge.load());
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(host.activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
  }
}
