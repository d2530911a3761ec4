/*
 * Stand-in servers, not the real services: one small program that answers, on this machine, for the
 * *.example hosts the app names (stubs/hosts maps them to 127.0.0.1). It listens on 127.0.0.1 port 80
 * (HTTP) and 443 (HTTPS, with the key pair the build makes in target/stubs/) and hands each request
 * to the services of its Host header. Tests call start()/stop(); main() starts them for a person.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
	/** Password of the build's throw-away key store (target/stubs/server.jks); nothing secret. */
	static final String STORE_PASSWORD = "stand-in";

	/** Accounts, sessions, tickets and SMS codes of the sign-in stand-ins. */
	public final SignIn signIn = new SignIn();
	/** The stand-ins whose data the people behind the services give (tests call them). */
	public final UpgradeService upgrade = new UpgradeService();
	public final RecommendService recommend = new RecommendService();
	public final FeedbackService feedback = new FeedbackService();
	public final CrashService crash = new CrashService();
	public final SnsShareService sns = new SnsShareService();
	public final MeetingService meeting = new MeetingService(signIn);
	/** Units, people, projects and contacts of the OAP, todo and team stand-ins. */
	public final Org org = new Org(signIn);

	private final Map<String, List<Service>> hosts = new HashMap<>();
	private HttpServer http;
	private HttpsServer https;

	public StandInServers() {
		add("uap.example", new UapService(signIn));
		add("passport91.example", new Passport91Service(signIn));
		add("oap.service.example", new OapLoginService(signIn, org));
		OapService oap = new OapService(org);
		add("oap.service.example", oap);
		add("oa.service.example", oap);
		add("desk.oa.service.example", oap);
		add("todo.example", new TodoService(org));
		add("team.example", new TeamService(org));
		add("api.minutes.example", meeting);
		add("api.softupdate.example", upgrade);
		add("api.example", recommend);
		add("feedback.example", feedback);
		add("api.upload.example", crash);
		add("sns-share.example", sns);
		add("login.example", new WebPages(Map.of("uaplogin/forget/email", "找回密码（邮箱）", "uaplogin/forget/phone", "找回密码（手机）")));
		add("register.example", new WebPages(Map.of("WebStaticPage/xieyi.html", "用户协议")));
		add("portal.example", new WebPages(Map.of("m_ag2/m_department", "成员管理")));
		add("desk.oa.portal.example", new WebPages(Map.of("m_ag2/m_department", "组织结构", "m_index", "完善资料")));
	}

	/** Adds a service to a host; of several on one host, the first that knows the path answers. */
	public void add(String host, Service service) {
		hosts.computeIfAbsent(host, h -> new ArrayList<>()).add(service);
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::route);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void route(HttpExchange exchange) {
		try {
			Call call = new Call(exchange);
			for (Service service : hosts.getOrDefault(call.host, List.of())) {
				synchronized (service) {
					if (service.serve(call))
						return;
				}
			}
			call.reply(404, "");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	/** TLS with the key pair the build made (system property stubs.keystore, else target/stubs/server.jks). */
	private static SSLContext sslContext() throws Exception {
		char[] password = STORE_PASSWORD.toCharArray();
		File file = new File(System.getProperty("stubs.keystore", "target/stubs/server.jks"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(file, password), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		new StandInServers().start();
		System.out.println("Stand-in servers listening on 127.0.0.1:80 and 127.0.0.1:443 (Ctrl-C stops them)");
		Thread.currentThread().join();
	}
}
