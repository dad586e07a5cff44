/*
 * STAND-IN: the server-side upload script is not part of this project. This small server, on
 * the JDK's com.sun.net.httpserver, stands in for it so that the tests and the README's example
 * have a server to upload to. It stores real files under its folder.
 *
 * UploadServer <port> <folder> [--auth user:password] [--maxsize bytes]   (port 0: a free port)
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {

    /** Response header that says why an upload was refused. */
    public static final String ERROR_HEADER = "X-Upload-Error";

    /** One line a request: method, path, status and the Cookie header when one came. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final File folder;

    private final String authorization;

    private final long maxsize;

    private final HttpServer server;

    /** Chunk pieces received so far, by the file they join into. */
    private final Map<File, TreeMap<Integer, File>> pieces = new HashMap<File, TreeMap<Integer, File>>();

    public UploadServer(int port, File folder, String auth, long maxsize) throws IOException {
        this.folder = folder;
        this.authorization = auth == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        this.maxsize = maxsize;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UploadServer <port> <folder> [--auth user:password] [--maxsize bytes]");
            System.exit(2);
        }
        String auth = null;
        long maxsize = -1;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--auth")) {
                auth = args[i + 1];
            } else if (args[i].equals("--maxsize")) {
                maxsize = Long.parseLong(args[i + 1]);
            }
        }
        UploadServer s = new UploadServer(Integer.parseInt(args[0]), new File(args[1]), auth, maxsize);
        System.out.println("UploadServer listening on http://localhost:" + s.getPort() + "/ storing in "
                + new File(args[1]).getAbsolutePath());
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex, ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            try {
                send(ex, 500, e.toString());
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private int answer(HttpExchange ex, byte[] body) throws Exception {
        URI uri = ex.getRequestURI();
        boolean proxied = uri.isAbsolute();
        if (authorization != null
                && !authorization.equals(ex.getRequestHeaders().getFirst(proxied ? "Proxy-Authorization" : "Authorization"))) {
            ex.getResponseHeaders().add(proxied ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"upload\"");
            return send(ex, proxied ? 407 : 401, "authentication required");
        }
        String method = ex.getRequestMethod();
        File dir = new File(folder, uri.getPath());
        if (method.equals("MKCOL")) {
            dir.mkdirs();
            return send(ex, 201, "");
        }

        Map<String, String> fields = new LinkedHashMap<String, String>();
        FileItem part = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (method.equals("POST") && type != null && type.startsWith("multipart/")) {
            for (List<FileItem> items : new FileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null))
                    .parseParameterMap(context(type, body)).values()) {
                for (FileItem item : items) {
                    if (item.isFormField()) {
                        fields.put(item.getFieldName(), item.getString("UTF-8"));
                    } else {
                        part = item;
                    }
                }
            }
        } else if (method.equals("POST") && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (fields.containsKey("numFiles")) {
                return precheck(ex, dir, fields);
            }
        }

        if (method.equals("PUT")) {
            for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
                fields.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
        }
        String filename = value(ex, fields, "filename");
        if (method.equals("HEAD")) {
            return head(ex, dir, filename == null ? null : new File(dir, name(ex, fields, filename)));
        }
        boolean put = method.equals("PUT");
        if (!put && !method.equals("POST")) {
            return send(ex, 405, "method not allowed");
        }
        // a PUT URL may end in the file name itself
        boolean urlnamed = put && filename != null && dir.getName().equals(filename);
        String empty = value(ex, fields, "emptydirectory");
        if ((put ? body.length == 0 : part == null) && isPath(empty)) {
            new File(urlnamed ? dir.getParentFile() : dir, empty).mkdirs();
            return send(ex, put ? 201 : 200, "created folder " + empty + "\n");
        }
        if (!put && part == null) {
            return send(ex, 400, "no file part");
        }
        byte[] data = put ? body : part.get();
        if (maxsize >= 0 && data.length > maxsize) {
            return refuse(ex, 413, "file too large: " + data.length + " bytes, max " + maxsize);
        }
        File f = urlnamed ? dir : new File(dir, name(ex, fields, filename != null ? filename : part.getName()));
        if (put && !f.getParentFile().isDirectory()) {
            return refuse(ex, 409, "folder missing: " + relative(f.getParentFile()));
        }
        f.getParentFile().mkdirs();

        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String chunkid = value(ex, fields, "chunkid");
        String chunkamount = value(ex, fields, "chunkamount");
        String chunkbase = value(ex, fields, "chunkbase");
        String checksum = ex.getRequestHeaders().getFirst("checksum");
        File stored = f;
        if (range != null) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                raf.seek(Long.parseLong(range.replaceFirst("bytes\\s+(\\d+)-.*", "$1")));
                raf.write(data);
            }
        } else {
            Files.write(f.toPath(), data);
            if (chunkid != null && chunkamount != null && chunkbase != null) {
                File joined = new File(f.getParentFile(), chunkbase);
                TreeMap<Integer, File> got = pieces.computeIfAbsent(joined, k -> new TreeMap<Integer, File>());
                got.put(Integer.valueOf(chunkid), f);
                if (got.size() == Integer.parseInt(chunkamount)) {
                    pieces.remove(joined);
                    try (OutputStream out = new FileOutputStream(joined)) {
                        for (File piece : got.values()) {
                            Files.copy(piece.toPath(), out);
                            piece.delete();
                        }
                    }
                    stored = joined;
                }
            } else if (checksum != null && !checksum.equals(checksum(f, "crc")) && !checksum.equals(checksum(f, "md5"))) {
                f.delete();
                return refuse(ex, 400, "checksum mismatch for " + relative(f));
            }
        }

        StringBuilder answer = new StringBuilder(relative(stored)).append('\n');
        if (!put && checksum != null) {
            fields.put("checksum", checksum);
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            answer.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        return send(ex, put ? 201 : 200, answer.toString());
    }

    /** Size and checksum of a stored file, or whether the folder exists when no name came. */
    private int head(HttpExchange ex, File dir, File f) throws Exception {
        if (f == null) {
            return send(ex, dir.isDirectory() ? 200 : 404, "");
        }
        ex.getResponseHeaders().add("size", String.valueOf(f.isFile() ? f.length() : -1));
        String type = ex.getRequestHeaders().getFirst("checksum");
        if (f.isFile() && type != null) {
            ex.getResponseHeaders().add("checksum", checksum(f, type));
        }
        return send(ex, 200, "");
    }

    /** Pre-upload check: -1 for each fN path that exists, else 1. */
    private int precheck(HttpExchange ex, File dir, Map<String, String> fields) throws IOException {
        int n = Integer.parseInt(fields.get("numFiles"));
        boolean success = true;
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String path = fields.get("f" + i);
            boolean exists = path != null && new File(dir, path).exists();
            success &= !exists;
            results.append(";f").append(i).append(':').append(exists ? "-1" : "1");
        }
        return send(ex, 200, "success:" + (success ? 1 : 0) + ";totalFiles:" + n + results);
    }

    private static String value(HttpExchange ex, Map<String, String> fields, String key) {
        String value = fields.get(key);
        return value != null ? value : ex.getRequestHeaders().getFirst(key);
    }

    private static String name(HttpExchange ex, Map<String, String> fields, String fallback) {
        String relative = value(ex, fields, "relativefilename");
        return isPath(relative) ? relative : fallback;
    }

    private static boolean isPath(String value) {
        return value != null && value.length() > 0 && !value.equalsIgnoreCase("true");
    }

    private String relative(File f) {
        return f.getAbsolutePath().substring(folder.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private static String checksum(File f, String type) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        if (type.equalsIgnoreCase("crc")) {
            CRC32 crc = new CRC32();
            crc.update(data);
            return String.valueOf(crc.getValue());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static UploadContext context(final String type, final byte[] body) {
        return new UploadContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return type;
            }

            public int getContentLength() {
                return body.length;
            }

            public long contentLength() {
                return body.length;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
    }

    private int refuse(HttpExchange ex, int status, String why) throws IOException {
        ex.getResponseHeaders().add(ERROR_HEADER, why);
        return send(ex, status, why + "\n");
    }

    /** Logs the request, before the client can see the answer, and answers it. */
    private int send(HttpExchange ex, int status, String text) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status
                + (cookie != null ? " Cookie: " + cookie : "");
        System.out.println(line);
        log.add(line);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        return status;
    }
}
