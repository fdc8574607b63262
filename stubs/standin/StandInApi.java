/*
 * Stand-in for the app's REST server, which can't be had here: the classifieds API under
 * /api/v1/ (a Tastypie-style JSON API whose calls the app signs with OAuth 1.0a), its sign-in
 * (request token, approval page, access token), the register, tos and video pages that
 * strings.xml names, and the city suggestions of autocomplete.wunderground.com (/aq). It answers
 * what the app's code sends, as ../shared/api-contract.md lists it, on the JDK's HTTP server:
 * 127.0.0.1:8189 for everything named in strings.xml (classifieds.test) and 127.0.0.1:80 for /aq (the
 * JVM maps both host names to 127.0.0.1 with -Djdk.net.hosts.file=hosts). Every answer is computed from the
 * data it keeps: the seed reset() loads, then whatever the app sends it. Signatures are not
 * checked, tokens are: an API call carrying no token it issued gets 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInApi {

	static final String HOST = "http://classifieds.test:8189";
	static final String API = "/api/v1/";
	/** Page size of search/listings/. */
	static final int PAGE = 10;
	/** The seed's signed-in user, the one every issued access token belongs to. */
	static final int ME = 21;
	static final int SELLER = 22;

	// Names of the 1-based ids the app sends, in the order of its listing_units,
	// listing_optional_text and listing_payments_accepted arrays.
	static final String[] UNITS = { "Each", "Per Hour", "Per Day", "Per Week", "Per Month" };
	static final String[] OPTIONAL_TEXTS = { "Or Best Offer", "Firm", "Negotiable", "Will Trade" };
	static final String[] PAYMENTS = { "Cash", "Check", "Credit Card", "Money Order", "PayPal" };

	static final String[] CITIES = { "Wichita, Kansas", "Wichita Falls, Texas", "Topeka, Kansas",
			"Dodge City, Kansas", "Kansas City, Kansas", "Kansas City, Missouri" };

	/** A 16x16 solid blue PNG, the seed's photos. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNwa9pCEmIY1TCqYfhqAACXG3wQdqkQfwAAAABJRU5ErkJggg==");

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class User {
		int id;
		boolean business;
		String username, email, firstName, lastName, displayName, address, city, phone, joined;
	}

	static class Category {
		int id, parent;
		String name, slug, disclaimer;
	}

	static class Listing {
		int id, user, queueStatus = 1, hits, unit, optionalText;
		boolean free, sold, showStreet;
		String name, details, price, address, city, phone, posted, expire;
		List<Integer> categories = new ArrayList<>(), payments = new ArrayList<>();
	}

	static class Photo {
		int id, listing;
		boolean primary;
		String url, thumb;
	}

	static class Video {
		int id, listing;
		String url;
	}

	static class Watch {
		int id, user, listing;
	}

	/** A message thread. */
	static class Topic {
		int id, listing;
		String name, created;
	}

	static class Message {
		int id, thread, sender, recipient;
		String body, sent, read, senderDeleted, recipientDeleted;
	}

	static class Report {
		int id, user, listing;
		String reason, created;
	}

	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<Integer, Category> categories = new LinkedHashMap<>();
	static final Map<Integer, Listing> listings = new LinkedHashMap<>();
	static final Map<Integer, Photo> photos = new LinkedHashMap<>();
	static final Map<Integer, Video> videos = new LinkedHashMap<>();
	static final Map<Integer, Watch> watches = new LinkedHashMap<>();
	static final Map<Integer, Topic> topics = new LinkedHashMap<>();
	static final Map<Integer, Message> messages = new LinkedHashMap<>();
	static final Map<Integer, Report> reports = new LinkedHashMap<>();
	/** Stored files by the path they are served at. */
	static final Map<String, byte[]> files = new HashMap<>();
	/** Request token to { secret, callback, verifier }. */
	static final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access token to user id. */
	static final Map<String, Integer> accessTokens = new HashMap<>();
	/** Next id for anything the app creates; above the app's local ids (listing 1, photos and videos below 1000). */
	static int nextId;
	static boolean started;

	/** Loads the seed and serves 127.0.0.1:8189 and 127.0.0.1:80, once per JVM, on daemon threads. */
	public static synchronized void start() {
		if (started) return;
		reset();
		final IOException[] failure = new IOException[1];
		// The servers' dispatcher threads take their daemon flag from the thread that starts them.
		Thread starter = new Thread(() -> {
			try {
				listen(8189);
				listen(80);
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) throw new RuntimeException(failure[0]);
		started = true;
	}

	/** Issues an access token and secret for the seed's signed-in user, as the sign-in would. */
	public static synchronized String[] issueAccessToken() {
		String[] token = { "a" + UUID.randomUUID(), "as" + UUID.randomUUID() };
		accessTokens.put(token[0], ME);
		return token;
	}

	/** The answer to a GET of apiPath (relative to /api/v1/, e.g. "account/listings/") as the signed-in user. */
	public static synchronized JSONObject get(String apiPath) {
		try {
			Answer a = api("GET", URI.create(API + apiPath), new byte[0], null, ME);
			if (a.status != 200) throw new IllegalStateException(a.status + " " + new String(a.body, StandardCharsets.UTF_8));
			return new JSONObject(new String(a.body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	/** Forgets everything (data, files, tokens) and loads the seed again. */
	public static synchronized void reset() {
		for (Map<?, ?> m : Arrays.asList(users, categories, listings, photos, videos, watches, topics, messages,
				reports, files, requestTokens, accessTokens)) {
			m.clear();
		}
		nextId = 9001;

		user(ME, "jdoe", "Jane", "Doe", "Jane D.", "1200 N Market St", "316-555-0142", false, "2011-03-14 09:30:00");
		user(SELLER, "plainsauto", "Bob", "Miller", "Plains Auto & Electronics", "455 E Douglas Ave", "316-555-0199",
				true, "2010-08-02 14:00:00");

		category(1, 0, "For Sale", "for-sale");
		category(2, 1, "Electronics", "electronics");
		category(3, 2, "Phones", "phones");
		category(4, 2, "Computers", "computers");
		category(5, 1, "Furniture", "furniture");
		category(6, 5, "Chairs", "chairs");
		category(7, 0, "Services", "services");
		category(8, 7, "Lessons", "lessons");
		category(9, 8, "Music Lessons", "music-lessons");
		category(10, 0, "Housing", "housing");
		category(11, 10, "Rentals", "rentals");
		category(12, 11, "Apartments", "apartments");

		// For Sale holds 13 live listings (more than one page), Services 2, Housing none.
		Listing l = listing(101, SELLER, 3, "Samsung Galaxy phone", "180.00", 24, 29 * 24);
		l.optionalText = 1;
		l.payments.add(3);
		listing(102, SELLER, 4, "Dell laptop", "350.00", 30, 29 * 24);
		listing(103, SELLER, 6, "Oak dining chairs, set of 4", "120.00", 36, 28 * 24);
		l = listing(104, ME, 1, "Mountain bike", "200.00", 48, 27 * 24);
		l.showStreet = true;
		l = listing(105, ME, 9, "Guitar lessons", "25.00", 30 * 24 - 12, 12);
		l.unit = 2;
		l = listing(106, ME, 5, "Old couch", "40.00", 33 * 24, -3 * 24);
		// Expired earlier today (UTC), which the account lists must still tell from now.
		l.expire = LocalDate.now(ZoneOffset.UTC).atStartOfDay().format(DATE);
		l = listing(107, ME, 2, "Record player", "60.00", 5 * 24, 25 * 24);
		l.sold = true;
		l.queueStatus = 2;
		l = listing(108, ME, 1, "Replica watches", "15.00", 2 * 24, 28 * 24);
		l.queueStatus = 3;
		String[] more = { "Office chair", "Bookshelf", "Flat screen TV", "Laser printer", "Android tablet",
				"Headphones", "Digital camera", "Coffee table", "Bluetooth speaker" };
		int[] moreCategories = { 6, 5, 2, 4, 2, 2, 2, 5, 2 };
		for (int i = 0; i < more.length; i++) {
			listing(110 + i, SELLER, moreCategories[i], more[i], (20 + 5 * i) + ".00", 50 + 10 * i, 20 * 24);
		}
		listing(119, SELLER, 7, "Oil change service", "29.99", 3 * 24, 20 * 24);

		photo(5001, 101, true, ".png", PNG);
		photo(5002, 101, false, ".png", PNG);
		photo(5003, 102, true, ".png", PNG);
		photo(5004, 104, true, ".png", PNG);
		photo(5005, 110, true, ".png", PNG);
		video(7001, 101, "stand-in video".getBytes(StandardCharsets.UTF_8));

		watch(601, ME, 101);

		// An unread thread (inbox and sent), a read one (inbox) and one in the trash without a listing.
		topic(301, 102, "Dell laptop", 20);
		message(401, 301, ME, SELLER, "Is the laptop still available?", 20, 19);
		message(402, 301, SELLER, ME, "Yes, it is. <b>Come by any time.</b>", 19, null);
		topic(302, 104, "Mountain bike", 5);
		message(403, 302, SELLER, ME, "Would you take $150 for the bike?", 5, 4);
		topic(303, 0, "Welcome", 200);
		message(404, 303, SELLER, ME, "Welcome to the classifieds!", 200, 199).recipientDeleted = at(-100);
	}

	static void user(int id, String username, String first, String last, String display, String address,
			String phone, boolean business, String joined) {
		User u = new User();
		u.id = id;
		u.username = username;
		u.email = username + "@example.com";
		u.firstName = first;
		u.lastName = last;
		u.displayName = display;
		u.address = address;
		u.city = "Wichita, Kansas";
		u.phone = phone;
		u.business = business;
		u.joined = joined;
		users.put(id, u);
	}

	static void category(int id, int parent, String name, String slug) {
		Category c = new Category();
		c.id = id;
		c.parent = parent;
		c.name = name;
		c.slug = slug;
		c.disclaimer = "Listings in " + name + " must follow the posting rules.";
		categories.put(id, c);
	}

	/** A live listing paid in cash, priced each, posted and expiring the given hours from now. */
	static Listing listing(int id, int user, int category, String name, String price, int postedHoursAgo,
			int expiresInHours) {
		User u = users.get(user);
		Listing l = new Listing();
		l.id = id;
		l.user = user;
		l.categories.add(category);
		l.name = name;
		l.details = "<p>" + name + ", in good condition.</p><p>Pick up in <i>" + u.city + "</i>.</p>";
		l.price = price;
		l.unit = 1;
		l.payments.add(1);
		l.address = u.address;
		l.city = u.city;
		l.phone = u.business ? u.phone : null;
		l.hits = id % 7 * 3;
		l.posted = at(-postedHoursAgo);
		l.expire = at(expiresInHours);
		listings.put(id, l);
		return l;
	}

	/** A photo and its file, served at its url and (the same bytes) at its thumbnail's. */
	static Photo photo(int id, int listing, boolean primary, String extension, byte[] file) {
		Photo p = new Photo();
		p.id = id;
		p.listing = listing;
		p.primary = primary;
		p.url = "/media/photos/" + id + extension;
		p.thumb = "/media/photos/" + id + "_thumb" + extension;
		files.put(p.url, file);
		files.put(p.thumb, file);
		photos.put(id, p);
		return p;
	}

	/** A video and its file, served at its url and at video_view + id + "/". */
	static Video video(int id, int listing, byte[] file) {
		Video v = new Video();
		v.id = id;
		v.listing = listing;
		v.url = "/media/videos/" + id + ".mp4";
		files.put(v.url, file);
		files.put("/videos/view/" + id + "/", file);
		videos.put(id, v);
		return v;
	}

	static Watch watch(int id, int user, int listing) {
		Watch w = new Watch();
		w.id = id;
		w.user = user;
		w.listing = listing;
		watches.put(id, w);
		return w;
	}

	static Topic topic(int id, int listing, String name, int hoursAgo) {
		Topic t = new Topic();
		t.id = id;
		t.listing = listing;
		t.name = name;
		t.created = at(-hoursAgo);
		topics.put(id, t);
		return t;
	}

	static Message message(int id, int thread, int sender, int recipient, String body, int hoursAgo,
			Integer readHoursAgo) {
		Message m = new Message();
		m.id = id;
		m.thread = thread;
		m.sender = sender;
		m.recipient = recipient;
		m.body = body;
		m.sent = at(-hoursAgo);
		m.read = readHoursAgo == null ? null : at(-readHoursAgo);
		messages.put(id, m);
		return m;
	}

	/** The time the given hours from now, UTC (as SQLite's datetime()), by the wall clock. */
	static String at(int hours) {
		return LocalDateTime.now(ZoneOffset.UTC).plusHours(hours).format(DATE);
	}

	// ---- HTTP ----

	static class Answer {
		int status;
		String type = "text/plain; charset=utf-8";
		String location;
		byte[] body = new byte[0];
	}

	static Answer text(int status, String text) {
		Answer a = new Answer();
		a.status = status;
		a.body = text.getBytes(StandardCharsets.UTF_8);
		return a;
	}

	static Answer json(int status, JSONObject json) {
		Answer a = text(status, json.toString());
		a.type = "application/json";
		return a;
	}

	/** A list answer: {"meta": {...}, "objects": [...]}. */
	static Answer list(JSONArray objects, int limit, int offset, int total) throws JSONException {
		JSONObject meta = new JSONObject().put("limit", limit).put("offset", offset).put("total_count", total);
		return json(200, new JSONObject().put("meta", meta).put("objects", objects));
	}

	static void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInApi::exchange);
		server.start();
	}

	static void exchange(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		Answer a;
		try {
			a = answer(x.getLocalAddress().getPort(), x.getRequestMethod(), x.getRequestURI(),
					x.getRequestHeaders().getFirst("Authorization"), x.getRequestHeaders().getFirst("Content-Type"), body);
		} catch (Exception e) {
			a = text(500, e.toString());
		}
		x.getResponseHeaders().set("Content-Type", a.type);
		if (a.location != null) x.getResponseHeaders().set("Location", a.location);
		x.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		x.getResponseBody().write(a.body);
		x.close();
	}

	static synchronized Answer answer(int port, String method, URI uri, String authorization, String contentType,
			byte[] body) throws Exception {
		String path = uri.getPath();
		Map<String, String> query = query(uri.getRawQuery());
		if (port == 80) {
			if (!path.equals("/aq")) return text(404, "Not found");
			// City suggestions: the names that start with the text typed.
			String typed = query.getOrDefault("query", "").toLowerCase();
			JSONArray results = new JSONArray();
			// Only the six fixed CITIES are searched here, and each result carries just a name,
			// while the public autocomplete service searches its own much larger place list and
			// gives each result more fields.
			for (String city : CITIES) {
				if (city.toLowerCase().startsWith(typed)) results.put(new JSONObject().put("name", city));
			}
			return json(200, new JSONObject().put("RESULTS", results));
		}
		Map<String, String> oauth = oauthParams(authorization);
		switch (path) {
		case "/oauth/request_token/": {
			String token = "r" + UUID.randomUUID(), secret = "rs" + UUID.randomUUID();
			requestTokens.put(token, new String[] { secret, oauth.getOrDefault("oauth_callback", "oob"), null });
			return text(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
		case "/oauth/authorize/": {
			// The approval page: approves at once and sends the browser back to the callback.
			String token = query.get("oauth_token");
			String[] request = requestTokens.get(token);
			if (request == null) return text(401, "Unknown request token");
			request[2] = "v" + UUID.randomUUID();
			String callback = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token
					+ "&oauth_verifier=" + request[2];
			Answer a = text(302, "Approved: " + callback);
			a.location = callback;
			return a;
		}
		case "/oauth/access_token/": {
			String[] request = requestTokens.get(oauth.get("oauth_token"));
			if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))) {
				return text(401, "Unknown request token or verifier");
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String[] access = issueAccessToken();
			return text(200, "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]);
		}
		case "/register/":
			return page("Register", "Registration is not open on this stand-in server.");
		case "/tos/":
			return page("Terms of Service", "Be honest in what you list and in what you write.");
		}
		if (files.containsKey(path)) {
			Answer a = new Answer();
			a.status = 200;
			a.type = path.contains("/videos/") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg";
			a.body = files.get(path);
			return a;
		}
		if (!path.startsWith(API)) return text(404, "Not found");
		Integer user = accessTokens.get(oauth.get("oauth_token"));
		if (user == null) return text(401, "No valid access token");
		return api(method, uri, body, contentType, user);
	}

	static Answer page(String title, String text) {
		Answer a = text(200, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
				+ "</p></body></html>");
		a.type = "text/html; charset=utf-8";
		return a;
	}

	/** The key="value" pairs of an "Authorization: OAuth ..." header, URL-decoded. */
	static Map<String, String> oauthParams(String header) {
		Map<String, String> params = new HashMap<>();
		if (header == null) return params;
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return params;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null) return params;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	// ---- the API ----

	/** One call to /api/v1/..., made by the given user. */
	static Answer api(String method, URI uri, byte[] body, String contentType, int me) throws Exception {
		Map<String, String> query = query(uri.getRawQuery());
		// "account/listings/101/" is resource "account/listings" with id 101.
		String resource = uri.getPath().substring(API.length()).replaceAll("/$", "");
		int id = 0;
		Matcher m = Pattern.compile("(.*)/(\\d+)").matcher(resource);
		if (m.matches()) {
			resource = m.group(1);
			id = Integer.parseInt(m.group(2));
		}
		boolean multipart = contentType != null && contentType.startsWith("multipart/");
		JSONObject in = body.length > 0 && !multipart ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
		Map<String, String> fileNames = new HashMap<>();
		Map<String, byte[]> parts = multipart ? multipart(body, contentType, fileNames) : new HashMap<>();
		JSONArray objects = new JSONArray();

		switch (method + " " + resource) {
		case "GET categories":
			for (Category c : categories.values()) {
				if (c.parent == 0) objects.put(categoryJson(c));
			}
			return list(objects, 0, 0, objects.length());

		case "GET account/user":
			return json(200, userJson(users.get(me)));

		case "PUT account/user": {
			User u = users.get(me);
			u.firstName = in.optString("first_name", u.firstName);
			u.lastName = in.optString("last_name", u.lastName);
			u.email = in.optString("email", u.email);
			JSONObject profile = in.optJSONObject("profile");
			if (profile != null) {
				u.displayName = profile.optString("display_name", u.displayName);
				u.address = profile.optString("address", u.address);
				u.city = profile.optString("city", u.city);
				u.phone = profile.optString("phone_number", u.phone);
			}
			return text(204, "");
		}

		case "GET search/listings": {
			// Live listings in the category or below it, or holding the text; newest first.
			Set<Integer> inCategory = new HashSet<>();
			for (Category c : categories.values()) {
				if (c.slug.equals(query.get("category"))) inCategory.add(c.id);
			}
			for (int depth = 0; depth < 3; depth++) {
				for (Category c : categories.values()) {
					if (inCategory.contains(c.parent)) inCategory.add(c.id);
				}
			}
			String text = query.getOrDefault("q", "").toLowerCase();
			List<Listing> found = new ArrayList<>();
			for (Listing l : listings.values()) {
				boolean matches = query.containsKey("category")
						? l.categories.stream().anyMatch(inCategory::contains)
						: (l.name + " " + l.details).toLowerCase().contains(text);
				if (matches && l.queueStatus == 1 && !l.sold && l.expire.compareTo(at(0)) > 0) found.add(l);
			}
			found.sort(Comparator.comparing((Listing l) -> l.posted).thenComparing(l -> l.id).reversed());
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			for (int i = offset; i < found.size() && i < offset + PAGE; i++) {
				Listing l = found.get(i);
				objects.put(new JSONObject().put("resource_uri", API + "search/listings/" + l.id + "/")
						.put("name", l.name).put("price_details", priceDetails(l)).put("city", l.city)
						.put("primary_thumb", orNull(primaryThumb(l))).put("is_business", users.get(l.user).business));
			}
			return list(objects, PAGE, offset, found.size());
		}

		case "GET listings/set": {
			Listing l = listings.get(id);
			if (l == null) return text(404, "No such listing");
			l.hits++;
			return list(objects.put(listingJson(l)), 0, 0, 1);
		}

		case "GET photos":
			for (Photo p : photos.values()) {
				if (String.valueOf(p.listing).equals(query.get("listing"))) objects.put(photoJson(p));
			}
			return list(objects, 0, 0, objects.length());

		case "POST photos": {
			Listing l = mine(idOf(part(parts, "listing")), me);
			if (l == null || !parts.containsKey("photo")) return text(400, "Needs a listing of yours and a photo");
			boolean primary = part(parts, "primary").equals("true");
			if (primary) {
				for (Photo p : photos.values()) {
					if (p.listing == l.id) p.primary = false;
				}
			}
			return json(201, photoJson(photo(nextId++, l.id, primary, extension(fileNames.get("photo")), parts.get("photo"))));
		}

		case "DELETE photos": {
			Photo p = photos.get(id);
			if (p == null || mine(p.listing, me) == null) return text(404, "No such photo of yours");
			photos.remove(id);
			files.remove(p.url);
			files.remove(p.thumb);
			// Answered with a body: ServiceUploadListing reads one before it drops its local row.
			return json(200, photoJson(p));
		}

		case "GET videos":
			for (Video v : videos.values()) {
				if (String.valueOf(v.listing).equals(query.get("listing"))) objects.put(videoJson(v));
			}
			return list(objects, 0, 0, objects.length());

		case "POST videos": {
			Listing l = mine(idOf(part(parts, "listing")), me);
			if (l == null || !parts.containsKey("origin_file")) return text(400, "Needs a listing of yours and a file");
			return json(201, videoJson(video(nextId++, l.id, parts.get("origin_file"))));
		}

		case "DELETE videos": {
			Video v = videos.get(id);
			if (v == null || mine(v.listing, me) == null) return text(404, "No such video of yours");
			videos.remove(id);
			files.remove(v.url);
			files.remove("/videos/view/" + v.id + "/");
			// Answered with a body, as for photos.
			return json(200, videoJson(v));
		}

		case "GET account/watchlist":
			for (Watch w : watches.values()) {
				if (w.user == me && (!query.containsKey("listing") || String.valueOf(w.listing).equals(query.get("listing")))) {
					objects.put(watchJson(w));
				}
			}
			return list(objects, 0, 0, objects.length());

		case "POST account/watchlist": {
			int listingId = idOf(in.getString("listing"));
			if (!listings.containsKey(listingId)) return text(400, "No such listing");
			for (Watch w : watches.values()) {
				if (w.user == me && w.listing == listingId) return json(201, watchJson(w));
			}
			return json(201, watchJson(watch(nextId++, me, listingId)));
		}

		case "DELETE account/watchlist": {
			Watch w = watches.get(id);
			if (w == null || w.user != me) return text(404, "No such watch list entry of yours");
			watches.remove(id);
			return text(204, "");
		}

		case "GET threads": {
			// A thread is in the user's inbox while a message to them is not deleted by them, in
			// sent while a message from them is not, in the trash once one of either is.
			String type = query.getOrDefault("type", "inbox");
			List<Topic> found = new ArrayList<>();
			for (Topic t : topics.values()) {
				for (Message msg : messagesOf(t.id, me)) {
					boolean inbox = msg.recipient == me && msg.recipientDeleted == null;
					boolean sent = msg.sender == me && msg.senderDeleted == null;
					boolean trash = msg.recipient == me && msg.recipientDeleted != null
							|| msg.sender == me && msg.senderDeleted != null;
					if (type.equals("inbox") && inbox || type.equals("sent") && sent || type.equals("trash") && trash) {
						found.add(t);
						break;
					}
				}
			}
			found.sort(Comparator.comparing((Topic t) -> last(messagesOf(t.id, me)).sent).reversed());
			for (Topic t : found) objects.put(threadJson(t, me));
			return list(objects, 0, 0, objects.length());
		}

		case "DELETE threads": {
			List<Message> own = messagesOf(id, me);
			if (own.isEmpty()) return text(404, "No such thread of yours");
			for (Message msg : own) {
				if (msg.sender == me && msg.senderDeleted == null) msg.senderDeleted = at(0);
				if (msg.recipient == me && msg.recipientDeleted == null) msg.recipientDeleted = at(0);
			}
			return text(204, "");
		}

		case "GET messages":
			for (Message msg : messagesOf(Integer.parseInt(query.getOrDefault("thread", "0")), me)) {
				if ("true".equals(query.get("read")) && msg.recipient == me && msg.read == null) msg.read = at(0);
				objects.put(messageJson(msg));
			}
			return list(objects, 0, 0, objects.length());

		case "POST messages": {
			Message msg;
			if (in.has("listing")) {
				// A new thread about the listing, to its seller.
				Listing l = listings.get(idOf(in.getString("listing")));
				if (l == null) return text(400, "No such listing");
				Topic t = topic(nextId++, l.id, l.name, 0);
				msg = message(nextId++, t.id, me, l.user, in.getString("body"), 0, null);
			} else {
				// A reply in the message's thread, to the other person in it.
				Message to = messages.get(idOf(in.getString("message")));
				if (to == null || messagesOf(to.thread, me).isEmpty()) return text(400, "No such message of yours");
				msg = message(nextId++, to.thread, me, to.sender == me ? to.recipient : to.sender, in.getString("body"), 0,
						null);
			}
			return json(201, messageJson(msg));
		}

		case "GET account/listings":
			for (Listing l : listings.values()) {
				if (l.user == me) objects.put(accountListingJson(l));
			}
			return list(objects, 0, 0, objects.length());

		case "POST account/listings": {
			Listing l = new Listing();
			l.id = nextId++;
			l.user = me;
			l.posted = at(0);
			l.expire = at(30 * 24);
			update(l, in);
			listings.put(l.id, l);
			// Created, with no body: the app reads only the Location.
			Answer a = text(201, "");
			a.location = HOST + API + "account/listings/" + l.id + "/";
			return a;
		}

		case "PUT account/listings": {
			Listing l = mine(id, me);
			if (l == null) return text(404, "No such listing of yours");
			if (in.optBoolean("renew")) {
				l.expire = at(30 * 24);
			} else {
				update(l, in);
			}
			return text(204, "");
		}

		case "DELETE account/listings": {
			Listing l = mine(id, me);
			if (l == null) return text(404, "No such listing of yours");
			listings.remove(id);
			photos.values().removeIf(p -> p.listing == l.id);
			videos.values().removeIf(v -> v.listing == l.id);
			watches.values().removeIf(w -> w.listing == l.id);
			return text(204, "");
		}

		case "POST report": {
			Report r = new Report();
			r.id = nextId++;
			r.user = me;
			r.listing = idOf(in.getString("listing"));
			r.reason = in.getString("reason");
			r.created = at(0);
			reports.put(r.id, r);
			return json(201, reportJson(r));
		}

		case "GET report":
			for (Report r : reports.values()) {
				if (r.user == me) objects.put(reportJson(r));
			}
			return list(objects, 0, 0, objects.length());
		}
		return text(404, "Not found: " + method + " " + uri.getPath());
	}

	/** Sets the fields ServiceUploadListing sends that the payload holds. */
	static void update(Listing l, JSONObject in) throws JSONException {
		l.name = in.optString("name", l.name);
		l.details = in.optString("details", l.details);
		l.price = in.optString("price", l.price);
		l.free = flag(in, "free", l.free);
		l.unit = in.has("unit") ? number(in.getString("unit")) : l.unit;
		l.optionalText = in.has("optional_text") ? number(in.getString("optional_text")) : l.optionalText;
		if (in.has("payment_method")) {
			l.payments.clear();
			JSONArray ids = in.getJSONArray("payment_method");
			for (int i = 0; i < ids.length(); i++) {
				if (number(ids.getString(i)) > 0) l.payments.add(number(ids.getString(i)));
			}
		}
		if (in.has("categories")) {
			l.categories.clear();
			JSONArray ids = in.getJSONArray("categories");
			for (int i = 0; i < ids.length(); i++) l.categories.add(idOf(ids.getString(i)));
		}
		l.address = in.optString("address", l.address);
		l.city = in.optString("city", l.city);
		l.phone = in.optString("phone_number", l.phone);
		l.showStreet = flag(in, "show_street", l.showStreet);
		l.sold = flag(in, "sold", l.sold);
		if (l.sold) {
			l.queueStatus = 2;
		} else if (l.queueStatus == 2) {
			l.queueStatus = 1;
		}
	}

	/** A flag sent as true/false or 1/0; the old value when absent. */
	static boolean flag(JSONObject in, String key, boolean old) {
		if (!in.has(key)) return old;
		String value = in.optString(key);
		return value.equals("true") || value.equals("1");
	}

	/** A 1-based id sent as text; 0 for none. */
	static int number(String text) {
		return text.matches("\\d+") ? Integer.parseInt(text) : 0;
	}

	/** The id at the end of a resource path ("/api/v1/listings/12/" gives 12), or a bare id. */
	static int idOf(String path) {
		String[] segments = path.split("/");
		return number(segments[segments.length - 1]);
	}

	static Listing mine(int id, int me) {
		Listing l = listings.get(id);
		return l != null && l.user == me ? l : null;
	}

	/** The thread's messages the user sent or received, oldest first. */
	static List<Message> messagesOf(int thread, int me) {
		List<Message> found = new ArrayList<>();
		for (Message m : messages.values()) {
			if (m.thread == thread && (m.sender == me || m.recipient == me)) found.add(m);
		}
		found.sort(Comparator.comparing((Message m) -> m.sent).thenComparing(m -> m.id));
		return found;
	}

	static <T> T last(List<T> items) {
		return items.get(items.size() - 1);
	}

	static String part(Map<String, byte[]> parts, String name) {
		return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
	}

	/** The file name's extension, ".jpg" when it has none. */
	static String extension(String fileName) {
		return fileName != null && fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
	}

	static Object orNull(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	static String name(String[] names, int id) {
		return id >= 1 && id <= names.length ? names[id - 1] : null;
	}

	static String primaryThumb(Listing l) {
		for (Photo p : photos.values()) {
			if (p.listing == l.id && p.primary) return HOST + p.thumb;
		}
		return null;
	}

	static String priceDetails(Listing l) {
		return l.free ? "Free" : "$" + l.price + (l.unit > 1 ? " " + name(UNITS, l.unit) : "");
	}

	// ---- JSON shapes ----

	static JSONObject categoryJson(Category c) throws JSONException {
		JSONObject json = new JSONObject().put("resource_uri", API + "categories/" + c.id + "/").put("name", c.name)
				.put("slug", c.slug).put("disclaimer", c.disclaimer);
		if (c.parent != 0) json.put("parent", API + "categories/" + c.parent + "/");
		JSONArray subcategories = new JSONArray();
		for (Category sub : categories.values()) {
			if (sub.parent == c.id) subcategories.put(categoryJson(sub));
		}
		return json.put("subcategories", subcategories);
	}

	static JSONObject userJson(User u) throws JSONException {
		JSONObject profile = new JSONObject().put("display_name", u.displayName).put("address", u.address)
				.put("city", u.city).put("phone_number", orNull(u.phone)).put("is_business", u.business)
				.put("result_limit", PAGE).put("see_business_ads", true);
		return new JSONObject().put("resource_uri", API + "account/user/" + u.id + "/").put("username", u.username)
				.put("email", u.email).put("first_name", u.firstName).put("last_name", u.lastName).put("profile", profile);
	}

	/** A listing as anyone sees it: the street only when the seller shows it. */
	static JSONObject listingJson(Listing l) throws JSONException {
		User u = users.get(l.user);
		JSONArray payments = new JSONArray();
		for (int p : l.payments) payments.put(name(PAYMENTS, p));
		return new JSONObject().put("resource_uri", API + "listings/" + l.id + "/").put("name", l.name)
				.put("details", l.details).put("price", l.price).put("price_details", priceDetails(l))
				.put("is_business", u.business).put("sold", l.sold).put("primary_thumb", orNull(primaryThumb(l)))
				.put("optional_text", orNull(name(OPTIONAL_TEXTS, l.optionalText))).put("payment_method", payments)
				.put("hits", l.hits).put("date_posted", l.posted).put("date_expire", l.expire)
				.put("user", new JSONObject().put("display_name", u.displayName).put("date_joined", u.joined))
				.put("phone_number", orNull(l.phone)).put("address", l.showStreet ? l.address : "").put("city", l.city);
	}

	/** A listing as its seller sees it. */
	static JSONObject accountListingJson(Listing l) throws JSONException {
		JSONArray categoryUris = new JSONArray();
		for (int c : l.categories) categoryUris.put(API + "categories/" + c + "/");
		return listingJson(l).put("address", l.address).put("queue_status", l.queueStatus)
				.put("categories", categoryUris).put("unit", orNull(name(UNITS, l.unit))).put("show_street", l.showStreet);
	}

	static JSONObject photoJson(Photo p) throws JSONException {
		return new JSONObject().put("resource_uri", API + "photos/" + p.id + "/")
				.put("listing", API + "listings/" + p.listing + "/").put("primary", p.primary).put("photo", HOST + p.url)
				.put("thumbnail", HOST + p.thumb);
	}

	static JSONObject videoJson(Video v) throws JSONException {
		// mp4_file has no scheme: the app puts "http://" in front of it.
		return new JSONObject().put("id", v.id).put("listing", API + "listings/" + v.listing + "/")
				.put("mp4_file", HOST.substring("http://".length()) + v.url);
	}

	static JSONObject watchJson(Watch w) throws JSONException {
		return new JSONObject().put("resource_uri", API + "account/watchlist/" + w.id + "/")
				.put("listing", API + "listings/" + w.listing + "/").put("full_listing", listingJson(listings.get(w.listing)));
	}

	/** A thread as the user sees it: unread (latest_read_at null) while a message to them is unread. */
	static JSONObject threadJson(Topic t, int me) throws JSONException {
		List<Message> own = messagesOf(t.id, me);
		String latestRead = null;
		boolean unread = false;
		for (Message m : own) {
			if (m.recipient != me) continue;
			if (m.read == null) {
				unread = true;
			} else if (latestRead == null || m.read.compareTo(latestRead) > 0) {
				latestRead = m.read;
			}
		}
		// A thread holding only the user's own messages counts as read since it began.
		if (latestRead == null) latestRead = t.created;
		Message latest = last(own);
		return new JSONObject().put("resource_uri", API + "threads/" + t.id + "/")
				.put("listing", t.listing == 0 ? JSONObject.NULL : API + "listings/" + t.listing + "/").put("name", t.name)
				.put("url", HOST + "/threads/" + t.id + "/").put("created", t.created).put("latest_read_at", unread ? JSONObject.NULL : latestRead)
				.put("latest_sent_at", latest.sent)
				.put("latest_sender", new JSONObject().put("display_name", users.get(latest.sender).displayName));
	}

	/** status: 0 unread, 1 read. */
	static JSONObject messageJson(Message m) throws JSONException {
		return new JSONObject().put("resource_uri", API + "messages/" + m.id + "/").put("thread", API + "threads/" + m.thread + "/")
				.put("body", m.body)
				.put("sender", new JSONObject().put("resource_uri", API + "users/" + m.sender + "/")
						.put("display_name", users.get(m.sender).displayName))
				.put("recipient", API + "users/" + m.recipient + "/").put("sent_at", m.sent).put("read_at", orNull(m.read))
				.put("sender_deleted_at", orNull(m.senderDeleted)).put("recipient_deleted_at", orNull(m.recipientDeleted))
				.put("status", m.read == null ? 0 : 1);
	}

	static JSONObject reportJson(Report r) throws JSONException {
		return new JSONObject().put("resource_uri", API + "report/" + r.id + "/").put("listing", API + "listings/" + r.listing + "/")
				.put("reason", r.reason).put("created", r.created);
	}

	/** The parts of a multipart/form-data body by name; file parts' file names go into fileNames. */
	static Map<String, byte[]> multipart(byte[] body, String contentType, Map<String, String> fileNames) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headStart = start + boundary.length + 2;
			int headEnd = indexOf(body, blankLine, headStart);
			int next = headEnd < 0 ? -1 : indexOf(body, boundary, headEnd);
			if (next < 0) break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) fileNames.put(name, head.replaceAll("(?s).*\\bfilename=\"([^\"]*)\".*", "$1"));
			// The part's bytes end before the CRLF that precedes the next boundary.
			parts.put(name, Arrays.copyOfRange(body, headEnd + blankLine.length, next - 2));
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
