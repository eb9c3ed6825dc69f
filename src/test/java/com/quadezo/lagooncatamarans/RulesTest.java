/*
 * Checks helpers directly, with no activity: the time-zone text built from the default zone, the
 * SHA-1 hex digest, the JSON that carries a list of entries, and which response headers HttpClient
 * turns into cookies.
 */
package com.quadezo.lagooncatamarans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

	@Test
	public void timeZoneIsTheDefaultZonesOffsetWithAColon() {
		// The default zone is shared by the whole JVM, so the finally block restores it even when
		// the assert fails.
		TimeZone saved = TimeZone.getDefault();
		try {
			// Kolkata is 5 h 30 min ahead, so the result shows both the minutes and the
			// zero-padded hour.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			assertEquals("+05:30", MainActivity.timeZone());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void sha1IsLowerCaseHexWithEveryBytePadded() {
		// The digest of "abc" contains the byte 06, which comes out as "06" only if every byte is
		// padded to two digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.sha1("abc"));
	}

	@Test
	public void uploadJsonKeysEntriesByPositionFromOne() throws Exception {
		UploadDTO first = new UploadDTO("1", "2", "Anchorage", "d", "t", "z", "x", "h");
		UploadDTO second = new UploadDTO("3", "4", "Beach", "d", "t", "z", "x", "h");
		// Entries are keyed "1", "2" in list order next to the "app" key, so two entries give
		// three keys and an empty list gives only "app".
		JSONObject json = new JSONObject(AppUtils.generateUploadJson(app, Arrays.asList(first, second)));
		assertEquals("android", json.getString("app"));
		assertEquals("Anchorage", json.getJSONObject("1").getString("locationName"));
		assertEquals("4", json.getJSONObject("2").getString("longitude"));
		assertEquals(3, json.length());
		assertEquals(1, new JSONObject(AppUtils.generateUploadJson(app,
				Collections.<UploadDTO> emptyList())).length());
	}

	@Test
	public void cookiesComeOnlyFromSetCookieHeadersWithPlainPairs() {
		// Only headers named exactly "Set-Cookie" are read, so the "Set-cookie" header is skipped.
		// Each header is split on ';' and each part on '=', keeping names untrimmed, so " path"
		// keeps its space. The later PHPSESSID replaces the earlier one, and parts with no '=' or
		// two, such as " HttpOnly" and " token=a=b", are dropped. That leaves two keys.
		BasicHttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		res.addHeader("Set-Cookie", "PHPSESSID=old; path=/; HttpOnly");
		res.addHeader("Set-cookie", "SMFCookie500=wrong-case");
		res.addHeader("Set-Cookie", "PHPSESSID=new; token=a=b");
		HashMap<String, String> cookies = HttpClient.get(app).findCookiesFromResponse(res);
		assertEquals("new", cookies.get("PHPSESSID"));
		assertEquals("/", cookies.get(" path"));
		assertFalse(cookies.containsKey("SMFCookie500"));
		assertFalse(cookies.containsKey(" token"));
		assertEquals(2, cookies.size());
	}
}
