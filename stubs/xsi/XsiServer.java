/*
 * Stand-in for the XSI server (the telephony application server's HTTP interface), for running the
 * app here. A small HTTP server on 127.0.0.1 that keeps every document in memory, loaded from a
 * data file (stubs/xsi/data.xml), and answers the XSI paths the client builds from that state.
 *
 * Paths are matched without case, with the actions segment (com.*.xsi-actions) and the version
 * segment (v2.0) left out, so "/com.belrito.xsi-actions/v2.0/user/bob/services/CallWaiting" is
 * the document "/user/bob/services/callwaiting". GET returns the document; PUT and POST merge the
 * body into it (an element the body holds replaces or is merged into the stored one, a repeated
 * element replaces the stored list); DELETE empties a list document or removes one entry by id.
 * Documents under "/user/*" are shared by every user. A path that names no document is looked up
 * under the signed-in user's own documents too (the device config file).
 *
 * An element with a "from" attribute lists the documents below its own document's path
 * (".../from/{id}"): GET fills it with one "entry" element per document (their "fields", or all
 * their children, plus a "uri" element holding the document's path under "base"). PUT or POST to
 * ".../from" makes a new such document from the body, the "template" child and a new id (or the
 * body's "key" element), with root "root", and answers it under the name "reply".
 * "${root}" in any reply is this server's URL, "${id}" in a template the new id.
 *
 * The user's calls are "call" children of their "calls" document, so GET .../calls lists them:
 * POST .../calls/new adds one made from the "calls/new" document, PUT .../calls/{id}/Hold and
 * /Talk set its state, a transfer or DELETE .../calls/{id} removes it (callControl); POST
 * .../calls/Conference merges calls into a "conference" child, listed with them (conference).
 *
 * The identity provider's sign-in (/sso/login) sends the browser back to the app's callback URL with a
 * new token (ssoLogin).
 *
 * Every request but the identity provider list needs HTTP Basic credentials of a user or of one of
 * their devices (or a token this server issued, as password or on its own). The shipped data
 * assigns no client licence service; a test adds one with assignService, may change its own
 * account data with mergeDocument and makes a call reach a user with receiveCall.
 */
package xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XsiServer {

    private static final String[] SEARCH_KEYS = { "name", "firstname", "lastname", "number", "extension",
            "mobileno", "emailaddress", "impid", "userid" };

    private final DocumentBuilder builder;
    private final Document store;
    /** Normalized path to document element. */
    private final Map<String, Element> docs = new LinkedHashMap<>();
    /** Login name to { password, user id }. */
    private final Map<String, String[]> logins = new HashMap<>();
    /** Issued token to user id. */
    private final Map<String, String> tokens = new HashMap<>();
    private final String challenge;
    private HttpServer server;
    private int nextId = 1000;

    public XsiServer(File dataFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        builder = factory.newDocumentBuilder();
        store = builder.parse(dataFile);
        Element root = store.getDocumentElement();
        trim(root);
        challenge = root.getAttribute("challenge");
        for (Element user : kids(root)) {
            if ("doc".equals(name(user))) {
                docs.put(key(user.getAttribute("path")), kids(user).get(0));
                continue;
            }
            String id = user.getAttribute("id").toLowerCase(Locale.ROOT);
            if (user.hasAttribute("password")) {
                logins.put(id, new String[] { user.getAttribute("password"), id });
            }
            for (Element doc : kids(user)) {
                Element d = kids(doc).get(0);
                docs.put(key("/user/" + id + "/" + doc.getAttribute("path")), d);
                NodeList devices = d.getElementsByTagName("deviceUserNamePassword");
                for (int i = 0; i < devices.getLength(); i++) {
                    Element dev = (Element) devices.item(i);
                    logins.put(text(dev, "userName").toLowerCase(Locale.ROOT), new String[] { text(dev, "password"), id });
                }
            }
        }
    }

    public XsiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Assigns a service (by its name in the user's service list) to a user, in memory only. */
    public synchronized void assignService(String user, String serviceName) {
        String id = user.toLowerCase(Locale.ROOT);
        Element service = store.createElement("service");
        service.appendChild(leaf("name", serviceName));
        service.appendChild(leaf("uri", "/v2.0/user/" + id + "/services/" + serviceName.replace(" ", "")));
        docs.get(find("/user/" + id + "/services", id)).appendChild(service);
    }

    /** Merges an XML body into one of a user's documents (path below /user/{user}/), as PUT does, in memory only. */
    public synchronized void mergeDocument(String user, String path, String xml) throws Exception {
        String id = user.toLowerCase(Locale.ROOT);
        Element body = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        trim(body);
        merge(docs.get(find(key("/user/" + id + "/" + path), id)), body);
    }

    /** A call from this address reaches a user: it is added to their calls (as calls/new makes one) with the user as its terminator; returns its id. */
    public synchronized String receiveCall(String user, String address) throws Exception {
        String id = user.toLowerCase(Locale.ROOT);
        Element call = newCall(find("/user/" + id + "/calls", id), id, address);
        kid(call, "personality").setTextContent("Terminator");
        return text(call, "callId");
    }

    /** Issues a long-lived token for a user, as authService/token does. */
    public synchronized String issueToken(String user) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long exp = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + user + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8))
                + "." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.toLowerCase(Locale.ROOT));
        return token;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String key = key(ex.getRequestURI().getPath());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] in = ex.getRequestBody().readAllBytes();

            if (key.startsWith("/authservice/providers")) {
                StringBuilder json = new StringBuilder("{\"providers\":[");
                Element providers = docs.get("/authservice/providers");
                for (Element p : providers == null ? new ArrayList<Element>() : kids(providers)) {
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"")
                            .append(text(p, "name")).append("\",\"url\":\"").append(text(p, "url")).append("\"}");
                }
                send(ex, 200, json.append("]}").toString(), "application/json");
                return;
            }
            String user = auth(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", challenge.isEmpty() ? "Basic realm=\"XSI\"" : challenge);
                send(ex, 401, error(4001, "Authentication failed"), null);
                return;
            }
            String[] segs = key.split("/");
            if (segs.length > 2 && "user".equals(segs[1]) && !segs[2].equals(user) && !"*".equals(segs[2])) {
                send(ex, 403, error(4003, "Forbidden"), null);
                return;
            }
            if (key.equals("/authservice/token")) {
                send(ex, 200, "{\"token\":{\"bearer\":\"" + issueToken(user) + "\"}}", "application/json");
            } else if (key.equals("/sso/login")) {
                ssoLogin(ex, user, query);
            } else if (key.endsWith("/j_logout")) {
                send(ex, 200, "", null);
            } else if (key.endsWith("/profile/device/token")) {
                send(ex, 200, "<DeviceToken><token>" + issueToken(user) + "</token></DeviceToken>", null);
            } else if (callControl(ex, method, key, user, query, in)) {
                return;
            } else if ("GET".equals(method)) {
                String k = find(key, user);
                if (k == null) {
                    send(ex, 404, error(4008, "Not found: " + key), null);
                } else {
                    Element out = render(k);
                    list(out, query);
                    send(ex, 200, xml(out), null);
                }
            } else if ("PUT".equals(method) || "POST".equals(method)) {
                update(ex, key, user, body(in, query));
            } else if ("DELETE".equals(method)) {
                delete(ex, key, user);
            } else {
                send(ex, 405, error(4005, "Method not allowed"), null);
            }
        } catch (Exception e) {
            send(ex, 500, error(5000, String.valueOf(e)), null);
        }
    }

    /**
     * The identity provider's sign-in (the provider list's URL): the user signed in here (Basic) is
     * sent back to the app's callback "url" with a new token, encrypted with the app's RSA "key"
     * (Base64, PKCS#1) when one is given, and the user id.
     */
    private void ssoLogin(HttpExchange ex, String user, Map<String, String> query) throws Exception {
        String token = issueToken(user);
        String key = query.get("key");
        if (key != null) {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(key.replace(' ', '+')))));
            token = Base64.getEncoder().encodeToString(rsa.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        }
        ex.getResponseHeaders().set("Location", query.get("url") + "?token=" + java.net.URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&user=" + java.net.URLEncoder.encode(user, StandardCharsets.UTF_8));
        send(ex, 302, "", null);
    }

    /**
     * Call control on the user's "calls" document, whose "call" children are the calls this server
     * holds (GET .../calls lists them): POST .../calls/new adds one made from the "calls/new"
     * document ("${id}", "${address}" and "${time}" filled in), PUT .../calls/{id}/Hold or /Talk
     * sets its state (Talk also its answer time), a transfer or DELETE .../calls/{id} ends it (a
     * consult transfer the other call too). False for any other request.
     */
    private boolean callControl(HttpExchange ex, String method, String key, String user, Map<String, String> query,
            byte[] in) throws Exception {
        java.util.regex.Matcher m = Pattern.compile("(/user/[^/]+/calls)/([^/]+)(?:/([^/]+))?").matcher(key);
        String k = m.matches() ? find(m.group(1), user) : null;
        if (k == null) {
            return false;
        }
        Element calls = docs.get(k);
        String action = m.group(3) == null ? "" : m.group(3);
        if ("POST".equals(method) && "new".equals(m.group(2)) && action.isEmpty() && find(k + "/new", user) != null) {
            Element call = newCall(k, user, query.getOrDefault("address", ""));
            send(ex, 200, "<CallStartInfo><callId>" + text(call, "callId") + "</callId><externalTrackingId>"
                    + text(call, "extTrackingId") + "</externalTrackingId></CallStartInfo>", null);
            return true;
        }
        if ("conference".equals(m.group(2))) {
            return conference(ex, method, calls, action, body(in, query));
        }
        Element call = held(calls, m.group(2));
        if (call == null) {
            return false;
        }
        if ("DELETE".equals(method) && action.isEmpty() || "PUT".equals(method) && action.endsWith("transfer")) {
            calls.removeChild(call);
            Element other = "consulttransfer".equals(action) ? held(calls, query.getOrDefault("callId", "")) : null;
            if (other != null) {
                calls.removeChild(other);
            }
        } else if ("PUT".equals(method) && ("hold".equals(action) || "talk".equals(action))) {
            kid(call, "state").setTextContent("hold".equals(action) ? "Held" : "Active");
            if ("talk".equals(action) && kid(call, "answerTime") == null) {
                call.appendChild(leaf("answerTime", String.valueOf(System.currentTimeMillis())));
            }
        } else {
            return false;
        }
        send(ex, 200, "", null);
        return true;
    }

    /**
     * The user's conference, a "conference" child of the calls document: POST .../calls/Conference
     * starts it from the body's participant list (the first call's endpoint is its endpoint), PUT
     * with a callId adds that call, PUT .../Hold or /Talk sets its state, DELETE ends it and its
     * participants' calls. Its participants' calls take its state.
     */
    private boolean conference(HttpExchange ex, String method, Element calls, String action, Element body) throws Exception {
        Element conf = kid(calls, "conference");
        if ("POST".equals(method) && action.isEmpty() && conf == null) {
            Element list = (Element) store.importNode(kid(body, "conferenceParticipantList"), true);
            conf = store.createElement("conference");
            conf.appendChild(leaf("state", "Active"));
            conf.appendChild(list);
            conf.appendChild(kid(held(calls, text(kids(list).get(0), "callId")), "endpoint").cloneNode(true));
            calls.appendChild(conf);
        } else if (conf == null) {
            return false;
        } else if ("PUT".equals(method) && action.isEmpty()) {
            Element p = store.createElement("conferenceParticipant");
            p.appendChild(leaf("callId", text(body, "callId")));
            kid(conf, "conferenceParticipantList").appendChild(p);
        } else if ("PUT".equals(method) && ("hold".equals(action) || "talk".equals(action))) {
            kid(conf, "state").setTextContent("hold".equals(action) ? "Held" : "Active");
        } else if ("DELETE".equals(method) && action.isEmpty()) {
            calls.removeChild(conf);
        } else {
            return false;
        }
        for (Element p : kids(kid(conf, "conferenceParticipantList"))) {
            Element call = held(calls, text(p, "callId"));
            if (call != null && conf.getParentNode() == null) {
                calls.removeChild(call);
            } else if (call != null) {
                kid(call, "state").setTextContent(text(conf, "state"));
            }
        }
        send(ex, 200, "", null);
        return true;
    }

    /** A new call in the calls document under this key, made from its "calls/new" document. */
    private Element newCall(String k, String user, String address) throws Exception {
        String made = xml(render(find(k + "/new", user))).replace("${id}", String.valueOf(++nextId))
                .replace("${address}", address).replace("${time}", String.valueOf(System.currentTimeMillis()));
        Element call = builder.parse(new ByteArrayInputStream(made.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        trim(call);
        return (Element) docs.get(k).appendChild(store.importNode(call, true));
    }

    /** The "call" child of a calls document with this call id (compared without case), or null. */
    private static Element held(Element calls, String callId) {
        for (Element c : kids(calls)) {
            if ("call".equals(name(c)) && text(c, "callId").equalsIgnoreCase(callId)) {
                return c;
            }
        }
        return null;
    }

    private void update(HttpExchange ex, String key, String user, Element body) throws Exception {
        String k = find(key, user);
        if (k != null) {
            Element doc = docs.get(k);
            merge(doc, body);
            Element c = container(k);
            String id = c == null ? null : text(doc, c.getAttribute("key"));
            if (id != null && !id.isEmpty() && !k.endsWith("/" + id.toLowerCase(Locale.ROOT))) {
                docs.remove(k);
                k = k.substring(0, k.lastIndexOf('/') + 1) + id.toLowerCase(Locale.ROOT);
                docs.put(k, doc);
            }
            send(ex, 200, xml(render(k)), null);
            return;
        }
        int slash = key.lastIndexOf('/');
        String parent = slash > 0 ? find(key.substring(0, slash), user) : null;
        Element c = parent == null ? null : container(parent, key.substring(slash + 1));
        if (c == null) {
            send(ex, 404, error(4008, "Not found: " + key), null);
            return;
        }
        String keyName = c.getAttribute("key");
        String id = keyName.isEmpty() ? "" : text(body, keyName);
        String prefix = parent + "/" + c.getAttribute("from").toLowerCase(Locale.ROOT) + "/";
        for (boolean generate = id.isEmpty(); generate && (id.isEmpty() || docs.containsKey(prefix + id));) {
            id = String.valueOf(++nextId);
        }
        Element doc = store.createElement(c.hasAttribute("root") ? c.getAttribute("root") : name(body));
        for (Element t : kids(c)) {
            if ("template".equals(name(t))) {
                for (Element f : kids(t)) {
                    doc.appendChild(leaf(name(f), f.getTextContent().replace("${id}", id)));
                }
            }
        }
        merge(doc, body);
        if (!keyName.isEmpty()) {
            Element kEl = kid(doc, keyName);
            if (kEl == null) {
                doc.insertBefore(leaf(keyName, id), doc.getFirstChild());
            } else {
                kEl.setTextContent(id);
            }
        }
        k = prefix + id.toLowerCase(Locale.ROOT);
        docs.put(k, doc);
        Element out = render(k);
        if (c.hasAttribute("reply")) {
            out = (Element) out.getOwnerDocument().renameNode(out, null, c.getAttribute("reply"));
        }
        send(ex, 200, xml(out), null);
    }

    private void delete(HttpExchange ex, String key, String user) throws IOException {
        final String found = find(key, user);
        String k = found;
        if (k != null && container(k) != null) {
            docs.keySet().removeIf(d -> d.equals(found) || d.startsWith(found + "/"));
            send(ex, 200, "", null);
            return;
        }
        // The longest path naming a document, then its children by name or by id.
        String rest = "";
        String prefix = key;
        while (k == null && prefix.lastIndexOf('/') > 0) {
            rest = prefix.substring(prefix.lastIndexOf('/')) + rest;
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            k = find(prefix, user);
        }
        Element node = k == null ? null : docs.get(k);
        boolean byId = false;
        for (String seg : rest.split("/")) {
            if (node == null || seg.isEmpty()) {
                continue;
            }
            Element next = kid(node, seg);
            byId = next == null;
            node = byId ? entry(node, seg) : next;
        }
        if (node == null) {
            send(ex, 404, error(4008, "Not found: " + key), null);
            return;
        }
        if (byId) {
            node.getParentNode().removeChild(node);
        } else {
            for (Element c : kids(node)) {
                boolean section = false;
                for (Element g : kids(c)) {
                    section |= !kids(g).isEmpty();
                }
                if (section) {
                    for (Element g : kids(c)) {
                        c.removeChild(g);
                    }
                } else if (!kids(c).isEmpty()) {
                    node.removeChild(c);
                }
            }
        }
        send(ex, 200, "", null);
    }

    /** The child of a list that has a field holding the id. */
    private static Element entry(Element list, String id) {
        for (Element e : kids(list)) {
            for (Element f : kids(e)) {
                if (kids(f).isEmpty() && f.getTextContent().equalsIgnoreCase(id)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The stored key for a normalized path: itself, the shared "/user/*" one, or the user's own. */
    private String find(String key, String user) {
        for (String k : new String[] { key, key.replaceFirst("^/user/[^/]+", "/user/*"), "/user/" + user + key }) {
            if (docs.containsKey(k)) {
                return k;
            }
        }
        return null;
    }

    /** The list element of the document two segments above a key that holds it, or null. */
    private Element container(String key) {
        String[] s = key.split("/");
        return s.length < 3 ? null : container(String.join("/", java.util.Arrays.copyOf(s, s.length - 2)), s[s.length - 2]);
    }

    private Element container(String parentKey, String from) {
        Element doc = docs.get(parentKey);
        NodeList all = doc == null ? null : doc.getElementsByTagName("*");
        for (int i = 0; all != null && i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getAttribute("from").equalsIgnoreCase(from)) {
                return e;
            }
        }
        return null;
    }

    /** A copy of a stored document with its lists filled and its own uri added. */
    private Element render(String k) throws Exception {
        Document d = builder.newDocument();
        Element out = (Element) d.importNode(docs.get(k), true);
        d.appendChild(out);
        NodeList all = out.getElementsByTagName("*");
        List<Element> lists = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).hasAttribute("from")) {
                lists.add((Element) all.item(i));
            }
        }
        for (Element c : lists) {
            String prefix = k + "/" + c.getAttribute("from").toLowerCase(Locale.ROOT) + "/";
            for (Element e : kids(c)) {
                c.removeChild(e);
            }
            for (Map.Entry<String, Element> child : docs.entrySet()) {
                if (child.getKey().startsWith(prefix) && child.getKey().indexOf('/', prefix.length()) < 0) {
                    Element entry = d.createElement(c.hasAttribute("entry") ? c.getAttribute("entry") : "entry");
                    String fields = " " + c.getAttribute("fields") + " ";
                    for (Element f : kids(child.getValue())) {
                        if (fields.isBlank() || fields.contains(" " + name(f) + " ")) {
                            entry.appendChild(d.importNode(f, true));
                        }
                    }
                    addUri(entry, c, child.getKey());
                    c.appendChild(entry);
                }
            }
            for (String a : new String[] { "from", "entry", "key", "uri", "base", "fields", "root", "reply" }) {
                c.removeAttribute(a);
            }
        }
        Element own = container(k);
        if (own != null) {
            addUri(out, own, k);
        }
        return out;
    }

    private static void addUri(Element e, Element list, String key) {
        String uri = list.getAttribute("uri");
        if (!uri.isEmpty() && kid(e, uri) == null) {
            Element u = e.getOwnerDocument().createElement(uri);
            u.setTextContent((list.hasAttribute("base") ? list.getAttribute("base") : "/com.belrito.xsi-actions/v2.0") + key);
            e.appendChild(u);
        }
    }

    /** For a directory reply: keeps the entries the search parameters match, one page from "start". */
    private static void list(Element out, Map<String, String> params) {
        if (out.getElementsByTagName("totalAvailableRecords").getLength() == 0) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        params.forEach((k, v) -> query.put(k.toLowerCase(Locale.ROOT), v));
        boolean or = "true".equalsIgnoreCase(query.get("searchcriteriamodeor"));
        List<Element> entries = new ArrayList<>();
        NodeList all = out.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            boolean entry = !kids(e).isEmpty();
            for (Element f : kids(e)) {
                entry &= kids(f).isEmpty();
            }
            if (entry) {
                entries.add(e);
            }
        }
        List<Element> kept = new ArrayList<>();
        for (Element e : entries) {
            Boolean keep = null;
            for (String param : SEARCH_KEYS) {
                if (query.containsKey(param)) {
                    boolean m = matches(e, param, query.get(param));
                    keep = keep == null ? m : or ? keep || m : keep && m;
                }
            }
            if (keep == null || keep) {
                kept.add(e);
            }
        }
        int start = Math.max(1, Integer.parseInt(query.getOrDefault("start", "1")));
        int size = Integer.parseInt(query.getOrDefault("results", "50"));
        for (int i = 0; i < entries.size(); i++) {
            int pos = kept.indexOf(entries.get(i)) + 1;
            if (pos < start || pos >= start + size) {
                entries.get(i).getParentNode().removeChild(entries.get(i));
            }
        }
        setText(out, "startIndex", String.valueOf(start));
        setText(out, "numberOfRecords", String.valueOf(Math.max(0, Math.min(size, kept.size() - start + 1))));
        setText(out, "totalAvailableRecords", String.valueOf(kept.size()));
    }

    /** "*" is a wildcard; a trailing "/i" makes the match ignore case. */
    private static boolean matches(Element e, String param, String value) {
        boolean ci = value.endsWith("/i");
        StringBuilder re = new StringBuilder();
        for (String part : (ci ? value.substring(0, value.length() - 2) : value).split("\\*", -1)) {
            re.append(re.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        Pattern p = Pattern.compile(re.toString(), ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        List<String> values = new ArrayList<>();
        if ("name".equals(param) && kid(e, "name") == null) {
            values.add(text(e, "firstName") + " " + text(e, "lastName"));
            values.add(text(e, "lastName") + " " + text(e, "firstName"));
        } else {
            values.add(text(e, "mobileno".equals(param) ? "mobile" : param));
        }
        for (String v : values) {
            if (!v.isBlank() && p.matcher(v).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges src's children into dst: a single element replaces the stored one, or is merged into
     * it when both hold elements; a repeated element replaces the stored list, each entry merged
     * into the stored entry with the same first field.
     */
    private void merge(Element dst, Element src) {
        Map<String, List<Element>> groups = new LinkedHashMap<>();
        for (Element s : kids(src)) {
            groups.computeIfAbsent(name(s).toLowerCase(Locale.ROOT), n -> new ArrayList<>()).add(s);
        }
        for (List<Element> group : groups.values()) {
            List<Element> old = new ArrayList<>();
            for (Element d : kids(dst)) {
                if (name(d).equalsIgnoreCase(name(group.get(0)))) {
                    old.add(d);
                }
            }
            if (old.size() == 1 && old.get(0).hasAttribute("from")) {
                continue; // a list of documents changes through their own paths
            }
            if (group.size() == 1 && old.size() == 1 && !kids(group.get(0)).isEmpty() && !kids(old.get(0)).isEmpty()) {
                merge(old.get(0), group.get(0));
                continue;
            }
            Node at = old.isEmpty() ? null : old.get(old.size() - 1).getNextSibling();
            for (Element s : group) {
                Element copy = (Element) store.importNode(s, true);
                for (Element d : old) {
                    List<Element> sk = kids(s);
                    List<Element> dk = kids(d);
                    if (!sk.isEmpty() && !dk.isEmpty()
                            && sk.get(0).getTextContent().equals(dk.get(0).getTextContent())) {
                        copy = (Element) d.cloneNode(true);
                        merge(copy, s);
                    }
                }
                dst.insertBefore(copy, at);
            }
            for (Element d : old) {
                dst.removeChild(d);
            }
        }
    }

    /** The request body, or the query parameters as its elements when there is none. */
    private Element body(byte[] in, Map<String, String> query) throws Exception {
        if (in.length > 0) {
            Element e = builder.parse(new ByteArrayInputStream(in)).getDocumentElement();
            trim(e);
            return e;
        }
        Element e = builder.newDocument().createElement("request");
        for (Map.Entry<String, String> p : query.entrySet()) {
            Element f = e.getOwnerDocument().createElement(p.getKey());
            f.setTextContent(p.getValue());
            e.appendChild(f);
        }
        return e;
    }

    private String auth(String header) {
        if (header == null || header.indexOf(' ') < 0) {
            return null;
        }
        String scheme = header.substring(0, header.indexOf(' '));
        String cred = header.substring(header.indexOf(' ') + 1).trim();
        if (!"Basic".equalsIgnoreCase(scheme)) {
            return tokens.get(cred.replaceFirst("^token=", "").replace("\"", ""));
        }
        try {
            String pair = new String(Base64.getDecoder().decode(cred), StandardCharsets.UTF_8);
            String[] login = logins.get(pair.substring(0, Math.max(0, pair.indexOf(':'))).toLowerCase(Locale.ROOT));
            String pass = pair.substring(pair.indexOf(':') + 1);
            if (login != null && (login[0].equals(pass) || login[1].equals(tokens.get(pass)))) {
                return login[1];
            }
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return null;
    }

    /** Lower case, without empty, actions and version segments or a trailing "/". */
    private static String key(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.toLowerCase(Locale.ROOT).split("/")) {
            if (!s.isEmpty() && !s.matches("com\\..*xsi-actions|v\\d+(\\.\\d+)?")) {
                sb.append('/').append(s);
            }
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] out = body.replace("${root}", "http://127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (type == null ? "application/xml" : type) + "; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String xml(Element e) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    private static String error(int code, String summary) {
        return "<ErrorInfo><summary>[Error " + code + "] " + summary.replace("&", "&amp;").replace("<", "&lt;")
                + "</summary><errorCode>" + code + "</errorCode></ErrorInfo>";
    }

    private Element leaf(String name, String value) {
        Element e = store.createElement(name);
        e.setTextContent(value);
        return e;
    }

    private static void setText(Element root, String name, String value) {
        NodeList l = root.getElementsByTagName(name);
        for (int i = 0; i < l.getLength(); i++) {
            l.item(i).setTextContent(value);
        }
    }

    /** Drops whitespace-only text between elements. */
    private static void trim(Node n) {
        for (Node c = n.getFirstChild(); c != null;) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank() && n.getChildNodes().getLength() > 1) {
                n.removeChild(c);
            } else if (c.getNodeType() == Node.COMMENT_NODE) {
                n.removeChild(c);
            } else {
                trim(c);
            }
            c = next;
        }
    }

    private static String name(Node e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }

    private static List<Element> kids(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                l.add((Element) c);
            }
        }
        return l;
    }

    private static Element kid(Element e, String name) {
        for (Element c : kids(e)) {
            if (name(c).equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        Element c = name.isEmpty() ? null : kid(e, name);
        return c == null ? "" : c.getTextContent();
    }

    /** Starts the server on the port given (0: any free port) with the data file given, and blocks. */
    public static void main(String[] args) throws Exception {
        XsiServer s = new XsiServer(new File(args.length > 1 ? args[1] : "stubs/xsi/data.xml"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("XSI stand-in on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
