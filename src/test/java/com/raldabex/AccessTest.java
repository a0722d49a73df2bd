/*
 * Checks web access end to end against a harness started once with a users file and settings
 * written to the working directory. Each test drives Access as the PIN, login and admin handlers
 * do: a key from prepareAuthentication is sent with a PIN (and a PUK when needed), then the key's
 * standing is read through the result codes of checkFilesRequest and checkPinPageRequest. All
 * tests share the users file and Access's state, so a user added or an address held by one can be
 * seen by another.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web access (users file, PIN, PUK, key cookies, admin, trusted addresses, URL key, ACL) and the
 * shipped web pages, as the PIN, login and admin handlers use them.
 */
class AccessTest {
	static InetAddress lo, far;

	@BeforeAll
	static void start() throws Exception {
		// Fields are name, PIN, PUK, then the flags the tests read as admin and blocked, then
		// pages; it must be written before Harness.start, whose usersFile setting points to it.
		Files.writeString(new File("web-users.txt").toPath(), "admin:1111:91919191:true:false:::\nguest:2222:92929292:false:false:home::\n");
		Harness.start("usersFile=web-users.txt\nurlKey=k3y\ntrustedAddresses=10.0.0.7, 10.0.0.9\nacl.guest.io=mb.lamp\n");
		lo = InetAddress.getByName("127.0.0.1");
		far = InetAddress.getByName("10.0.0.8");
	}

	/**
	 * Logs in with a fresh key and no PUK: the key on success, null for a wrong PIN, "puk" when
	 * the PUK is needed.
	 */
	static String login(String pin, InetAddress addr) {
		return Access.checkAuthenticationRequest(null, pin, Access.prepareAuthentication(), addr, false);
	}

	@Test
	void pinLoginAndLogout() {
		// The codes as these asserts expect them: -3 no key, -1 a key Access never gave, -2 a key
		// not yet logged in, -5 let in, -4 a page the user may not open.
		assertEquals(-3, Access.checkPinPageRequest("k3y", null, "home", lo, false));
		assertEquals(-1, Access.checkFilesRequest("unknown", null, lo, false, 0));
		assertNull(Access.checkAuthenticationRequest(null, "2222", "unknown", lo, false), "a key the PIN page did not give");
		String key = Access.prepareAuthentication();
		assertTrue(Access.isAuthenticationKey(key));
		assertFalse(Access.isAuthenticationKey(null));
		assertEquals(-2, Access.checkPinPageRequest("k3y", key, "home", lo, false));
		assertEquals(-2, Access.checkFilesRequest(key, null, lo, false, 1));
		assertEquals(key, Access.checkAuthenticationRequest(null, "2222", key, lo, false));
		assertEquals(-5, Access.checkFilesRequest(key, null, lo, false, 3));
		assertEquals(-5, Access.checkPinPageRequest("k3y", key, "home", lo, false));
		assertEquals(-4, Access.checkPinPageRequest("k3y", key, "other", lo, false), "not one of the guest's pages");
		assertEquals("guest", Access.getUserId(key));
		assertFalse(Access.checkAdmin(key));
		// A logout with false only ends the login (-2 after it, key still known); with true the
		// key itself is dropped (-1).
		Access.logoutRequest(key, false, lo);
		assertEquals(-2, Access.checkFilesRequest(key, null, lo, false, 0));
		assertTrue(Access.isAuthenticationKey(key));
		Access.logoutRequest(key, true, lo);
		assertEquals(-1, Access.checkFilesRequest(key, null, lo, false, 0));
	}

	@Test
	void wrongPinsNeedThePuk() {
		InetAddress a = InetAddress.getLoopbackAddress();
		// MAXPINERRORS wrong PINs from far make that address need the PUK.
		for (int i = 0; i < Access.MAXPINERRORS; i++)
			assertNull(login("9999", far));
		assertEquals("puk", login("1111", far), "even the right PIN, from that address");
		assertLoggedIn(login("1111", a), "another address is not held");
		String key = Access.prepareAuthentication();
		// A wrong PUK gets nothing; the right one logs in the admin and clears the count for far.
		assertNull(Access.checkAuthenticationRequest("00000000", "1111", key, far, false));
		assertEquals(key, Access.checkAuthenticationRequest("91919191", "1111", key, far, false));
		assertTrue(Access.checkAdmin(key));
		assertLoggedIn(login("1111", far), "the PUK cleared the count");
	}

