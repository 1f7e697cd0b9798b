package cn.ralvitor.ecalendar.common.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EcalendarLibTest {
	private final EcalendarLib lib = EcalendarLib.getInstance();

	@Test
	public void syncPayloadsAndPasswordsRoundTrip() {
		String payload = "{\"1\":\"user@example\",\"2\":\"密码123\",\"4\":\"ANDROID\"}";
		String sent = lib.doTheEncrypt(payload, 1);
		assertFalse(sent.contains("user@example"));
		assertEquals(payload, lib.doTheSecrypt(sent, 1));
		assertEquals("记事本密码", lib.doTheSecrypt(lib.doTheEncrypt("记事本密码", 0), 0));
		assertEquals("", lib.doTheSecrypt(lib.doTheEncrypt("", 1), 1));
	}

	@Test
	public void encryptionIsStablePerModeSoStoredPasswordsCompare() {
		assertEquals(lib.doTheEncrypt("1234", 0), lib.doTheEncrypt("1234", 0));
		assertNotEquals(lib.doTheEncrypt("1234", 0), lib.doTheEncrypt("1234", 1));
		// A backup line written with one mode does not read back with the other.
		assertNotEquals("1234", lib.doTheSecrypt(lib.doTheEncrypt("1234", 0), 1));
	}

	@Test
	public void unreadableTextGivesEmptyAndNullStaysNull() {
		assertEquals("", lib.doTheSecrypt("not encrypted at all", 1));
		assertNull(lib.doTheEncrypt(null, 1));
		assertNull(lib.doTheSecrypt(null, 1));
	}

	@Test
	public void userApiHostComesFromTheSetting() {
		System.clearProperty("ecalendar.userApiHost");
		assertEquals("http://user-api.example", lib.ab());
		System.setProperty("ecalendar.userApiHost", "http://127.0.0.1:8099");
		try {
			assertEquals("http://127.0.0.1:8099", lib.ab());
		} finally {
			System.clearProperty("ecalendar.userApiHost");
		}
	}
}
