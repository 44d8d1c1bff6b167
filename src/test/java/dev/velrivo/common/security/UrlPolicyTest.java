package dev.velrivo.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import java.util.List;

import org.junit.jupiter.api.Test;

class UrlPolicyTest {
	private final UrlPolicy policy = new UrlPolicy(List.of("youtube.com", "youtu.be", "Example.org."));

	@Test
	void allowsListedHostsAndTheirSubdomains() throws MediaException {
		assertEquals("https://www.youtube.com/watch?v=abc", policy.validateRemote(" https://www.youtube.com/watch?v=abc#t=5 ").toString());
		assertEquals("https://cdn.example.org/a.png", policy.validateRemote("https://CDN.Example.ORG/a.png").toString());
		assertEquals("https://example.org/my%20pic.png?a=b%26c", policy.validateRemote("https://example.org/my%20pic.png?a=b%26c").toString());
		assertEquals("https://i.imgur.com/x.gif", new UrlPolicy(List.of(), true).validateRemote("https://i.imgur.com/x.gif").toString());
		for (String refused : List.of("https://notyoutube.com/watch", "https://youtube.com.evil.net/watch", "https://i.imgur.com/x.gif")) {
			assertBlocked(policy, refused);
		}
	}

	@Test
	void youTubeKeepsItsSchemeOthersAreForcedToHttps() throws MediaException {
		assertEquals("http://youtu.be/abc", policy.validateRemote("http://youtu.be/abc").toString());
		assertEquals("http://m.youtube.com:80/watch?v=abc", policy.validateRemote("http://m.youtube.com:80/watch?v=abc").toString());
		assertEquals("https://example.org/a.png", policy.validateRemote("HTTP://example.org:80/a.png").toString());
		assertBlocked(policy, "https://example.org:80/a.png");
	}

	@Test
	void refusesSchemesPortsUserInfoAndLocalLiterals() {
		for (String refused : List.of("ftp://example.org/a", "file:///etc/passwd", "javascript:alert(1)", "example.org/a",
			"https://example.org:8443/a", "https://user:secret@example.org/a", "https:///a", "https://exa mple.org/")) {
			assertBlocked(policy, refused);
		}
		// The literals are allowlisted, so only the local-address rule can refuse them.
		UrlPolicy local = new UrlPolicy(List.of("localhost", "127.0.0.1", "[::1]", "10.0.0.5", "2130706433"));
		for (String refused : List.of("https://localhost/a", "https://127.0.0.1/a", "https://[::1]/a", "https://10.0.0.5/a", "https://2130706433/a")) {
			assertBlocked(local, refused);
		}
	}

	private static void assertBlocked(UrlPolicy policy, String url) {
		MediaException thrown = assertThrows(MediaException.class, () -> policy.validateRemote(url), url);
		assertEquals(MediaErrorCode.URL_BLOCKED, thrown.code(), url);
	}
}