	static void assertLoggedIn(String key, String why) {
		assertEquals(-5, Access.checkFilesRequest(key, null, lo, false, 0), why);
	}

	@Test
	void usersAdministrationSurvivesReload() throws Exception {
		String[] pages = { "home", "", "" };
		assertEquals("error", Access.newUser("guest", false, "3333", "93939393", false, pages), "name taken");
		assertEquals("error", Access.newUser("kid", false, "2222", "93939393", false, pages), "PIN taken");
		assertEquals("ack", Access.newUser("kid", false, "3333", "93939393", true, pages));
		assertEquals("error", Access.updateUser("nobody", false, "4444", "", false, pages));
		assertEquals("error", Access.modifyUserPuk("kid", "wrong", "94949494"));
		assertEquals("ack", Access.modifyUserPuk("kid", "93939393", "94949494"));
		assertEquals("ack", Access.newUser("tmp", false, "5555", "95959595", false, pages));
		assertEquals("ack", Access.deleteUser("tmp"));
		assertEquals("error", Access.deleteUser("tmp"));
		// Rereads the users file, so the checks below prove what the updates wrote to it.
		Access.load();
		// kid was created with the blocked flag true, so even its right PIN asks for the PUK.
		assertEquals("puk", login("3333", lo), "kid is blocked");
		String key = Access.checkAuthenticationRequest("94949494", "3333", Access.prepareAuthentication(), lo, false);
		assertEquals("kid", Access.getUserId(key));
		assertNull(login("5555", lo), "tmp was deleted");
		assertTrue(Files.readString(new File("web-users.txt").toPath()).contains("kid:3333:94949494:false:false:home::"), "unblocked by the PUK");
		org.json.JSONArray own = new org.json.JSONArray(Access.getUsers(key));
		assertEquals(1, own.length(), "a user sees only himself");
		assertFalse(own.getJSONObject(0).has("pin"));
		// The admin sees all three users, admin, guest and kid, since tmp was deleted.
		assertEquals(3, new org.json.JSONArray(Access.getUsers(login("1111", lo))).length());
	}

	@Test
	void trustedAddressesUrlKeyAndRules() throws Exception {
		assertTrue(Access.isTrustedIP(lo));
		assertTrue(Access.isTrustedIP(InetAddress.getByName("10.0.0.9")));
		assertFalse(Access.isTrustedIP(far));
		assertTrue(Access.keyCheck("k3y", Access.urlKey));
		// The key must match whole; a prefix fails.
		assertFalse(Access.keyCheck("k3", Access.urlKey));
		assertTrue(acl.allowed(false, "guest", "io", "mb.lamp=1"));
		assertFalse(acl.allowed(false, "guest", "io", "mb.fan=1"));
		assertTrue(acl.allowed(false, "admin", "io", "mb.fan=1"), "no rule");
	}

	@Test
	void shippedPagesAndStyle() throws Exception {
		File www = new File(Harness.ROOT, "www");
		String skin = SystemState.getSkin("home");
		for (String page : new String[] { "home/index.hsm", skin + "/pin.hsc" }) {
			// cacheManifest true with the non-empty path "home" puts
			// manifest="/home/app.raldabex.manifest" on the html tag, and no {{...}} may remain
			// unfilled.
			String html = new String(util.pageParser(new RaldabexFile(www, page), "home", null, false, true), StandardCharsets.UTF_8);
			assertFalse(html.contains("{{"), page);
			assertTrue(html.contains("<html manifest=\"/home/app.raldabex.manifest\">") && html.contains("background: #1e2630;"), page);
		}
		Properties p = new Properties();
		p.put("background", "red");
		// Given background=red, that property replaces the style's default while color keeps its
		// own default.
		String css = new String(util.fileParser(new RaldabexFile(www, skin + "/code/style.css"), skin, p), StandardCharsets.UTF_8);
		assertTrue(css.contains("background: red;") && css.contains("color: #e8e8e8;"));
		assertNull(util.fileParser(new RaldabexFile(www, "none/code/style.css"), "none", p));
		// A path climbing out of www yields no bytes.
		assertNull(new RaldabexFile(www, "/../pom.xml").getBytes(), "outside www");
	}
}
