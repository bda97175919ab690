/*
 * Stand-in for the app's HTTP backend, for the tests and the start command only (not part of the
 * app). A JDK HttpServer on 127.0.0.1 at a free port serves POST /services/<endpoint> (JSON bodies
 * and the two multipart forms) and GET /storage/<path>. Its data is stubs/backend/seed.json, loaded
 * into memory at every start() and changed by the calls; its files are stubs/backend/storage/ plus
 * what the calls upload. Business errors answer HTTP 200 with {"msg": "<texto>"}.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    static final int PER_PAGE = 5;
    static final String[] PERFIL = {"nombre", "apellido", "cedula", "f_nacimiento", "celular", "telefono", "direccion",
            "historia", "skype", "facebook", "twitter", "google", "linkedin", "instagram"};
    static final String[] RESP = {"resp1", "resp2", "resp3", "resp4", "resp5"};
    // id key sent to /votar, kind stored in "votos", table of the voted item
    static final String[][] VOTABLES = {{"noticia_id", "noticia", "noticias"}, {"pregunta_id", "pregunta", "preguntas"},
            {"foro_id", "foro", "foros"}, {"detalle_foro_id", "foro_detalle", "foros_detalles"}};

    static HttpServer server;
    static String base;
    /** The data the server holds: one array per table, as in seed.json, changed by the calls. */
    public static JsonObject db;
    /** The files it serves under /storage: path starting with "/" to bytes, seeded and uploaded. */
    public static Map<String, byte[]> files;

    /** Starts with a fresh copy of the seed and returns the base URL, http://127.0.0.1:<port>. */
    public static String start() {
        stop();
        try {
            Path dir = Paths.get(System.getProperty("user.dir"), "stubs", "backend");
            db = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("seed.json")), UTF_8)).getAsJsonObject();
            files = new HashMap<>();
            Path storage = dir.resolve("storage");
            try (Stream<Path> s = Files.walk(storage)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList()))
                    files.put("/" + storage.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Backend::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            if (path.startsWith("/storage/") && ex.getRequestMethod().equals("GET")) {
                out = files.get(path.substring("/storage".length()));
                if (out == null) {
                    code = 404;
                    out = msg("Archivo no encontrado").toString().getBytes(UTF_8);
                } else type = mime(path);
            } else {
                JsonElement r = path.startsWith("/services/") && ex.getRequestMethod().equals("POST") ? call(path.substring(10), ex) : null;
                if (r == null) {
                    code = 404;
                    r = msg("Servicio no encontrado");
                }
                out = r.toString().getBytes(UTF_8);
            }
        } catch (JsonParseException e) {
            out = msg("Datos no válidos: " + e.getMessage()).toString().getBytes(UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = msg("Error del servidor: " + e).toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Reads the request (JSON, or multipart with text parts and a "file" part) and answers it. */
    static JsonElement call(String ep, HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject form = new JsonObject();
        JsonElement in = form;
        Map.Entry<String, byte[]> file = null;
        if (ct.startsWith("multipart/")) {
            String all = new String(body, ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + attr(ct, "boundary")))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                if (attr(head, "filename") != null) file = new SimpleEntry<>(attr(head, "filename"), value.getBytes(ISO_8859_1));
                else if (attr(head, "name") != null) form.addProperty(attr(head, "name"), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else if (!new String(body, UTF_8).trim().isEmpty()) {
            in = JsonParser.parseString(new String(body, UTF_8));
        }
        final JsonObject q = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        final int me = num(q, "user_id");
        final JsonObject user = find("usuarios", me);
        String rol = str(user, "rol");
        switch (ep) {
            case "empresas":
                return arr(all("empresas").stream().map(e -> {
                    JsonObject r = e.deepCopy();
                    r.addProperty("path", base);
                    r.addProperty("admin_name", nombre(find("usuarios", num(e, "admin_id"))));
                    return r;
                }));
            case "ciudades":
            case "departamentos":
                return db.get(ep).deepCopy();
            case "categorias_foros":
                return arr(all(ep).stream().map(c -> {
                    JsonObject r = c.deepCopy();
                    r.addProperty("total", where("foros", f -> num(f, "categoria_id") == num(c, "id")).size());
                    return r;
                }));

            case "login": {
                JsonObject u = porEmail(str(q, "email"));
                if (u == null) return msg("El e-mail no está registrado");
                if (!str(u, "password").equals(str(q, "password"))) return msg("La clave es incorrecta");
                u.addProperty("fb_token", str(q, "fb_token"));
                JsonObject r = msg("ok");
                r.addProperty("userId", num(u, "id"));
                return r;
            }
            case "registrar": {
                for (String k : new String[]{"nombre", "apellido", "email", "password"})
                    if (str(q, k).trim().isEmpty()) return msg("Falta el dato: " + k);
                if (!str(q, "password").equals(str(q, "confirm_password"))) return msg("Las claves no coinciden");
                if (porEmail(str(q, "email")) != null) return msg("El e-mail ya está registrado");
                JsonObject u = new JsonObject();
                for (String k : PERFIL) u.addProperty(k, str(q, k));
                u.addProperty("email", str(q, "email").trim());
                u.addProperty("password", str(q, "password"));
                // The requested role waits for an administrator; until then the account is a guest.
                u.addProperty("rol", "I");
                u.addProperty("solicita_rol", str(q, "solicita_rol"));
                u.addProperty("departamento_id", 0);
                u.addProperty("ciudad_id", 0);
                u.addProperty("img_perfil", "");
                u.addProperty("fb_token", "");
                insert("usuarios", u);
                return msg("ok");
            }
            case "recuperar-password": {
                JsonObject u = porEmail(str(q, "email"));
                if (u == null) return msg("El e-mail no está registrado");
                u.addProperty("recuperar_password", ahora()); // the reset request; no mail is sent
                return msg("ok");
            }
            case "cambiar-password":
                if (user == null) return msg("Usuario no encontrado");
                if (!str(user, "password").equals(str(q, "old_password"))) return msg("La clave actual no es correcta");
                if (str(q, "new_password").trim().isEmpty()) return msg("La clave nueva no puede estar vacía");
                user.addProperty("password", str(q, "new_password"));
                return msg("ok");
            case "usuario":
                return user == null ? msg("Usuario no encontrado") : usuario(user);
            case "update-perfil":
                if (user == null) return msg("Usuario no encontrado");
                if (q.has("nombre") && (str(q, "nombre").trim().isEmpty() || str(q, "apellido").trim().isEmpty()))
                    return msg("Debe escribir nombre y apellido");
                for (String k : PERFIL) if (q.has(k)) user.addProperty(k, str(q, k));
                for (String k : new String[]{"departamento_id", "ciudad_id"}) if (q.has(k)) user.addProperty(k, num(q, k));
                if (file != null) {
                    String n = file.getKey(), p = "/perfiles/" + me + (n.contains(".") ? n.substring(n.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg");
                    files.put(p, file.getValue());
                    user.addProperty("img_perfil", p);
                }
                return msg("ok");
            case "update-token":
                if (user == null) return msg("Usuario no encontrado");
                user.addProperty("fb_token", str(q, "fb_token"));
                return msg("ok");
            case "all_users":
                return arr(all("usuarios").stream().filter(u -> num(u, "id") != me).map(Backend::usuario));
            case "lista-usuarios":
                return arr(all("usuarios").stream().filter(u -> num(u, "id") != me && puedeEscribir(user, u)).map(Backend::usuario));

            case "mensajes":
                return arr(where("mensajes", m -> participa(m, me)).stream()
                        .sorted(Comparator.comparing((JsonObject m) -> str(m, "fecha")).reversed()).map(m -> mensaje(m, me)));
            case "mensaje_detalle": {
                JsonObject m = find("mensajes", num(q, "mensaje_id"));
                if (m == null || !participa(m, me)) return new JsonArray();
                List<JsonObject> l = where("mensajes_detalle", d -> num(d, "mensaje_id") == num(m, "id"));
                JsonArray r = arr(l.stream().map(JsonObject::deepCopy));
                // Reading the conversation marks what the other side wrote as seen.
                if (num(m, "to_user_id") == me) m.addProperty("visto", 1);
                for (JsonObject d : l) if (num(d, "user_id") != me) d.addProperty("visto", 1);
                return r;
            }
            case "new_mensaje":
            case "new_agenda": {
                int from = num(q, "from_user_id"), to = num(q, "to_user_id") != 0 ? num(q, "to_user_id") : num(q, "admin_id");
                if (find("usuarios", from) == null || find("usuarios", to) == null || from == to) return msg("Destinatario no válido");
                if (str(q, "titulo").trim().isEmpty()) return msg("Debe escribir un título");
                boolean agenda = ep.equals("new_agenda");
                if (agenda && str(q, "fecha_reunion").trim().isEmpty()) return msg("Debe indicar la fecha de la reunión");
                JsonObject m = new JsonObject();
                m.addProperty("from_user_id", from);
                m.addProperty("to_user_id", to);
                m.addProperty("titulo", str(q, "titulo"));
                m.addProperty("texto", str(q, "texto"));
                m.addProperty("fecha", str(q, "fecha").isEmpty() ? ahora() : str(q, "fecha"));
                m.addProperty("file_name", "");
                m.addProperty("from_admin_id", 0);
                m.addProperty("visto", 0);
                m.addProperty("solicitud_reunion", agenda ? 1 : 0);
                m.addProperty("estado_reunion", "");
                m.addProperty("fecha_reunion", str(q, "fecha_reunion"));
                m.addProperty("estado_mentoria", "A");
                insert("mensajes", m);
                return msg("ok");
            }
            case "estado_agenda": {
                JsonObject m = find("mensajes", num(q, "mensaje_id"));
                String e = str(q, "estado_reunion");
                if (m == null || num(m, "solicitud_reunion") != 1) return msg("La solicitud de reunión no existe");
                if (!e.equals("A") && !e.equals("R")) return msg("Estado de reunión no válido");
                if (!str(m, "estado_reunion").isEmpty()) return msg("La solicitud de reunión ya fue respondida");
                m.addProperty("estado_reunion", e);
                return msg("ok");
            }
            case "new_mensaje_detalle": {
                JsonObject m = find("mensajes", num(q, "mensaje_id"));
                if (m == null || !participa(m, me)) return msg("La conversación no existe");
                if (!str(m, "estado_mentoria").equals("A")) return msg("La mentoria ha finalizado");
                if (str(q, "texto").trim().isEmpty() && file == null) return msg("El mensaje está vacío");
                JsonObject d = new JsonObject();
                d.addProperty("mensaje_id", num(m, "id"));
                d.addProperty("user_id", me);
                d.addProperty("texto", str(q, "texto"));
                d.addProperty("file_name", "");
                d.addProperty("fecha", str(q, "fecha").isEmpty() ? ahora() : str(q, "fecha"));
                d.addProperty("visto", 0);
                d = insert("mensajes_detalle", d);
                if (file != null) {
                    String n = file.getKey().substring(Math.max(file.getKey().lastIndexOf('/'), file.getKey().lastIndexOf('\\')) + 1);
                    String p = "/mensajes/" + num(d, "id") + "/" + (n.isEmpty() ? "archivo" : n);
                    files.put(p, file.getValue());
                    d.addProperty("file_name", p);
                }
                return msg("ok");
            }
            case "borrar_mensaje": {
                JsonObject m = find("mensajes", num(q, "mensaje_id"));
                if (m == null) return msg("El mensaje no existe");
                rows("mensajes").remove(m);
                rows("mensajes_detalle").removeIf(d -> num(d.getAsJsonObject(), "mensaje_id") == num(m, "id"));
                return msg("ok");
            }
            case "check_mensaje": {
                JsonObject r = new JsonObject();
                r.addProperty("nuevo_mensaje", where("mensajes", m -> participa(m, me) && nuevo(m, me)).isEmpty() ? "no" : "si");
                return r;
            }

            case "noticias_portada": {
                JsonObject r = new JsonObject();
                r.add("categorias", arr(all("categorias_noticias").stream().map(c -> {
                    JsonObject cat = new JsonObject();
                    cat.addProperty("cat_id", num(c, "id"));
                    cat.addProperty("descripcion", str(c, "descripcion"));
                    // the featured news first, then the latest
                    cat.add("detalle", arr(noticias(num(c, "id"), "").stream().sorted(Comparator.comparing((JsonObject n) -> !str(n, "destacado").equals("S")))
                            .limit(3).map(n -> votado(n, "noticia", me))));
                    return cat;
                })));
                return r;
            }
            case "noticias_cat":
            case "noticias-search":
                return pagina(noticias(num(q, "cat_id"), str(q, "word")), num(q, "pagina"), n -> votado(n, "noticia", me));
            case "noticia": {
                JsonObject n = find("noticias", num(q, "noticia_id"));
                return n == null ? msg("La noticia no existe") : votado(n, "noticia", me);
            }
            case "votar":
                for (String[] v : VOTABLES) {
                    if (!q.has(v[0])) continue;
                    JsonObject item = find(v[2], num(q, v[0]));
                    String voto = str(q, "voto"), campo = voto.equals("P") ? "v_positivo" : "v_negativo";
                    if (user == null) return msg("Usuario no encontrado");
                    if (rol.equals("I")) return msg("Los invitados no pueden votar");
                    if (item == null) return msg("El elemento votado no existe");
                    if (!voto.equals("P") && !voto.equals("N")) return msg("Voto no válido");
                    if (voto(v[1], num(item, "id"), me) != null) return msg("Ya votó por este elemento");
                    JsonObject nv = new JsonObject();
                    nv.addProperty("user_id", me);
                    nv.addProperty("tipo", v[1]);
                    nv.addProperty("item_id", num(item, "id"));
                    nv.addProperty("voto", voto);
                    rows("votos").add(nv);
                    item.addProperty(campo, num(item, campo) + 1);
                    return msg("ok");
                }
                return msg("Falta el elemento a votar");

            case "foros":
            case "foros-search":
                return pagina(where("foros", f -> num(f, "categoria_id") == num(q, "categoria_id") && contiene(f, str(q, "word"))).stream()
                                .sorted(Comparator.comparing((JsonObject f) -> str(f, "fecha")).reversed()).collect(Collectors.toList()),
                        num(q, "pagina"), f -> tema(f, me));
            case "foros_detalles": {
                JsonObject f = find("foros", num(q, "foro_id"));
                if (f == null) return new JsonArray();
                List<JsonObject> l = respuestas(f);
                return arr(l.stream().map(d -> {
                    JsonObject r = votado(d, "foro_detalle", me), u = find("usuarios", num(d, "user_id"));
                    r.addProperty("user_name", nombre(u));
                    r.addProperty("user_detalle_img", str(u, "img_perfil"));
                    r.addProperty("titulo", str(f, "titulo"));
                    r.addProperty("respuestas", l.size());
                    return r;
                }));
            }
            case "nuevo_foro":
            case "nuevo_foro_detalle": {
                boolean tema = ep.equals("nuevo_foro");
                if (user == null) return msg("Usuario no encontrado");
                if (rol.equals("I")) return msg("Los invitados no pueden escribir en el foro");
                if (tema ? find("categorias_foros", num(q, "categoria_id")) == null : find("foros", num(q, "foro_id")) == null)
                    return msg(tema ? "La categoría no existe" : "El tema no existe");
                if (str(q, "texto").trim().isEmpty() || tema && str(q, "titulo").trim().isEmpty()) return msg("Debe escribir un título y un texto");
                JsonObject f = new JsonObject();
                f.addProperty(tema ? "categoria_id" : "foro_id", num(q, tema ? "categoria_id" : "foro_id"));
                f.addProperty("user_id", me);
                if (tema) f.addProperty("titulo", str(q, "titulo"));
                f.addProperty("texto", str(q, "texto"));
                f.addProperty("fecha", ahora());
                f.addProperty("v_positivo", 0);
                f.addProperty("v_negativo", 0);
                insert(tema ? "foros" : "foros_detalles", f);
                return msg("ok");
            }

            case "preguntas":
            case "preguntas-search":
                return arr(where("preguntas", p -> contiene(p, str(q, "word"))).stream()
                        .sorted(Comparator.comparingInt(p -> num(p, "orden"))).map(p -> votado(p, "pregunta", me)));

            case "proforma-grupos": {
                List<JsonObject> l = where("proforma_grupos", g -> veGrupo(g, user));
                if (l.isEmpty()) return msg("No tiene proformas asignadas");
                return arr(l.stream().sorted(Comparator.comparingInt((JsonObject g) -> num(g, "mentoria_nro")).thenComparingInt(g -> num(g, "order"))).map(g -> {
                    JsonObject r = g.deepCopy();
                    r.addProperty("nombre_emprendedor", nombre(find("usuarios", num(g, "emprendedor_id"))));
                    r.addProperty("nombre_mentor", nombre(find("usuarios", num(g, "mentor_id"))));
                    return r;
                }));
            }
            case "proforma-users": {
                JsonObject g = find("proforma_grupos", num(q, "grupo_id"));
                if (g == null || !veGrupo(g, user)) return msg("No tiene acceso a este grupo de proformas");
                List<JsonObject> l = where("proforma_users", p -> num(p, "grupo_id") == num(g, "id") && num(p, "mentoria_nro") == num(q, "mentoria_nro"));
                if (l.isEmpty()) return msg("No se encontraron proformas");
                return arr(l.stream().sorted(Comparator.comparingInt(p -> num(p, "proforma_orden"))).map(p -> {
                    JsonObject r = p.deepCopy(), u = find("usuarios", num(p, "user_id")), t = find("proformas", num(p, "proforma_id"));
                    r.addProperty("user_name", nombre(u));
                    r.addProperty("user_img", str(u, "img_perfil"));
                    r.add("proforma_info", t.deepCopy());
                    r.addProperty("titulo_agenda", str(find("mensajes", num(p, "agenda_id")), "titulo"));
                    return r;
                }));
            }
            case "proforma-det": {
                int pid = num(q, "proforma_id"), nro = num(q, "mentoria_nro"), agenda = num(q, "agenda_id");
                JsonObject t = find("proformas", pid);
                if (t == null) return msg("La proforma no existe");
                if (where("proforma_grupos", g -> num(g, "mentoria_nro") == nro && veGrupo(g, user)).isEmpty())
                    return msg("No tiene acceso a esta proforma");
                // The questions of the form; a question already answered comes with the saved answer.
                return arr(where("proforma_preguntas", x -> num(x, "proforma_id") == pid).stream().map(x -> {
                    JsonObject r = x.deepCopy(), h = respuesta(pid, num(x, "id"), nro, agenda);
                    r.addProperty("titulo_proforma", str(t, "titulo"));
                    if (h != null) {
                        r.addProperty("id", num(h, "id"));
                        r.addProperty("proforma_detalle_id", num(x, "id"));
                        r.addProperty("titulo_proforma_detalle", str(x, "titulo"));
                        for (String k : RESP) r.addProperty(k, str(h, k));
                    }
                    return r;
                }));
            }
            case "guardar-historico": {
                if (!in.isJsonArray() || in.getAsJsonArray().size() == 0) return msg("No hay respuestas para guardar");
                List<JsonObject> l = new ArrayList<>();
                for (JsonElement e : in.getAsJsonArray()) l.add(e.getAsJsonObject());
                for (JsonObject h : l) {
                    JsonObject p = instancia(h);
                    if (p == null || !veGrupo(find("proforma_grupos", num(p, "grupo_id")), find("usuarios", num(h, "user_id"))))
                        return msg("La proforma no existe");
                    if (!str(p, "estado").equals("P") && !str(p, "estado").equals("C")) return msg("La proforma ya no se puede modificar");
                }
                for (JsonObject h : l) {
                    JsonObject n = h.deepCopy(), old = respuesta(num(h, "proforma_id"), num(h, "proforma_detalle_id"), num(h, "mentoria_nro"), num(h, "agenda_id"));
                    if (old == null) insert("historicos", n);
                    else for (String k : n.keySet()) if (!k.equals("id")) old.add(k, n.get(k));
                    instancia(h).addProperty("estado", "C");
                }
                return msg("ok");
            }
        }
        return null;
    }

    // ---- replies built from the stored rows

    static JsonObject usuario(JsonObject u) {
        JsonObject r = u.deepCopy();
        r.remove("password");
        r.remove("fb_token");
        r.addProperty("departamento", str(find("departamentos", num(u, "departamento_id")), "nombre"));
        r.addProperty("ciudad", str(find("ciudades", num(u, "ciudad_id")), "nombre"));
        if (str(u, "rol").equals("M"))
            r.add("emprendedores", arr(where("usuarios", e -> num(e, "mentor_id") == num(u, "id")).stream().map(Backend::persona)));
        JsonObject m = find("usuarios", num(u, "mentor_id"));
        if (str(u, "rol").equals("E") && m != null) r.add("mentor", persona(m));
        return r;
    }

    static JsonObject persona(JsonObject u) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "nombre", "apellido", "img_perfil"}) r.add(k, u.get(k));
        return r;
    }

    static JsonObject mensaje(JsonObject m, int me) {
        JsonObject r = m.deepCopy();
        for (String lado : new String[]{"from", "to"}) {
            JsonObject u = find("usuarios", num(m, lado + "_user_id"));
            r.addProperty(lado + "_user_name", nombre(u));
            r.addProperty(lado + "_user_img", str(u, "img_perfil"));
        }
        r.addProperty("nuevo_mensaje", nuevo(m, me) ? 1 : 0);
        return r;
    }

    static JsonObject tema(JsonObject f, int me) {
        JsonObject r = votado(f, "foro", me), u = find("usuarios", num(f, "user_id"));
        String fecha = str(f, "fecha");
        r.addProperty("fecha", fecha.length() > 10 ? fecha.substring(0, 10) : fecha);
        r.addProperty("fecha_detalle", fecha);
        r.addProperty("user_name", nombre(u));
        r.addProperty("user_img", str(u, "img_perfil"));
        r.addProperty("respuestas", respuestas(f).size());
        return r;
    }

    /** A copy of the item with this user's vote: votado 0/1 and tipo_voto "P"/"N" when voted. */
    static JsonObject votado(JsonObject item, String tipo, int me) {
        JsonObject r = item.deepCopy(), v = voto(tipo, num(item, "id"), me);
        r.addProperty("votado", v == null ? 0 : 1);
        if (v != null) r.addProperty("tipo_voto", str(v, "voto"));
        return r;
    }

    static JsonObject pagina(List<JsonObject> l, int pagina, Function<JsonObject, JsonObject> f) {
        int p = Math.max(pagina, 1), desde = Math.min((p - 1) * PER_PAGE, l.size()), hasta = Math.min(desde + PER_PAGE, l.size());
        JsonObject r = new JsonObject();
        r.addProperty("current_page", p);
        r.addProperty("last_page", Math.max(1, (l.size() + PER_PAGE - 1) / PER_PAGE));
        r.addProperty("per_page", PER_PAGE);
        r.addProperty("from", desde < hasta ? desde + 1 : 0);
        r.addProperty("to", hasta);
        r.addProperty("total", l.size());
        r.add("data", arr(l.subList(desde, hasta).stream().map(f)));
        return r;
    }

    // ---- rules

    static List<JsonObject> noticias(int cat, String word) {
        return where("noticias", n -> (cat == 0 || num(n, "categoria_noticia_id") == cat) && contiene(n, word)).stream()
                .sorted(Comparator.comparing((JsonObject n) -> str(n, "fecha")).reversed()).collect(Collectors.toList());
    }

    static List<JsonObject> respuestas(JsonObject foro) {
        return where("foros_detalles", d -> num(d, "foro_id") == num(foro, "id"));
    }

    static boolean contiene(JsonObject o, String word) {
        String w = word.trim().toLowerCase(Locale.ROOT);
        return (str(o, "titulo") + " " + str(o, "detalle") + " " + str(o, "texto")).toLowerCase(Locale.ROOT).contains(w);
    }

    static JsonObject voto(String tipo, int itemId, int me) {
        return where("votos", v -> str(v, "tipo").equals(tipo) && num(v, "item_id") == itemId && num(v, "user_id") == me)
                .stream().findFirst().orElse(null);
    }

    static boolean participa(JsonObject m, int me) {
        return num(m, "from_user_id") == me || num(m, "to_user_id") == me;
    }

    /** Unread for me: a conversation sent to me that I have not opened, or a reply of the other side. */
    static boolean nuevo(JsonObject m, int me) {
        return num(m, "to_user_id") == me && num(m, "visto") == 0 || !where("mensajes_detalle",
                d -> num(d, "mensaje_id") == num(m, "id") && num(d, "user_id") != me && num(d, "visto") == 0).isEmpty();
    }

    /** Who a user may pick as recipient: admins anyone; mentor and emprendedores each other; both the admins. */
    static boolean puedeEscribir(JsonObject de, JsonObject a) {
        String r = str(de, "rol");
        if (r.equals("A")) return true;
        if (str(a, "rol").equals("A")) return r.equals("M") || r.equals("E");
        if (r.equals("M")) return num(a, "mentor_id") == num(de, "id");
        return r.equals("E") && num(de, "mentor_id") == num(a, "id");
    }

    static boolean veGrupo(JsonObject g, JsonObject u) {
        return g != null && u != null && (str(u, "rol").equals("A") || num(g, "emprendedor_id") == num(u, "id") || num(g, "mentor_id") == num(u, "id"));
    }

    /** The assigned proforma a saved answer row belongs to. */
    static JsonObject instancia(JsonObject h) {
        return where("proforma_users", p -> num(p, "proforma_id") == num(h, "proforma_id") && num(p, "grupo_id") == num(h, "proforma_grupo_id")
                && num(p, "mentoria_nro") == num(h, "mentoria_nro") && num(p, "agenda_id") == num(h, "agenda_id")).stream().findFirst().orElse(null);
    }

    static JsonObject respuesta(int proformaId, int preguntaId, int mentoriaNro, int agendaId) {
        return where("historicos", h -> num(h, "proforma_id") == proformaId && num(h, "proforma_detalle_id") == preguntaId
                && num(h, "mentoria_nro") == mentoriaNro && num(h, "agenda_id") == agendaId).stream().findFirst().orElse(null);
    }

    static JsonObject porEmail(String email) {
        return email.trim().isEmpty() ? null : where("usuarios", u -> str(u, "email").equalsIgnoreCase(email.trim())).stream().findFirst().orElse(null);
    }

    // ---- the generic store

    static List<JsonElement> rows(String table) {
        return db.getAsJsonArray(table).asList();
    }

    static List<JsonObject> all(String table) {
        return rows(table).stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    static List<JsonObject> where(String table, Predicate<JsonObject> p) {
        return all(table).stream().filter(p).collect(Collectors.toList());
    }

    static JsonObject find(String table, int id) {
        return where(table, o -> num(o, "id") == id).stream().findFirst().orElse(null);
    }

    /** Stores a copy of the row under the next id and returns the stored row. */
    static JsonObject insert(String table, JsonObject o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", all(table).stream().mapToInt(x -> num(x, "id")).max().orElse(0) + 1);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().equals("id")) r.add(e.getKey(), e.getValue());
        rows(table).add(r);
        return r;
    }

    /** A value sent as a number or as a quoted number; 0 when missing or not a number. */
    static int num(JsonObject o, String k) {
        try {
            return Integer.parseInt(str(o, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static String nombre(JsonObject u) {
        return u == null ? "" : str(u, "nombre") + " " + str(u, "apellido");
    }

    static JsonObject msg(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", text);
        return o;
    }

    static JsonArray arr(Stream<JsonObject> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String attr(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"?([^\";\\r\\n]*)\"?").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static String mime(String path) {
        String e = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (e) {
            case "png": case "gif": return "image/" + e;
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }
}
