package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.Filter;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the HTTP transfers: sources, targets, configuration, authentication and file helpers.
 */
public abstract class HTTPTransfer {

    private static final Log log = LogFactory.getLog(HTTPTransfer.class);

    public static int BUFFERSIZE = 4096;

    /**
     * Custom parameter naming the response header that carries a server error message.
     */
    public static String ERRORHEADER = "errorheader";

    /**
     * Custom parameter whose URL replaces the upload URL.
     */
    public static String DEPRECATEDURL = "deprecatedurl";

    /**
     * Key of the status code in the map returned by headInfo.
     */
    public static String STATUSCODEKEY = "statuscode";

    protected HttpClient client = null;

    private List source = new ArrayList();

    private List target = new ArrayList();

    private HashMap customParameters = new HashMap();

    private List transferListeners = new ArrayList();

    private List splitListeners = new ArrayList();

    private Conf conf = new Conf(new Properties(), null);

    /**
     * Volatile because the status is polled from other threads. 0 before, 1 during and 2 after a
     * run.
     */
    private volatile int status = 0;

    private String rootDir = null;

    private long resumeOffset = -1;

    private String username = null;

    private String password = null;

    /**
     * Filters made so far, by id.
     */
    private HashMap filters = new HashMap();

    /**
     * Creates the HTTP client.
     */
    public void init() throws ClientException {
        client = new HttpClient();
    }

    /**
     * @return Paths of the files and folders to send
     */
    public List getSource() {
        return source;
    }

    /**
     * @return URLs to send to
     */
    public List getTarget() {
        return target;
    }

    /**
     * @return Parameters sent with each file
     */
    public HashMap getCustomParameters() {
        return customParameters;
    }

    /**
     * @return TransferListeners
     */
    public List getTransferListeners() {
        return transferListeners;
    }

    /**
     * @return SplitListeners
     */
    public List getSplitListeners() {
        return splitListeners;
    }

    /**
     * @return Configuration
     */
    public Conf getRawConf() {
        return conf;
    }

    /**
     * Sets the configuration.
     */
    public void setRawConf(Conf conf) {
        this.conf = conf;
    }

    /**
     * @return 0 before a run, 1 while running, 2 when ended
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return Folder that relative file names start from
     */
    public String getRootDir() {
        return rootDir;
    }

