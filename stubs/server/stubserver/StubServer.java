// Stand-in for the app's servers (the content service and the member Web API), which cannot be
// had here. Own small code on the JDK's HTTP server, bound to localhost on a free port; tests and
// the start example start it and point the app's settings at url(...). It serves the project
// content and externalized code from a pages file, and keeps what the app's member requests send
// (members, cards, offers, transactions) and answers from that.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    /** The API paths lie under this prefix: the app's "apiBaseUrl" setting is url(API). */
    public static final String API = "/api/";
    /** The project content (GET, as ProjectDataFetcher and the content sync ask for it). */
    public static final String CONTENT = "/content";
    /** Externalized code: GET CODE + name answers the pages file's externalizedCode[name]. */
    public static final String CODE = "/code/";
    public static final Path DEFAULT_PAGES = Paths.get("stubs", "server", "pages.json");

    private final HttpServer server;
    private final Path pagesFile;
    /** Every request as received: "METHOD path?query" followed by the body, newest last. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    // The member data, kept from what the requests send
    final Map<String, JSONObject> members = new LinkedHashMap<>();
    final Map<String, JSONObject> offers = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> transactions = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    /** Per account, the transaction token last issued (Base64 of an AES key), until a link uses it. */
    final Map<String, String> txnTokens = new LinkedHashMap<>();
    private int nextAccount = 1000;

    private StubServer(Path pagesFile) throws IOException {
        this.pagesFile = pagesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start() throws IOException {
        return start(DEFAULT_PAGES);
    }

    public static StubServer start(Path pagesFile) throws IOException {
        return new StubServer(pagesFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** An offer the program runs; members opt in to it through the API. */
    public synchronized void addOffer(JSONObject offer) throws JSONException {
        offers.put(offer.getString("id"), offer);
    }

    /** A purchase made with the member's card at a store, listed in the member's history. */
    public synchronized void addTransaction(String accountNumber, JSONObject transaction) {
        transactions.computeIfAbsent(accountNumber, k -> new ArrayList<>()).add(transaction);
    }

    /** A card that the member holds from outside the app (such as a pay-at-pump enrollment). */
    public synchronized void addCard(String accountNumber, JSONObject card) throws JSONException {
        members.get(accountNumber).getJSONArray("cards").put(card);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        received.add(method + " " + path + (query != null ? "?" + query : "") + "\n" + body);
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                if (path.equals(CONTENT) || path.startsWith(CONTENT + "/")) {
                    answer = content(params(query)).toString();
                } else if (path.startsWith(CODE)) {
                    JSONObject code = pages().optJSONObject("externalizedCode");
                    JSONObject one = code != null ? code.optJSONObject(path.substring(CODE.length())) : null;
                    status = one != null ? 200 : 404;
                    answer = (one != null ? one : error("NOT_FOUND", path)).toString();
                } else if (path.startsWith(API)) {
                    JSONObject in = body.isEmpty() ? new JSONObject() : parseBody(body);
                    JSONObject out = api(method, path.substring(API.length()).split("/"), params(query), in);
                    if (out.has("errors")) {
                        status = out.optInt("status", 400);
                        out.remove("status");
                    }
                    answer = out.toString();
                } else {
                    status = 404;
                    answer = error("NOT_FOUND", path).toString();
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"responseCode\":\"FAILURE\",\"errors\":[{\"errorCode\":\"BAD_REQUEST\",\"errorMessage\":\"" + e.getMessage() + "\"}]}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject pages() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(pagesFile), StandardCharsets.UTF_8));
    }

    /**
     * {projectDetails:{projectContent, components, modified_on}} from the pages file; dataChanged
     * unless the sync's date and time (those of the content it holds) are the pages' modified_on.
     */
    private JSONObject content(Map<String, String> q) throws IOException, JSONException {
        JSONObject pages = pages();
        JSONObject details = new JSONObject();
        details.put("projectContent", pages.optJSONObject("projectContent") != null ? pages.getJSONObject("projectContent") : new JSONObject());
        details.put("components", pages.optJSONObject("components") != null ? pages.getJSONObject("components") : new JSONObject());
        details.put("modified_on", pages.optString("modified_on", Files.getLastModifiedTime(pagesFile).toString().replace('T', ' ')));
        boolean changed = !q.containsKey("date") || (q.get("date") + " " + q.get("time")).compareTo(details.getString("modified_on")) < 0;
        return success().put("dataChanged", changed).put("projectDetails", details);
    }

    private JSONObject api(String method, String[] p, Map<String, String> q, JSONObject in) throws JSONException, IOException {
        String route = method + " " + p[0];
        switch (route) {
            case "POST accesstokens":
                return success().put("access_token", token("client")).put("refresh_token", token("refresh")).put("expires_in", 3600);
            case "POST login":
                for (JSONObject m : members.values()) {
                    if (m.optString("userId").equalsIgnoreCase(in.optString("userId")) && m.optString("password").equals(in.optString("password"))) {
                        return session(m);
                    }
                }
                return error("INVALID_CREDENTIALS", "userId or password is wrong").put("status", 401);
            case "GET card":
                // card/config: the payment card settings the server holds in its pages file
                return fromPages("cardConfig");
            case "GET paymentcard":
                // paymentcard/terms: the terms of each payment retailer (a card config participant)
                Map<String, JSONObject> paymentTerms = new LinkedHashMap<>();
                JSONArray participants = pages().getJSONObject("cardConfig").getJSONArray("CardRange");
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject participant = participants.getJSONObject(i).getJSONObject("participant");
                    paymentTerms.put(participant.getString("udk"), new JSONObject(participant.getJSONObject("terms").toString())
                            .put("retailerId", participant.getString("udk")).put("name", participant.optString("name")));
                }
                return success().put("terms", new JSONArray(paymentTerms.values()));
            case "PUT cardfulfillment":
                // a card order for the member, shipped to the name and address sent
                if (!members.containsKey(in.optString("accountNumber"))) {
                    return error("MEMBER_NOT_FOUND", in.optString("accountNumber")).put("status", 404);
                }
                for (String field : new String[] {"firstName", "lastName", "street1", "city", "stateCode", "zipCode"}) {
                    if (in.optString(field).trim().isEmpty()) {
                        return new JSONObject().put("responseCode", "FAILURE").put("Card Order Status", "Missing " + field);
                    }
                }
                return new JSONObject(in.toString()).put("Card Order Status", "Successful order").put("orderId", token("order"));
            case "GET categories":
                List<String> ids = new ArrayList<>();
                for (JSONObject o : offers.values()) {
                    if (!ids.contains(o.optString("categoryId"))) {
                        ids.add(o.optString("categoryId"));
                    }
                }
                JSONArray categories = new JSONArray();
                for (String id : ids) {
                    categories.put(new JSONObject().put("id", id).put("name", id));
                }
                return success().put("categories", categories);
            case "GET offers":
                if (p.length > 1) {
                    JSONObject offer = offers.get(p[1]);
                    // offers/{id}: the offer under offerDetails, as GETOFFERDETAILS and FrictionDataHelper read it
                    return offer == null ? error("OFFER_NOT_FOUND", p[1]).put("status", 404) : success().put("offerDetails", new JSONObject(offer.toString()));
                }
                JSONArray list = new JSONArray();
                String category = q.get("categoryIds");
                for (JSONObject o : offers.values()) {
                    if (category == null || category.isEmpty() || category.contains(o.optString("categoryId"))) {
                        list.put(o);
                    }
                }
                return page(success(), "offers", list, q);
            case "GET retailers":
                // retailers/programid/NA/radius/.../latitude/{lat}/longitude/{lng}: the retailers
                // whose offers the program runs
                JSONArray retailers = new JSONArray();
                List<String> retailerIds = new ArrayList<>();
                for (JSONObject o : offers.values()) {
                    if (o.has("retailerId") && !retailerIds.contains(o.getString("retailerId"))) {
                        retailerIds.add(o.getString("retailerId"));
                        retailers.put(new JSONObject().put("retailerId", o.getString("retailerId")).put("retailerName", o.optString("retailerName")));
                    }
                }
                return new JSONObject().put("retailers", retailers);
            case "GET retailer":
                // retailer/offers (all retailers' offers), or retailer/programid/NA/retailerid/{id}
                String retailerId = p[1].equals("offers") ? null : p[p.length - 1];
                JSONArray retailerOffers = new JSONArray();
                for (JSONObject o : offers.values()) {
                    if (retailerId == null ? o.has("retailerId") : retailerId.equals(o.optString("retailerId"))) {
                        retailerOffers.put(o);
                    }
                }
                if (retailerId == null) {
                    return page(success(), "offers", retailerOffers, q);
                }
                // with what the pages file holds of the retailer (retailerDetails[id]: its card ranges)
                JSONObject details = pages().optJSONObject("retailerDetails");
                JSONObject retailer = new JSONObject(details != null && details.has(retailerId) ? details.getJSONObject(retailerId).toString() : "{}");
                return retailerOffers.length() == 0 ? error("RETAILER_NOT_FOUND", retailerId).put("status", 404)
                        : retailer.put("retailerId", retailerId).put("retailerName", retailerOffers.getJSONObject(0).optString("retailerName")).put("offers", retailerOffers);
            case "GET locations":
                // locations?minLatitude&maxLatitude&minLongitude&maxLongitude[&offerId]: the offers'
                // locations (that offer's only, if named) inside the box, each once
                Map<String, JSONObject> inBox = new LinkedHashMap<>();
                for (JSONObject o : offers.values()) {
                    JSONArray at = q.getOrDefault("offerId", o.getString("id")).equals(o.getString("id")) ? o.optJSONArray("locations") : null;
                    for (int i = 0; at != null && i < at.length(); i++) {
                        JSONObject l = at.getJSONObject(i);
                        if (inBox(l, q)) {
                            inBox.put(l.optString("id"), l);
                        }
                    }
                }
                return success().put("locations", new JSONArray(inBox.values()));
            case "GET promocodevalidation":
            case "GET promocodeactivation":
                // .../promotionCode/{code}: the offer that carries the code; activation (with
                // accountNumber/{accountNumber} before it) opts that member in to it
                String code = p[p.length - 1];
                for (JSONObject o : offers.values()) {
                    if (o.optString("promotionCode").equalsIgnoreCase(code)) {
                        if (p[0].equals("promocodeactivation")) {
                            if (!members.containsKey(p[4])) {
                                return error("MEMBER_NOT_FOUND", p[4]).put("status", 404);
                            }
                            optIn(members.get(p[4]), o.getString("id"), "OPTIN");
                        }
                        return new JSONObject().put("ValidCode", true).put("offerId", o.getString("id"));
                    }
                }
                return error("INVALID_CODE", code).put("ValidCode", false).put("status", 404);
            case "PUT cardlink":
                return cardLink(in);
            case "GET settings":
                // the API settings the server holds in its pages file
                return fromPages("apiSettings");
            case "POST members":
                if (p.length == 1) {
                    return signUp(in);
                }
                if (p[1].equals("security")) {
                    // members/security/questions/validate {userId, questionsAndAnswers}: each
                    // answer against the one the member set for that question
                    JSONObject m = byUserId(in.optString("userId"));
                    if (m == null) {
                        return error("MEMBER_NOT_FOUND", in.optString("userId")).put("status", 404);
                    }
                    JSONArray given = in.getJSONArray("questionsAndAnswers");
                    for (int i = 0; i < given.length(); i++) {
                        JSONObject set = find(m.optJSONArray("questionsAndAnswers"), "questionId", given.getJSONObject(i).optString("questionId"));
                        if (set == null || !set.optString("answer").equalsIgnoreCase(given.getJSONObject(i).optString("answer"))) {
                            return error("INVALID_ANSWER", "the answer does not match").put("status", 200);
                        }
                    }
                    return success();
                }
                if (p[1].equals("password")) {
                    // members/password/securitycode: a code for the password reset, sent by e-mail
                    // or SMS (channel)
                    JSONObject m = byUserId(in.optString("userId"));
                    if (m == null) {
                        return error("MEMBER_NOT_FOUND", in.optString("userId")).put("status", 404);
                    }
                    m.put("securityCode", String.format("%06d", (int) (Math.random() * 1000000)));
                    return success().put("channel", in.optString("channel"));
                }
                if (p[1].equals("cardlink") || p[1].equals("cardunlink") || p[1].equals("attributes")) {
                    // {accountNumber, ...} in the body: register or unlink a card, set an attribute
                    JSONObject m = members.get(in.optString("accountNumber"));
                    if (m == null) {
                        return error("MEMBER_NOT_FOUND", in.optString("accountNumber")).put("status", 404);
                    }
                    if (p[1].equals("attributes")) {
                        in.remove("accountNumber");
                        return success().put("attributes", replace(m.getJSONArray("attributes"), "attributeId", in));
                    }
                    if (p[1].equals("cardlink")) {
                        in.remove("accountNumber");
                        m.getJSONArray("cards").put(in);
                        return success().put("card", in);
                    }
                    return card(m, "cardNumber", in.optString("cardNumber"), true) != null ? success() : error("CARD_NOT_FOUND", in.optString("cardNumber")).put("status", 404);
                }
                break;
            case "PUT members":
                if (p[1].equals("password")) {
                    // the new password, after a security code was sent (and matching it, if given)
                    JSONObject m = byUserId(in.optString("userId"));
                    if (m == null || !m.has("securityCode") || !in.optString("securityCode", m.getString("securityCode")).equals(m.getString("securityCode"))) {
                        return error("INVALID_SECURITY_CODE", in.optString("userId")).put("status", 401);
                    }
                    m.remove("securityCode");
                    m.put("password", in.getString("password"));
                    return success();
                }
                break;
            case "GET members":
                if (p.length > 2 && (p[1].equals("mail") || p[1].equals("phone"))) {
                    // members/mail/{email}, members/phone/{number}: whether a member holds it
                    boolean held = false;
                    for (JSONObject m : members.values()) {
                        held |= p[1].equals("mail") ? p[2].equalsIgnoreCase(m.optString("emailAddress")) || p[2].equalsIgnoreCase(m.optString("userId")) : phones(m).contains(p[2]);
                    }
                    return new JSONObject().put("status", held ? "IN_USE" : "AVAILABLE");
                }
                if (p.length > 1 && p[1].equals("security")) {
                    // members/security/questions?userId=: the pages file's questions that the
                    // member has set an answer for
                    JSONObject m = byUserId(q.get("userId"));
                    if (m == null) {
                        return error("MEMBER_NOT_FOUND", q.get("userId")).put("status", 404);
                    }
                    JSONArray questions = new JSONArray();
                    JSONArray all = pages().getJSONArray("securityQuestions");
                    for (int i = 0; i < all.length(); i++) {
                        if (find(m.optJSONArray("questionsAndAnswers"), "questionId", all.getJSONObject(i).optString("id")) != null) {
                            questions.put(all.get(i));
                        }
                    }
                    return success().put("questions", questions);
                }
                break;
            case "DELETE members":
                break;
            default:
                return error("NOT_FOUND", method + " " + String.join("/", p)).put("status", 404);
        }
        return member(method, p, q, in);
    }

    private JSONObject signUp(JSONObject in) throws JSONException {
        for (JSONObject m : members.values()) {
            if (m.optString("userId").equalsIgnoreCase(in.optString("userId"))) {
                return error("USER_EXISTS", in.optString("userId")).put("status", 409);
            }
        }
        JSONObject m = new JSONObject(in.toString());
        m.remove("tcAction");
        m.put("accountNumber", String.valueOf(nextAccount++));
        m.put("emailAddress", m.optString("emailAddress", m.optString("userId")));
        m.put("cards", new JSONArray());
        m.put("offerIds", new JSONArray());
        m.put("preferences", new JSONArray());
        m.put("attributes", new JSONArray());
        m.put("sweepstakes", new JSONArray());
        members.put(m.getString("accountNumber"), m);
        return session(m);
    }

    /** members/{accountNumber}[/...] */
    private JSONObject member(String method, String[] p, Map<String, String> q, JSONObject in) throws JSONException, IOException {
        JSONObject m = p.length > 1 ? members.get(p[1]) : null;
        if (m == null) {
            return error("MEMBER_NOT_FOUND", p.length > 1 ? p[1] : "").put("status", 404);
        }
        String sub = p.length > 2 ? p[2] : "";
        String route = method + " " + sub;
        switch (route) {
            case "GET ":
                JSONObject profile = new JSONObject(m.toString());
                profile.remove("password");
                profile.remove("securityCode");
                return profile.put("responseCode", "SUCCESS");
            case "PUT ":
                in.remove("accountNumber");
                putAll(m, in);
                return success().put("accountNumber", m.getString("accountNumber"));
            case "DELETE ":
                members.remove(p[1]);
                return success();
            case "POST token":
                return session(m);
            case "GET txnhistory":
                List<JSONObject> txns = transactions.getOrDefault(p[1], Collections.emptyList());
                return page(success(), "transactions", new JSONArray(txns), q);
            case "GET txndetail":
                for (JSONObject t : transactions.getOrDefault(p[1], Collections.emptyList())) {
                    if (p.length > 3 && t.optString("referenceId").equals(p[3])) {
                        return new JSONObject(t.toString()).put("responseCode", "SUCCESS");
                    }
                }
                return error("TRANSACTION_NOT_FOUND", p.length > 3 ? p[3] : "").put("status", 404);
            case "GET cards":
                return success().put("retailerCards", m.getJSONArray("cards"));
            case "PUT cards":
                // cards/singleswipe {cards: [{virtualCardNumber, retailerId, enrollmentStatus: {singleSwipe}}]}:
                // each card's single-swipe state, kept as its enrollmentStatus.SingleSwipe
                JSONArray swiped = in.getJSONArray("cards");
                for (int i = 0; i < swiped.length(); i++) {
                    JSONObject sent = swiped.getJSONObject(i);
                    JSONObject held = card(m, "virtualCardNumber", sent.optString("virtualCardNumber"), false);
                    if (held == null || !held.optString("orgRetailerId").equals(sent.optString("retailerId"))) {
                        return error("CARD_NOT_FOUND", sent.optString("virtualCardNumber")).put("status", 404);
                    }
                    JSONObject enrollment = held.optJSONObject("enrollmentStatus");
                    held.put("enrollmentStatus", (enrollment != null ? enrollment : new JSONObject()).put("SingleSwipe", sent.getJSONObject("enrollmentStatus").getString("singleSwipe")));
                }
                return success().put("paymentCards", cards(m, true));
            case "POST paymentcard":
                if (p.length > 3 && p[3].equals("link")) {
                    return linkPaymentCard(m, in);
                }
                // paymentcard/unlink {virtualCardNumber, retailerId}: the card so named
                JSONObject named = card(m, "virtualCardNumber", in.optString("virtualCardNumber"), false);
                if (named == null || !named.optString("retailerId").equals(in.optString("retailerId"))) {
                    return error("CARD_NOT_FOUND", in.optString("virtualCardNumber")).put("status", 404);
                }
                card(m, "virtualCardNumber", in.optString("virtualCardNumber"), true);
                return success();
            case "POST offerids":
                if (p.length < 4 || !offers.containsKey(p[3])) {
                    return error("OFFER_NOT_FOUND", p.length > 3 ? p[3] : "").put("status", 404);
                }
                optIn(m, p[3], in.optString("offerOptStatus", "OPTIN"));
                return success().put("offerId", p[3]).put("offerOptStatus", in.optString("offerOptStatus", "OPTIN"));
            case "GET balances":
                return success().put("balances", new JSONArray().put(new JSONObject().put("type", "points").put("balance", balance(p[1]))));
            case "GET preferences":
                return success().put("preferences", m.getJSONArray("preferences"));
            case "POST preferences":
                // preferences/{id} {optin}
                return success().put("preferences", replace(m.getJSONArray("preferences"), "id", new JSONObject().put("id", p[3]).put("optin", in.optBoolean("optin"))));
            case "POST retailers":
                // retailers/{udk}/cards: the cards linked besides payment cards
                return success().put("retailerCards", cards(m, false));
            case "GET retailers":
                // retailers/{udk}/catalog: the offers bought with points; .../catalog/rewards: those
                // that the member's points reach
                double balance = balance(p[1]);
                JSONArray catalog = new JSONArray();
                for (JSONObject o : offers.values()) {
                    if (o.has("points") && (p.length < 6 || o.getDouble("points") <= balance)) {
                        catalog.put(o);
                    }
                }
                return success().put(p.length < 6 ? "catalog" : "rewards", catalog).put("balance", balance);
            case "POST redeem":
                double redeemed = in.optDouble("points", 0);
                if (redeemed <= 0 || redeemed > balance(p[1])) {
                    return error("INSUFFICIENT_POINTS", String.valueOf(redeemed)).put("status", 400);
                }
                String authId = token("redeem");
                addTransaction(p[1], new JSONObject().put("referenceId", authId).put("points", -redeemed).put("type", "redemption"));
                return success().put("authId", authId).put("balance", balance(p[1]));
            case "POST sweepstakes":
                m.getJSONArray("sweepstakes").put(in);
                return success().put("entries", m.getJSONArray("sweepstakes").length());
            case "PUT verify":
                // eligibility: the personal details sent must be those the member has
                for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (m.has(key) && !m.get(key).toString().equals(in.get(key).toString())) {
                        return error("NOT_ELIGIBLE", key).put("status", 422);
                    }
                }
                putAll(m, in);
                return success().put("eligible", true);
            case "GET rewardsInProgress":
                // the offers the member opted in to: earned (earnFlag Y) once a transaction carries
                // the offer, else in progress
                JSONArray details = new JSONArray();
                for (int i = 0; i < m.getJSONArray("offerIds").length(); i++) {
                    String offerId = m.getJSONArray("offerIds").getString(i);
                    boolean earned = false;
                    for (JSONObject t : transactions.getOrDefault(p[1], Collections.emptyList())) {
                        earned |= offerId.equals(t.optString("offerId"));
                    }
                    if (earned == "Y".equals(q.get("earnFlag")) && offers.containsKey(offerId)) {
                        details.put(new JSONObject(offers.get(offerId).toString()).put("offerId", offerId));
                    }
                }
                return success().put("offerRewardDetails", details);
            case "GET txntoken":
                // the token that the payment card's fields are sent under: an AES key, Base64
                byte[] aesKey = new byte[16];
                new SecureRandom().nextBytes(aesKey);
                String txnToken = Base64.getEncoder().encodeToString(aesKey);
                txnTokens.put(p[1], txnToken);
                return success().put("token", new JSONObject().put("txnToken", txnToken));
            case "PUT paymentcard":
                // paymentcard/opt: the settings sent, on each payment card
                JSONArray paymentCards = cards(m, true);
                for (int i = 0; i < paymentCards.length(); i++) {
                    putAll(paymentCards.getJSONObject(i), in);
                }
                return success().put("paymentCards", paymentCards);
            case "PUT retailerrules":
                // {retailerId, rules}: kept per member and retailer; the answer is all the member's
                // rules, as GET gives them
                if (!m.has("retailerRules")) {
                    m.put("retailerRules", new JSONObject());
                }
                m.getJSONObject("retailerRules").put(in.getString("retailerId"), in.get("rules"));
            case "GET retailerrules":
                return success().put("retailerRules", m.has("retailerRules") ? m.getJSONObject("retailerRules") : new JSONObject());
            case "GET attributes":
                return success().put("attributes", m.getJSONArray("attributes"));
            case "GET balance":
                // balance/details: the points that the member's transactions earned and redeemed
                double earned = 0;
                for (JSONObject t : transactions.getOrDefault(p[1], Collections.emptyList())) {
                    earned += Math.max(0, t.optDouble("points", 0));
                }
                return success().put("balance", balance(p[1])).put("earned", earned).put("redeemed", earned - balance(p[1]));
            case "POST checkin":
                // {siteId, pumpNumber}: a pump of one of the pages file's stations
                JSONArray sites = pages().getJSONArray("stations");
                for (int i = 0; i < sites.length(); i++) {
                    JSONObject site = sites.getJSONObject(i);
                    if (site.getString("siteId").equals(in.optString("siteId")) && in.optInt("pumpNumber") >= 1 && in.optInt("pumpNumber") <= site.getInt("pumps")) {
                        return success().put("station", site).put("pumpNumber", in.optString("pumpNumber"));
                    }
                }
                return error("PUMP_NOT_FOUND", in.optString("siteId") + " " + in.optString("pumpNumber")).put("status", 404);
            case "POST permissions":
                // {location, notifications}: what the member's device allows the app
                m.put("permissions", in);
                return success().put("permissions", in);
            case "GET personalprice":
                // the pages file's stations inside the lat/long box, with their prices
                JSONArray stations = pages().getJSONArray("stations");
                JSONArray nearby = new JSONArray();
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject s = stations.getJSONObject(i);
                    if (inBox(s, q)) {
                        nearby.put(s);
                    }
                }
                return success().put("stations", nearby);
            case "POST convert":
                // the member's ACH (pay-at-pump) card, made on the first call
                JSONObject ach = card(m, "cardType", "ACH", false);
                if (ach == null) {
                    ach = new JSONObject().put("cardNumber", String.format("%016d", (long) (Math.random() * 1e16))).put("cardType", "ACH");
                    m.getJSONArray("cards").put(ach);
                }
                return success().put("card", ach);
            default:
                return error("NOT_FOUND", method + " " + String.join("/", p)).put("status", 404);
        }
    }

    /**
     * paymentcard/link: the card's number and expiry come encrypted (AES, Base64) with the
     * member's last transaction token; a link whose fields do not decrypt is refused. The card is
     * kept with its number masked, its participant's udk as retailerId and orgRetailerId, a
     * virtualCardNumber, and the link's enrollmentStatus.singleSwipe as enrollmentStatus.SingleSwipe.
     */
    private JSONObject linkPaymentCard(JSONObject m, JSONObject in) throws JSONException, IOException {
        String key = txnTokens.remove(m.getString("accountNumber"));
        JSONObject card = new JSONObject(in.toString()).put("cardType", "payment");
        try {
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
            for (String field : new String[] {"cardNumber", "expirationMonth", "expirationYear"}) {
                if (field.equals("cardNumber") || in.has(field)) {
                    card.put(field, new String(aes.doFinal(Base64.getMimeDecoder().decode(in.getString(field))), StandardCharsets.UTF_8));
                }
            }
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            return error("INVALID_CARD", "the card's fields do not decrypt with the transaction token").put("status", 400);
        }
        String number = card.getString("cardNumber");
        card.put("cardNumber", number.replaceAll(".(?=.{4})", "X")).put("virtualCardNumber", token("vcn")).put("retailerId", participant(number)).put("orgRetailerId", participant(number));
        JSONObject enrollment = card.optJSONObject("enrollmentStatus");
        if (enrollment != null) {
            enrollment.put("SingleSwipe", enrollment.remove("singleSwipe"));
        }
        m.getJSONArray("cards").put(card);
        return success().put("card", card);
    }

    /** The udk of the card config's participant whose range holds the card number, or "". */
    private String participant(String number) throws IOException, JSONException {
        JSONArray ranges = pages().getJSONObject("cardConfig").getJSONArray("CardRange");
        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.getJSONObject(i).getJSONObject("range");
            long digits = Long.parseLong(number.substring(0, Math.min(range.getInt("length"), number.length())));
            if (digits >= range.getLong("start") && digits <= range.getLong("end")) {
                return ranges.getJSONObject(i).getJSONObject("participant").getString("udk");
            }
        }
        return "";
    }

    /** PUT cardlink: links the card to the account, or unlinks it from the account holding it. */
    private JSONObject cardLink(JSONObject in) throws JSONException {
        String number = in.optString("cardNumber");
        for (JSONObject m : members.values()) {
            if (card(m, "cardNumber", number, false) != null) {
                if (!in.optString("accountNumber", m.getString("accountNumber")).equals(m.getString("accountNumber"))) {
                    return new JSONObject().put("linkResult", "linkedToAnother");
                }
                card(m, "cardNumber", number, true);
                return new JSONObject().put("linkResult", "unlinked").put("cardNumber", number);
            }
        }
        JSONObject m = members.get(in.optString("accountNumber"));
        if (m == null) {
            return error("MEMBER_NOT_FOUND", in.optString("accountNumber")).put("status", 404);
        }
        JSONObject card = new JSONObject(in.toString());
        card.remove("accountNumber");
        m.getJSONArray("cards").put(card);
        return new JSONObject().put("linkResult", "linked").put("cardNumber", number);
    }

    /** A copy of the pages file's object under that name (empty if none), as a SUCCESS answer. */
    private JSONObject fromPages(String name) throws IOException, JSONException {
        JSONObject held = pages().optJSONObject(name);
        return new JSONObject(held != null ? held.toString() : "{}").put("responseCode", "SUCCESS");
    }

    /** Each of in's fields set on target. */
    private static void putAll(JSONObject target, JSONObject in) throws JSONException {
        for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, in.get(key));
        }
    }

    /** The member's payment cards, or the cards besides them (the same objects, in order). */
    private static JSONArray cards(JSONObject m, boolean payment) throws JSONException {
        JSONArray cards = m.getJSONArray("cards");
        JSONArray found = new JSONArray();
        for (int i = 0; i < cards.length(); i++) {
            if ("payment".equals(cards.getJSONObject(i).optString("cardType")) == payment) {
                found.put(cards.get(i));
            }
        }
        return found;
    }

    /** The member's card with that value of the field (taken off the member's cards if remove), or null. */
    private static JSONObject card(JSONObject m, String field, String value, boolean remove) throws JSONException {
        JSONArray cards = m.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).optString(field).equals(value)) {
                return remove ? (JSONObject) cards.remove(i) : cards.getJSONObject(i);
            }
        }
        return null;
    }

    /** Opts the member in to the offer, or out of it (OPTOUT). */
    private static void optIn(JSONObject m, String offerId, String status) throws JSONException {
        JSONArray ids = m.getJSONArray("offerIds");
        for (int i = ids.length() - 1; i >= 0; i--) {
            if (ids.getString(i).equals(offerId)) {
                ids.remove(i);
            }
        }
        if (!"OPTOUT".equalsIgnoreCase(status)) {
            ids.put(offerId);
        }
    }

    /** Whether the place's latitude and longitude lie in the query's min/max latitude and longitude box. */
    private static boolean inBox(JSONObject place, Map<String, String> q) throws JSONException {
        return place.getDouble("latitude") >= Double.parseDouble(q.get("minLatitude")) && place.getDouble("latitude") <= Double.parseDouble(q.get("maxLatitude"))
                && place.getDouble("longitude") >= Double.parseDouble(q.get("minLongitude")) && place.getDouble("longitude") <= Double.parseDouble(q.get("maxLongitude"));
    }

    /** The item of the list (none: null) with that value of the key, or null. */
    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The member's phone numbers: sign-up's primaryPhone and the profile's phoneNumber (one or a list). */
    private static List<String> phones(JSONObject m) throws JSONException {
        List<String> phones = new ArrayList<>(Collections.singletonList(m.optString("primaryPhone")));
        JSONArray numbers = m.optJSONArray("phoneNumber") != null ? m.getJSONArray("phoneNumber") : new JSONArray().put(m.opt("phoneNumber"));
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.optJSONObject(i) != null) {
                phones.add(numbers.getJSONObject(i).optString("number"));
            }
        }
        return phones;
    }

    /** The list with the item in place of the one with the same key value, or added. */
    private static JSONArray replace(JSONArray list, String key, JSONObject item) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(item.optString(key))) {
                return list.put(i, item);
            }
        }
        return list.put(item);
    }

    private double balance(String accountNumber) {
        double points = 0;
        for (JSONObject t : transactions.getOrDefault(accountNumber, Collections.emptyList())) {
            points += t.optDouble("points", 0);
        }
        return points;
    }

    private JSONObject byUserId(String userId) {
        for (JSONObject m : members.values()) {
            if (m.optString("userId").equalsIgnoreCase(userId)) {
                return m;
            }
        }
        return null;
    }

    private JSONObject session(JSONObject m) throws JSONException {
        String memberToken = token("member");
        tokens.put(memberToken, m.getString("accountNumber"));
        return success().put("memberAccessToken", memberToken).put("memberRefreshToken", token("memberRefresh"))
                .put("accountNumber", m.getString("accountNumber")).put("userId", m.optString("userId"));
    }

    /** pageNumber (from 1) and pageSize cut the list; without them it is whole. */
    private static JSONObject page(JSONObject out, String key, JSONArray all, Map<String, String> q) throws JSONException {
        int size = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : all.length();
        int number = q.containsKey("pageNumber") ? Integer.parseInt(q.get("pageNumber")) : 1;
        JSONArray items = new JSONArray();
        for (int i = (number - 1) * size; i < Math.min(all.length(), number * size); i++) {
            items.put(all.get(i));
        }
        return out.put(key, items).put("totalCount", all.length()).put("pageNumber", number)
                .put("moreRecordsAvailable", number * size < all.length());
    }

    private static String token(String kind) {
        return kind + "-" + UUID.randomUUID();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("responseCode", "SUCCESS");
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("responseCode", "FAILURE")
                .put("errors", new JSONArray().put(new JSONObject().put("errorCode", code).put("errorMessage", message)));
    }

    /** A JSON body, or form fields (a=b&c=d) as an object. */
    private static JSONObject parseBody(String body) throws JSONException {
        if (body.trim().startsWith("{")) {
            return new JSONObject(body);
        }
        JSONObject form = new JSONObject();
        for (Map.Entry<String, String> e : params(body).entrySet()) {
            form.put(e.getKey(), e.getValue());
        }
        return form;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
