/*
 * Base for Robolectric tests that drive the app as Android would. Before each test it clears the
 * AppDataManager singleton and writes a default settings.properties into a temporary folder. A
 * local contents server serves that folder, and the app's https requests reach it through an HTTP
 * proxy setting. Helpers launch activities from the intents the app starts and idle the main
 * looper until an expected state appears.
 */
package com.weldabex.glst.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weldabex.glst.id.activity.IntroActivity;
import com.weldabex.glst.id.activity.StampActivity;
import com.weldabex.glst.id.manager.AppDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.ContentsServer;

// The app started as Android would, against the contents-server stand-in on a temporary folder
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder contents = new TemporaryFolder();
	protected HttpServer server;

	@Before
	public void newProcess() throws Exception {
		// Clearing the static instance gives each test a fresh AppDataManager, as a new process
		// would.
		Field instance = AppDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Version 1.0 is the version the app reports, so start-up continues without a store
		// prompt.
		write("settings.properties", "version=1.0\nappStoreUrl=market://details?id=com.weldabex.glst.id\nforceUpdateYn=N\n");
		// Subclasses may stop and replace server; stopServer stops whichever one is current.
		server = serve(contents.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected File write(String name, String text) throws IOException {
		File file = new File(contents.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	// the stand-in serves folder, and the app's https requests reach it as plain HTTP with it as their proxy
	public static HttpServer serve(File folder) throws IOException {
		// Port 0 takes any free port.
		HttpServer server = ContentsServer.start(folder, 0);
		// Set on every call, so a factory installed by an earlier test still reaches the current
		// server.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// Returning null for other protocols keeps their default handlers.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("https.proxyHost"), Integer.getInteger("https.proxyPort")));
					// The https URL is reopened as plain http with the same host, port and path,
					// and sent through the local server as proxy.
					return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection(proxy);
				}
			});
		} catch (Error alreadySet) {
			// one factory a JVM; the one that is set reads the proxy properties
		}
		return server;
	}

	// idles the main looper until check gives a value other than null or false, for 20 s at most
	public static <T> T waitFor(Callable<T> check) throws Exception {
		// 1000 rounds of 20 ms give the 20 s limit.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	// the activity that intent names, not yet created
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
		// The intent must name its component; an implicit intent has none.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static <T extends Activity> T open(Intent intent) throws Exception {
		return AppTest.<T>launch(intent).setup().get();
	}

	public static Intent nextStarted(final Activity activity) throws Exception {
		// Each call takes the next started intent, so repeated calls walk through them in order.
		return waitFor(() -> shadowOf(activity).getNextStartedActivity());
	}

	protected IntroActivity startApp() {
		return Robolectric.buildActivity(IntroActivity.class).setup().get();
	}

	// starts the app and opens the first page that it starts
	protected StampActivity firstPage() throws Exception {
		// Throws if the app starts no activity within the waitFor limit.
		return open(nextStarted(startApp()));
	}

	protected static String loaded(StampActivity page) {
		return shadowOf(page.stampView._webView).getLastLoadedUrl();
	}
}