    /**
     * Sets the folder that relative file names start from.
     */
    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Sets the byte the current file is sent from.
     */
    public void setResumeOffset(long resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    /**
     * @return HTTP client made by init
     */
    public HttpClient getClient() {
        return client;
    }

    /**
     * @return true when property threaded is true
     */
    public boolean isThreaded() {
        // Any value other than true, in any case, counts as false.
        return "true".equalsIgnoreCase(conf.getProperty("threaded"));
    }

    /**
     * @return The source files
     * @throws ClientException naming a path that does not exist or a file that is not allowed
     */
    public ArrayList getAllowedSourceFiles() throws ClientException {
        ArrayList files = new ArrayList();
        // Paths are checked in list order; the first missing or disallowed one throws, so nothing
        // is returned for the rest.
        for (String path : (List<String>) source) {
            File f = new File(path);
            if (!f.exists()) {
                throw new ClientException("file not found", path);
            }
            // Folders are not checked here.
            if (f.isFile() && !isAllowed(f)) {
                throw new ClientException("file not allowed", path);
            }
            files.add(f);
        }
        return files;
    }

    /**
     * A file must end in one of the extensions of property extensions (comma list, any case).
     * Folders and an unset list allow all.
     */
    public boolean isAllowed(File f) {
        String extensions = conf.getProperty("extensions");
        // An unset list or a folder allows everything.
        if (extensions == null || f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions.toLowerCase().split(",")) {
            // Each entry is a plain suffix, compared in lower case after trimming. An empty entry,
            // as from a trailing comma, matches every name.
            if (name.endsWith(ext.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The number, or -1 for null or not a number
     */
    public long getLong(String value) {
        try {
            // Whitespace around the number is allowed. -1 covers null and not-a-number alike, so
            // callers cannot tell them apart.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private long getLongProperty(String key, long unset) {
        String value = conf.getProperty(key);
        // Unset gives the caller's default, while a value that is not a number gives -1.
        return value == null ? unset : getLong(value);
    }

    /**
     * @return Property chunksize, 0 when unset
     */
    public long getChunkSize() {
        return getLongProperty("chunksize", 0);
    }

    /**
     * @return Property maxsize, 0 when unset
     */
    public long getMaxSize() {
        return getLongProperty("maxsize", 0);
    }

    /**
     * @return Property maxdepth, -1 (no limit) when unset
     */
    public long getMaxDepth() {
        return getLongProperty("maxdepth", -1);
    }

    /**
     * @return Number of chunks of the file, at least 1
     */
    public long getChunks(File f) {
        long chunksize = getChunkSize();
        // Zero, negative or invalid chunk sizes mean no split.
        if (chunksize <= 0) {
            return 1;
        }
        // Rounds up: a 10-byte file with chunksize 4 gives 3 chunks. An empty file still gives 1.
        return Math.max(1, (f.length() + chunksize - 1) / chunksize);
    }

    /**
     * @return Size of the file's last chunk
     */
    public long getLastChunkSize(File f) {
        // 10 bytes with chunksize 4 leave 10 - 2*4 = 2 bytes. Without splitting it is the whole
        // length; an empty file gives 0.
        return f.length() - (getChunks(f) - 1) * getChunkSize();
    }

    /**
     * @return Property retry, 0 when unset
     */
    public long getRetry() {
        return getLongProperty("retry", 0);
    }

    /**
     * @return Property retrydelay in seconds, 0 when unset
     */
    public long getRetryDelay() {
        return getLongProperty("retrydelay", 0);
    }

    /**
     * @return Property resume
     */
    public String getResume() {
        return conf.getProperty("resume");
    }

    /**
     * @return Property overwrite
     */
    public String getOverwrite() {
        return conf.getProperty("overwrite");
    }

    /**
     * @return Property template
     */
    public String getTemplate() {
        return conf.getProperty("template");
    }

    /**
     * @return Property templatescope
     */
    public String getTemplateScope() {
        return conf.getProperty("templatescope");
    }

    /**
     * @return Property ziponfly
     */
    public String getZipOnFly() {
        return conf.getProperty("ziponfly");
    }

    /**
     * @return Property zipfolder
     */
    public String getZipFolder() {
        return conf.getProperty("zipfolder");
    }

    /**
     * @return Property tmpfolder
     */
    public String getTmpFolder() {
        return conf.getProperty("tmpfolder");
    }

    /**
     * @return Property filterchain
     */
    public String getFilterChain() {
        return conf.getProperty("filterchain");
    }

    /**
     * @return Property encoding, else UTF-8
     */
    public String getEncoding() {
        String encoding = conf.getProperty("encoding");
        // Defaults to UTF-8 when unset.
        return encoding != null ? encoding : "UTF-8";
    }

    /**
     * @return Property paramfile, else uploadfile: the multipart field of the file
     */
    public String getParamFile() {
        String paramfile = conf.getProperty("paramfile");
        return paramfile != null ? paramfile : "uploadfile";
    }

    /**
     * @return Ids of property filters, or null
     */
    public List getFilterIDs() {
        String ids = conf.getProperty("filters");
        if (ids == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (String id : ids.split(",")) {
            list.add(id.trim());
        }
        return list;
    }

    /**
     * Runs the filter whose class property filter.id names, made once per id.
     *
     * @return Its result, or null when no filter is set or it keeps the input
     */
    public Object executeFilter(Object input, String id) throws ClientException {
        String classname = conf.getProperty("filter." + id);
        if (classname == null) {
            return null;
        }
        // One instance per id is made and reused. After the first call, a change to the class
        // property has no effect.
        Filter filter = (Filter) filters.get(id);
        if (filter == null) {
            try {
                // Needs a public no-argument constructor. Any reflection or cast failure is
                // wrapped in ClientException.
                filter = (Filter) Class.forName(classname.trim()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new ClientException(e);
            }
            filters.put(id, filter);
        }
        return filter.execute(input);
    }

    /**
     * Cleans what the filter of that id made.
     */
    public void cleanFilter(String id) {
        Filter filter = (Filter) filters.get(id);
        if (filter != null) {
            filter.clean();
        }
    }

    /**
     * Cleans what every filter made.
     */
    public void cleanFilter() {
        // Calls clean on every filter made so far, whether or not it was run for the current file.
        for (Filter filter : (Iterable<Filter>) filters.values()) {
            filter.clean();
        }
    }

    /**
     * Zips a file, or a folder with its tree under its own name, into name.zip in the tmp folder.
     *
     * @param mode Level 0-9, any other value for the default
     */
    public File compress(File fi, String mode) throws ClientException {
        String tmp = getTmpFolder();
        // Named after the input, so a second compress of the same name overwrites the earlier zip.
        // Defaults to the JVM temp folder.
        File zip = new File(tmp != null ? tmp : System.getProperty("java.io.tmpdir"), fi.getName() + ".zip");
        try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip))) {
            // A null or unreadable mode gives -1, which keeps the default level.
            long level = getLong(mode);
            if (level >= 0 && level <= 9) {
                zout.setLevel((int) level);
            }
            addZipEntry(zout, fi, fi.getName());
        } catch (IOException e) {
            // Removes a partial zip so no broken archive is left behind.
            zip.delete();
            throw new ClientException(e);
        }
        log.debug("Compressed " + fi.getAbsolutePath() + " to " + zip.getAbsolutePath());
        return zip;
    }

    private void addZipEntry(ZipOutputStream zout, File f, String name) throws IOException {
        if (f.isDirectory()) {
            // Folder entries end with "/" so they unpack as folders, empty ones included.
            zout.putNextEntry(new ZipEntry(name + "/"));
            zout.closeEntry();
            File[] children = f.listFiles();
            // listFiles gives null for an unreadable folder; it is then stored without content.
            if (children != null) {
                for (File child : children) {
                    addZipEntry(zout, child, name + "/" + child.getName());
                }
            }
        } else {
            zout.putNextEntry(new ZipEntry(name));
            try (FileInputStream in = new FileInputStream(f)) {
                in.transferTo(zout);
            }
            zout.closeEntry();
        }
    }

    /**
     * @return false when property zipmaxsize is over 0 and the zip is larger
     */
    public boolean checkZipMaxSize(File zip) {
        long max = getLongProperty("zipmaxsize", 0);
        // Zipmaxsize unset, zero, negative or invalid never rejects.
        return !(max > 0 && zip.length() > max);
    }

    /**
     * Without template: base_N.ext for counter N, the name for 0. A template is a MessageFormat
     * with {0} the base, {1} the extension with its dot and {2} the counter.
     *
     * @return The new name, or null when counter is over 0 and the template has no {2}
     */
    public String rename(String name, String template, int counter) {
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves names like ".profile" without an extension. For "a.txt" and counter 2 the
        // result is "a_2.txt".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        if (template == null) {
            return counter == 0 ? name : base + "_" + counter + ext;
        }
        // "{2" also catches forms such as {2,number}. Without the counter, every retry would give
        // the same name.
        if (counter > 0 && template.indexOf("{2") < 0) {
            return null;
        }
        // {0}-{2}{1} gives "a-2.txt". MessageFormat formats the counter by locale, e.g. 1000 as
        // "1,000", and treats single quotes as quoting.
        return MessageFormat.format(template, base, ext, counter);
    }

    /**
     * @return Mime types by property mimetype.ext first, else the JDK's
     */
    public FileNameMap getCustomFilenameMap() {
        final FileNameMap jdkmap = URLConnection.getFileNameMap();
        return new FileNameMap() {
            public String getContentTypeFor(String fileName) {
                int dot = fileName.lastIndexOf('.');
                // The extension after the last dot is lowercased, so mimetype.pdf covers ".PDF". A
                // mimetype property wins over the JDK table.
                String type = dot < 0 ? null : conf.getProperty("mimetype." + fileName.substring(dot + 1).toLowerCase());
                return type != null ? type : jdkmap.getContentTypeFor(fileName);
            }
        };
    }

    private String getAuthValue(HashMap m, String key) {
        // A given map is the only source. A key missing from it gives null and is not looked up in
        // the properties.
        return m != null ? (String) m.get(key) : conf.getProperty(key);
    }

    /**
     * Takes username and password from m, or from the properties when m is null.
     */
    public void setWWWAuthentication(HashMap m) {
        username = getAuthValue(m, "username");
        password = getAuthValue(m, "password");
    }

    /**
     * Sets the client's proxy (proxyhost, proxyport) and proxy credentials (proxyusername,
     * proxypassword) from m, or from the properties when m is null.
     */
    public void setProxyAuthentication(HashMap m) {
        // Needs init first, since it uses client.
        String proxyhost = getAuthValue(m, "proxyhost");
        if (proxyhost != null) {
            long proxyport = getLong(getAuthValue(m, "proxyport"));
            // A missing, invalid or non-positive port gives 80.
            client.getHostConfiguration().setProxy(proxyhost, proxyport > 0 ? (int) proxyport : 80);
            String proxyusername = getAuthValue(m, "proxyusername");
            if (proxyusername != null) {
                client.getState().setProxyCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(proxyusername, getAuthValue(m, "proxypassword")));
            }
        }
    }

    /**
     * @return User name for the server
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return Password for the server
     */
    public String getPassword() {
        return password;
    }

    /**
     * With a user name, sets the client's credentials for any scope and sends them preemptively.
     */
    public void authenticate() {
        // Needs init first. Without a user name nothing is set.
        if (username != null) {
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            // Sends the credentials with the first request instead of waiting for a 401 challenge.
            client.getParams().setAuthenticationPreemptive(true);
        }
    }

    /**
     * Sends a HEAD request, or MKCOL when create is true, with the headers.
     *
     * @return Response headers by lower-case name, and STATUSCODEKEY with the status
     */
    public Map headInfo(String url, HashMap headers, boolean create) throws ClientException {
        HttpMethod method = null;
        if (create) {
            // HttpClient has no MKCOL method class, so the name is overridden on the base method.
            method = new HttpMethodBase(url) {
                public String getName() {
                    return "MKCOL";
                }
            };
        } else {
            method = new HeadMethod(url);
        }
        if (headers != null) {
            for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
                method.setRequestHeader((String) header.getKey(), (String) header.getValue());
            }
        }
        try {
            int statuscode = client.executeMethod(method);
            HashMap map = new HashMap();
            for (Header header : method.getResponseHeaders()) {
                // Names are lowercased, so lookups ignore case. With repeated headers the last
                // value wins.
                map.put(header.getName().toLowerCase(), header.getValue());
            }
            // The status is stored as a string.
            map.put(STATUSCODEKEY, String.valueOf(statuscode));
            return map;
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        } finally {
            // Frees the connection even when the request failed.
            method.releaseConnection();
        }
    }

    /**
     * Feeds the first n bytes of the file, all when n is below 0, to crc or md.
     */
    private void digest(File f, long n, CRC32 crc, MessageDigest md) throws ClientException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[BUFFERSIZE];
            // A negative n means the whole file; n = 0 reads nothing.
            long left = n < 0 ? Long.MAX_VALUE : n;
            int len = 0;
            // The cast is safe because the value is at most the buffer length. The loop stops at
            // end of file even when n is longer.
            while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                // A given crc takes precedence, so exactly one of crc and md should be set.
                if (crc != null) {
                    crc.update(buf, 0, len);
                } else {
                    md.update(buf, 0, len);
                }
                left -= len;
            }
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * @return CRC32 of the first n bytes, of the whole file when n is below 0
     */
    public long getCRC32(File f, long n) throws ClientException {
        CRC32 crc = new CRC32();
        digest(f, n, crc, null);
        return crc.getValue();
    }

    /**
     * @return MD5 of the first n bytes, of the whole file when n is below 0
     */
    public byte[] getMD5(File f, long n) throws ClientException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest(f, n, null, md);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new ClientException(e);
        }
    }

    /**
     * @return Two hex digits a byte
     */
    public String hexDump(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (byte b : bytes) {
            // %x treats a byte as unsigned, so -1 becomes "ff", and 0x0a becomes "0a" thanks to
            // the padding.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * @return The configuration properties
     */
    public HashMap getParameters(String type) {
        Properties properties = conf.getProperties();
        // A copy, so changes to the map leave the configuration alone. Null properties give an
        // empty map.
        return properties != null ? new HashMap(properties) : new HashMap();
    }
}
