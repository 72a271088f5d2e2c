package jp.co.valvilio.appmarket.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import jp.co.valvilio.appmarket.RemoteBinder;
import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.license.util.Base64;
import jp.co.valvilio.appmarket.stub.RefusingLicensingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

	private static final byte[] SALT = new byte[20];

	private Application mApp;
	private KeyPair mKeys;

	@Before
	public void setUp() throws Exception {
		// Robolectric's application; its shadow is where bind() registers services and where bound
		// connections are counted.
		mApp = RuntimeEnvironment.getApplication();
		// Each test gets a new 1024-bit RSA pair: LicenseChecker is given the Base64 public key,
		// and SigningService signs with the private key unless told otherwise.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
	}

	private void bind(IBinder service) {
		// The intent must match the one LicenseChecker binds with, action and package both; when
		// nothing is registered, as in noMarketIsAnApplicationError, the check ends in
		// ERROR_SERVICE_UNAVAILABLE.
		Intent intent = new Intent(LicenseChecker.SERVICE_ACTION).setPackage(LicenseChecker.MARKET_PACKAGE);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(LicenseChecker.MARKET_PACKAGE, "LicensingService"), service);
	}

	/** Runs one check and tells what the callback heard. */
	private String check(Policy policy) {
		// Every callback is appended, so an exact-equality assert also proves that only one
		// callback fired.
		final StringBuilder heard = new StringBuilder();
		new LicenseChecker(mApp, policy, Base64.encode(mKeys.getPublic().getEncoded())).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				heard.append("allow " + reason);
			}

			@Override
			public void dontAllow(int reason) {
				heard.append("dontAllow " + reason);
			}

			@Override
			public void applicationError(int errorCode) {
				heard.append("applicationError " + errorCode);
			}
		});
		// Runs what is queued on the main looper, such as the service connection, so the answer
		// has been heard before heard is read.
		shadowOf(Looper.getMainLooper()).idle();
		return heard.toString();
	}

	@Test
	public void refusingServiceIsNotLicensed() {
		bind(new RefusingLicensingService());
		// The refusal arrives unsigned, and both policies turn it into dontAllow with the same
		// reason.
		assertEquals("dontAllow 1", check(new StrictPolicy()));
		assertEquals("dontAllow 1", check(new ServerManagedPolicy(mApp, new AESObfuscator(SALT, "app", "device"))));
		// Both checks have finished and left no service connection bound.
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
		// The same refusal bound through RemoteBinder must give the same answer.
		bind(new RemoteBinder(new RefusingLicensingService()));
		assertEquals("dontAllow 1", check(new StrictPolicy()));
	}

	@Test
	public void noMarketIsAnApplicationError() {
		assertEquals("applicationError " + LicenseCheckerCallback.ERROR_SERVICE_UNAVAILABLE, check(new StrictPolicy()));
	}

	@Test
	public void keyThatDoesNotDecodeThrows() {
		try {
			// The constructor rejects a key that does not decode, and below also Base64 bytes that
			// are no encoded public key.
			new LicenseChecker(mApp, new StrictPolicy(), "not a key!");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new LicenseChecker(mApp, new StrictPolicy(), Base64.encode(new byte[] { 1, 2, 3 }));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** A service that signs LICENSED answers with the test's key, naming what it is told to. */
	private class SigningService extends IRakutenLicensingService.Stub {
		/**
		 * When null, the answer echoes the itemId the checker sent; otherwise this name replaces
		 * it.
		 */
		String mPackage;
		/**
		 * Added to the echoed nonce, so 1 makes the answer's nonce differ from the request's.
		 */
		long mNonceOffset;
		KeyPair mSigner = mKeys;

		@Override
		public void checkLicense(long nonce, String itemId, IRakutenLicenseResultListener callback) {
			// Data in the form "code|nonce|name"; for nonce 42 and mPackage "com.example.other" it
			// reads "0|42|com.example.other".
			String data = "0|" + (nonce + mNonceOffset) + "|" + (mPackage != null ? mPackage : itemId);
			try {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(mSigner.getPrivate());
				sig.update(data.getBytes(StandardCharsets.UTF_8));
				callback.verifyLicense(0, data, Base64.encode(sig.sign()));
			} catch (Exception e) {
				// Rethrown unchecked because checkLicense does not declare these exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void signedAnswerForAnotherPackageOrNonceIsAnError() throws Exception {
		SigningService service = new SigningService();
		bind(service);
		service.mPackage = "com.example.other";
		// The signature verifies, so it is the name and then the nonce check that reject the
		// answer, each with its own error code.
		assertEquals("applicationError " + LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME, check(new StrictPolicy()));
		service.mPackage = null;
		service.mNonceOffset = 1;
		assertEquals("applicationError " + LicenseCheckerCallback.ERROR_NON_MATCHING_NONCE, check(new StrictPolicy()));
		// a LICENSED answer signed with another key counts as not licensed
		service.mNonceOffset = 0;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		service.mSigner = generator.generateKeyPair();
		assertEquals("dontAllow 1", check(new StrictPolicy()));
	}

	@Test
	public void obfuscatorRefusesOtherKeyOrChangedValue() throws Exception {
		AESObfuscator obfuscator = new AESObfuscator(SALT, "app", "device");
		String stored = obfuscator.obfuscate("secret", "name");
		assertNotEquals("secret", stored);
		assertEquals("secret", new AESObfuscator(SALT, "app", "device").unobfuscate(stored, "name"));
		byte[] changed = Base64.decode(stored);
		// Flips one bit of the stored bytes, so the altered value must fail to read back.
		changed[changed.length - 1] ^= 1;
		// Reading under another name and reading the altered bytes must both throw.
		for (String[] bad : new String[][] { { stored, "other" }, { Base64.encode(changed), "name" } }) {
			try {
				obfuscator.unobfuscate(bad[0], bad[1]);
				fail();
			} catch (GeneralSecurityException expected) {
			}
		}
		try {
			new AESObfuscator(SALT, "app", "another device").unobfuscate(stored, "name");
			fail();
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void serverManagedPolicyKeepsVerdictAcrossInstances() {
		AESObfuscator obfuscator = new AESObfuscator(SALT, "app", "device");
		ServerManagedPolicy first = new ServerManagedPolicy(mApp, obfuscator);
		// A LICENSED verdict valid for one more minute, stored through the shared application.
		first.processServerResponse(LicenseCheckerCallback.LICENSED, System.currentTimeMillis() + 60000);
		ServerManagedPolicy second = new ServerManagedPolicy(mApp, obfuscator);
		assertTrue(second.allowAccess());
		// RETRY after a stored, unexpired LICENSED still allows access.
		second.processServerResponse(LicenseCheckerCallback.RETRY, 0);
		assertTrue(second.allowAccess());
		// stored under another device's key: no verdict
		assertFalse(new ServerManagedPolicy(mApp, new AESObfuscator(SALT, "app", "other")).allowAccess());
		second.processServerResponse(LicenseCheckerCallback.NOT_LICENSED, 0);
		// NOT_LICENSED is stored too, so a fresh instance reads it and refuses.
		assertFalse(new ServerManagedPolicy(mApp, obfuscator).allowAccess());
		// A LICENSED verdict that expired one millisecond ago does not allow access.
		second.processServerResponse(LicenseCheckerCallback.LICENSED, System.currentTimeMillis() - 1);
		assertFalse(second.allowAccess());
	}
}
