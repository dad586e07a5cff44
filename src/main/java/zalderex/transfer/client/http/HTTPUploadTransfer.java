/*
 * Uploads locally selected files and folders to an HTTP endpoint with Commons HttpClient. The body
 * is sent as a multipart POST, as a PUT with the parameters carried as headers, or not at all.
 * run() gathers the allowed sources, applies an optional preprocessing filter and an optional
 * pre-upload existence check, then walks each source through process, processFile,
 * splitAndTransfer or transferAndRetry, and finally transfer. Per-file state lives in shared
 * fields (zip, processed, pfin, fout, param, sfullfilename, rfilename, uploadedfiles) that these
 * methods set and clear in turn. cancel() may run on another thread: it sets a volatile flag the
 * loops poll and closes the open streams. init() must precede begin() because it sets uploadurl.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard HTTP Upload transfer class
 */
public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {

    /**
     * Shared logger, also used by the inner CheckResponse class.
     */
    private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);

    /**
     * filename relative to user defined root folder
     */
    public static String RELATIVEFILENAME = "relativefilename";

    /**
     * notification of filename relative to user defined root folder
     */
    public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";

    /**
     * Custom-parameter key; when its value is "true", transfer sends the file's directory joined
     * with the possibly renamed upload name instead.
     */
    public static String FULLFILENAME = "fullfilename";

    /**
     * Values "true" or "initial" make transfer send the path chosen before any filter or
     * compression; "initial" and "oncompleted" also change which File listeners receive in
     * transferCompleted.
     */
    public static String SELECTEDFULLFILENAME = "selectedfullfilename";

    /**
     * When "true", the file's lastModified milliseconds are sent both in HEAD probe headers and as
     * a request parameter.
     */
    public static String FILETIMESTAMP = "filetimestamp";

    /**
     * When "true", empty folders are uploaded or checked as entries themselves; recurseProcess
     * reads it from custom parameters, recurseAddPaths from the raw configuration.
     */
    public static String EMPTYDIRECTORY = "emptydirectory";

    /**
     * Per-chunk extra parameter holding the 1-based chunk number.
     */
    public static String CHUNKID = "chunkid";

    /**
     * Per-chunk extra parameter holding the total chunk count from getChunks.
     */
    public static String CHUNKAMOUNT = "chunkamount";

    /**
     * Per-chunk extra parameter holding the original file name, replaced by the template name in
     * transfer for non-range on-the-fly chunks.
     */
    public static String CHUNKBASE = "chunkbase";

    /**
     * Per-chunk extra parameter holding the whole file's length in bytes.
     */
    public static String CHUNKBASESIZE = "chunkbasesize";

    /**
     * Carries the "chunkmode" configuration value when slices are sent straight from the source
     * file instead of from temp chunk files.
     */
    public static String CHUNKONFLY = "chunkonfly";

    /**
     * Byte offset of the current on-the-fly slice; transfer may overwrite it with the server's
     * size, and splitAndTransfer then jumps to that offset.
     */
    public static String CHUNKONFLYOFFSET = "chunkonflyoffset";

    /**
     * Length in bytes of the current on-the-fly slice; also used as the size reported to
     * transferStarted.
     */
    public static String CHUNKONFLYSIZE = "chunkonflysize";

    /**
     * MessageFormat pattern whose {0} is the chunk number; with pattern "part{0}", chunk 3 of
     * "a.bin" becomes "a.bin.part3".
     */
    public static String CHUNKEXTENSION = "chunkextension";

    /**
     * Replacement upload name chosen by transfer's rename loop in "onflyrange" mode, handed back
     * to splitAndTransfer for the following slices.
     */
    public static String ALTCHUNKBASE = "altchunkbase";

    /**
     * Set to "stop" by transfer when rename yields no further name; splitAndTransfer then leaves
     * its chunk loop.
     */
    public static String CHUNKACTION = "chunkaction";

    /**
     * "put" selects PutMethod, "none" sends no request, and any other value or absence selects
     * POST.
     */
    public static String HTTPMETHOD = "httpmethod";

    /**
     * Forwarded as a header on the HEAD probes used for resume and overwrite checks.
     */
    public static String ACCOUNT = "account";

    /**
     * When "false" and an error header is configured, transferAndRetry rethrows the first failure
     * instead of retrying.
     */
    public static String RETRYERRORHEADER = "retryonerrorheader";

    /**
     * When "true", every custom parameter is copied into the HEAD probe headers, without replacing
     * headers already set.
     */
    public static String HEADEXTRAPARAMETERS = "headextraparameters";

    /**
     * When "true", process deletes the originally selected file after upload, unless Conf.SAFE is
     * set.
     */
    public static String DELETEAFTERUPLOAD = "deleteafterupload";

    /**
     * When "true", begin passes the custom parameters to the proxy and WWW authentication setters;
     * otherwise they receive null.
     */
    public static String DYNAMICAUTH = "dynamicauth";

    /**
     * With PUT, "true" makes transfer probe the target folder URL and ask headInfo to create it
     * when the probe returns 404.
     */
    public static String MKCOL = "mkcol";

    /**
     * Volatile because cancel() may be called from a thread other than the one running run(); the
     * loops in run and preUploadCheck poll it, and transferAndRetry stops retrying once it is set.
     */
    protected volatile boolean cancelled = false;

    /**
     * Part source built for the current POST body and replaced on every transfer call.
     */
    protected CustomFilePartSource source = null;

    /**
     * Current multipart file part, volatile so that cancel() sees it and can close it to abort a
     * running POST.
     */
    protected volatile CustomFilePart param = null;

    /**
     * Stream writing the current temp chunk file; set to null once closed so cancel() and the
     * finally block do not close it again.
     */
    protected volatile FileOutputStream fout = null;

    /**
     * Stream feeding a PUT body; closed by transfer's finally block or by cancel().
     */
    protected volatile FileInputStream pfin = null;

    /**
     * Set from the first target in init; transfer replaces it when the DEPRECATEDURL parameter
     * starts with "http", and the replacement stays for later files.
     */
    protected String uploadurl = null;

    /**
     * Absolute path of the file as selected, before filters or compression; set at the start of
     * process and cleared at its end.
     */
    protected String sfullfilename = null;

    /**
     * Relative name last computed in transfer for RELATIVEFILENAME; used for the notification list
     * and reset after each selected file.
     */
    protected String rfilename = null;

    /**
     * Files reported to transferDone, rebuilt empty at the start of each run.
     */
    protected ArrayList uploadedfiles = null;

    /**
     * Temporary compressed copy of the current file, removed by deleteTmpZip after each file and
     * again in run's finally block.
     */
    protected File zip = null;

    /**
     * Last filter output; when it is non-null at the end of run, cleanFilter() is called for it.
     */
    protected File processed = null;

    /**
     * Progress-bar option; the value "chunkratio" forces the chunked path even when a file fits in
     * one chunk.
     */
    protected String chunkratioStr = null;

    /**
     * Resets the cancel flag and the per-upload fields so that a new instance starts idle.
     */
    public HTTPUploadTransfer() {
        super();
        cancelled = false;
        source = null;
        param = null;
        uploadurl = null;
    }

    /**
     * Sets defaults.
     */
    public void init() throws ClientException {
        // Parent initialisation runs first so that the configuration and targets read below are
        // available.
        super.init();

        setStatus(0);

        // get default chunk ratio to apply
        chunkratioStr = getRawConf().getResource("progress.bar.upload.option");

        /**
         * validate upload url
         */
        List tg = getTarget();
        // A missing or empty target list aborts with ClientException; only the first entry becomes
        // the upload URL.
        if (tg == null || tg.size() <= 0) {
            throw new ClientException("HTTP upload url is missing");
        }

        uploadurl = (String) tg.get(0);

    }

    /**
     * Begin upload.
     */
    public void begin() {
        // Status 0 before authentication; run moves it to 1 while working and to 2 when finished.
        setStatus(0);

		HashMap authmap = null;
		// authmap stays null unless DYNAMICAUTH equals "true" in any case, so both authentication
		// setters receive the same map or null.
		String dynamicauth = (String)getCustomParameters().get(DYNAMICAUTH);
		if (dynamicauth != null && dynamicauth.equalsIgnoreCase("true")) {
			authmap = getCustomParameters();
		}
		
		setProxyAuthentication(authmap);
		setWWWAuthentication(authmap);

		// Threaded mode returns at once, with run() on a thread named HTTPUPLOAD; otherwise the
		// caller blocks until the whole upload ends.
		if (isThreaded()) {
            new Thread(this, "HTTPUPLOAD").start();
        } else {
            log.info("Not threaded");
            run();
        }
    }

    /**
     * Run thread and perform set backs if necessary.
     */
    public void run() {
        setStatus(1);
        // Cleared here so that a cancel from an earlier run does not stop this one.
        cancelled = false;

        uploadedfiles = new ArrayList();
        ArrayList files = null;

        try {
            // A requirements failure notifies transferFailed and leaves files null, so the whole
            // upload block below is skipped.
            files = getAllowedSourceFiles();
            
            for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
                listener.transferTriggered(files, 1);
            }
        } catch (ClientException e) {
            log.debug(e);
            for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
                listener.transferFailed(e);
            }
            log.info("Upload failed - Files requirements");
        }

        // Nothing is sent when the run was cancelled or no allowed file exists; the status still
        // ends at 2.
        if (!cancelled && files != null && files.size() > 0) {
            zip = null;
            processed = null;
            pfin = null;

            try {
                // A non-null preprocessing result replaces the source list in place, so the
                // pre-check and the upload loop both see the preprocessed paths.
                List preprocessedFiles = (List) executeFilter(getSource(), "preprocessing");
                if (preprocessedFiles != null) {
                    getSource().clear();
                    getSource().addAll(preprocessedFiles);
                }

                // A failed pre-check calls cancel(), which sets the flag; the loop below then runs
                // no iteration, but transferDone still fires with the empty list.
                if (isPerformPrecheckSet()) {
                    try {
                        preUploadCheck();
                    } catch (ClientException e) {
                        log.debug(e);
                        for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
                            listener.transferFailed(e);
                        }
                        cancel();
                        log.info("Upload failed - Failed ECS Pre-Check");
                    }
                }

                Iterator it = getSource().iterator();
                while (it.hasNext() && !cancelled) {
                    String ffile = (String) it.next();
                    File fi = new File(ffile);
                    // Root is the absolute path minus the name, that is the parent with its
                    // trailing separator: "/data/docs/a.txt" gives "/data/docs/".
                    // getRelativeFilename trims paths by this prefix.
                    setRootDir(fi.getAbsolutePath().substring(0, fi.getAbsolutePath().length() - fi.getName().length()));

                    // Folders are handed whole to process when zip-folder mode is "true", where
                    // processFile can compress them; otherwise their files are walked up to
                    // getMaxDepth.
                    if (fi.isDirectory()) {
                        String zipfolder = getZipFolder();
                        if (zipfolder != null && zipfolder.equalsIgnoreCase("true")) {
                            process(fi);
                        } else {
                            recurseProcess(fi, 0, getMaxDepth());
                        }
                    } else {
                        process(fi);
                    }
                }

                for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
                    listener.transferDone(uploadedfiles);
                }
            } catch (ClientException e) {
                if (!cancelled) {
                    for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
                        listener.transferFailed(e);
                    }

                    log.info("Upload failed");
                }
            } finally {
                // Cleanup runs on success and on failure: the temp zip, the filter output if one
                // exists, and the preprocessing filter output every time.
                deleteTmpZip();

                //clean filters images
                if (processed != null) {
                    cleanFilter();
                }

                //clean only preprocessing filter
                cleanFilter("preprocessing");
            }
        }

        setStatus(2);
    }


    /**
     * Use to check that a file is not already uploaded
     */
    private void preUploadCheck() throws ClientException 
    {

        // Collects the files and empty folders under every source entry, posts them to the check
        // URL, and throws a list of the entries the server reports as existing.
        log.debug("Performing pre upload check");
        Iterator it = getSource().iterator();
        String ffile = null;
        File fi;
        ArrayList addedPaths = new ArrayList();

        String rootPath = null;
        while (it.hasNext() && !cancelled) {
            ffile = (String) it.next();
            fi = new File(ffile);
            // A top-level folder is added itself, then its contents; a top-level file is added by
            // recurseAddPaths' else branch, because listFiles returns null for a plain file.
            if (fi.isDirectory())
            {
                log.info("Adding directory :"+fi.getPath());
                addedPaths.add(fi);
            }

            // rootPath keeps the parent of the last source entry, and that prefix length is
            // removed from every path sent and reported.
            rootPath = fi.getAbsolutePath().substring(0, fi.getAbsolutePath().length() - fi.getName().length());
            recurseAddPaths(fi,addedPaths,0,getMaxDepth());

        }
        
       	// On failure the message lists each entry the server marked as existing.
       	CheckResponse resp =  sendCheckData(addedPaths,rootPath);
       	if (!resp.isSuccess())
       	{
       		String failedFile = getFailedFiles(resp,addedPaths,rootPath);
       		throw new ClientException("Error Uploading:\n\n"+failedFile);
       	}
    }
    
    /*
     * Gets the files and/or folders that already exist in ecs.
     */
    private String getFailedFiles(CheckResponse resp,ArrayList sendFiles, String rootPath)
    {
        // Result index i matches the i-th entry of sendFiles, because sendCheckData numbered keys
        // f0, f1 in the same order; "-1" marks an existing entry. Results ["0","-1"] with rootPath
        // "/data/" and second file "/data/docs/b.txt" yield "Already Exists :docs/b.txt".
        StringBuffer failedFile = new StringBuffer();
        String results[] = resp.getResults();
        for (int i=0;i<results.length;i++)
        {    
            if (results[i].equals("-1"))
            {
               File f = (File)sendFiles.get(i);
               String relPath = f.getPath().substring(rootPath.length());
               failedFile.append("Already Exists :").append(relPath).append("\n");
            }
        }
        return failedFile.toString();    	
    }

    private CheckResponse sendCheckData(ArrayList addedPaths, String rootPath) throws ClientException
    {
    	CheckResponse checkResponse = null;
        try 
        {
            // The check URL comes from "preuplcheck_url"; constructing a URL from it validates the
            // format, and a malformed value becomes a ClientException.
            String posturl = getRawConf().getProperty("preuplcheck_url");
            log.info("Posting preupload check to "+posturl);
            URL url = new URL(posturl);
            PostMethod method = new PostMethod(posturl);
            // Asks the client to send Expect: 100-continue before the form body.
            method.getParams().setBooleanParameter("http.protocol.expect-continue", true);

            String encoding = getRawConf().getProperty("encoding");
            if (encoding != null && encoding.length() > 0) {
                method.getParams().setContentCharset(encoding);
            }

            Iterator it = addedPaths.iterator();

            File file = null;
            String key,value;
            ArrayList nvps = new ArrayList();
            int cnt=0;
            while (it.hasNext()) {

                // Keys run f0, f1 in list order. The value swaps backslashes for '/' and drops the
                // rootPath prefix, which keeps its length, and folders get a trailing '/':
                // "C:\data\docs" with root "C:\data\" becomes "docs/".
                key = "f"+Integer.toString(cnt);
                file = (File) it.next();
                boolean isDir = file.isDirectory();

                value = file.getPath().replace('\\','/').substring(rootPath.length());
                
                if (isDir)
                {
                    value += "/";
                }
                log.info("Adding "+key+" with value "+value+" to post");
                nvps.add(new NameValuePair(key,value));
                cnt++;
            }

            // numFiles tells the server how many fN keys follow.
            nvps.add(new NameValuePair("numFiles",Integer.toString(cnt)));
            method.setRequestBody((NameValuePair[])nvps.toArray(new NameValuePair[0]));

            // Credentials are scoped to the check URL's host and port and are set only when both
            // username and password exist.
            String username = getUsername();
    		String password = getPassword();
    		if (username != null && password != null) 
    		{
    			client.getState().setCredentials(
    					new AuthScope(url.getHost(), url.getPort()), 
    					new UsernamePasswordCredentials(username, password));
    		}
            	
            // Cookies are read as cookiename/cookievalue, then cookiename1/cookievalue1,
            // cookiename2 and so on; the first missing half of a pair ends the loop.
            HashMap params = getParameters(null);
            if (params!=null)
            {
            	String i = "";
 	            String cookieName,cookieValue;
        	    int j=1;
 	            while (true)
        	    {
        	        cookieName = (String)params.get("cookiename"+i);
                	cookieValue = (String)params.get("cookievalue"+i);
                	if (cookieName!=null && cookieValue!=null)
                	{	
	                	Cookie c = new Cookie(url.getHost(), cookieName, cookieValue, "/", null, false);
        	        	i = String.valueOf(j++);
                	    client.getState().addCookie(c);
	                }else
        	        {
                	    break;
	                }
    	    	}
         	}
            log.info("Posted form to : " 
                            + method.getQueryString());

            // The status code is not inspected; the body alone decides success through
            // CheckResponse.
            client.executeMethod(method);
            
            // The delimiter is passed to String.split, so it is treated as a regular expression.
            String delim = getRawConf().getProperty("preuplcheck_response_param_delimeter");
            checkResponse = new CheckResponse(method.getResponseBodyAsString(),delim);
       
        } catch (MalformedURLException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        }
        
        // checkResponse is non-null here because every failure path above throws.
        log.debug(checkResponse.getResponseBody());
        System.out.println(checkResponse.getResponseBody());
        return checkResponse;
    	
    }
    
    /**
     * Mirrors recurseProcess but collects Files instead of uploading them. Non-empty folders below
     * the top are not added, only their files. A negative maxDepth means unlimited depth; with
     * maxDepth 1, folders at depth 1 are entered but their subfolders are not.
     */
    private void recurseAddPaths(File folder, ArrayList paths,long currentDepth, long maxDepth) {

        File[] children = folder.listFiles();
        File fi = null;
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                fi = children[i];
                if (fi.isDirectory()) {
                    if (maxDepth > -1) {
                        if ((currentDepth + 1) <= maxDepth) {
                            recurseAddPaths(fi, paths, currentDepth + 1, maxDepth);
                        }
                    } else {
                        recurseAddPaths(fi, paths,currentDepth + 1, maxDepth);
                    }
                } else {
                    paths.add(fi);
                }
                // Logs every child, including folders skipped by the depth limit.
                log.info("Adding path "+fi.getPath());
            }
        } else {
            // Reached for an empty folder or for a plain file, since listFiles returns null for a
            // non-directory.
            String emptyDir = getRawConf().getProperty(EMPTYDIRECTORY);
            if (folder.isDirectory()) {
                if (emptyDir!= null && emptyDir.equalsIgnoreCase("true")) {
                    log.info("Adding EMPTY directory "+folder.getPath());
                    paths.add(folder);
                }
            } else {
                log.info("Adding file from root "+folder.getPath());
                paths.add(folder);
            }
        }
    }

    /**
     * Only "T" or "1", in any case, enable the pre-check; null or any other value disables it.
     */
    private boolean isPerformPrecheckSet()
    {
    	boolean retval=false;
    	String precheck = getRawConf().getProperty("preuplcheck");
    	if (precheck!=null && (precheck.equalsIgnoreCase("T") || (precheck.equalsIgnoreCase("1"))))
    	{
    		retval = true;
    	}
    	return retval;
    }
    
    /**
     * Filter, compress and send selected file over HTTP.
     *
     * @param selectedFile Selected file to upload
     */
    protected void process(File selectedFile) throws ClientException {

        //allow only selected files
        if (!isAllowed(selectedFile)) {
            // Disallowed files are skipped without notice and without touching sfullfilename.
            return;
        }

        //backup selected full filename
        sfullfilename = selectedFile.getAbsolutePath();

        // Each filter id runs on selectedFile. In "series" mode the output feeds the next filter;
        // otherwise each output is uploaded and cleaned on its own. A filter returning null makes
        // the original file upload, at most once: with filters a and b in parallel, a output and b
        // null, both a's output and the original are sent.
        List filterid = getFilterIDs();

        if (filterid != null && filterid.size() > 0) {
            boolean originalfile = false;
            String filterchain = getFilterChain();

            for (String id : (List<String>) filterid) {
                processed = (File) executeFilter(selectedFile, id);
                if (processed != null) {
                    processFile(processed);

                    //check if next filter must take the previous result as input.
                    if (filterchain != null && filterchain.equalsIgnoreCase("series")) {
                        // In series mode processed keeps the last output, so run's finally block
                        // calls cleanFilter() for it.
                        selectedFile = processed;
                    } else {
                        cleanFilter(id);
                        processed = null;
                    }
                } else {
                    if (!originalfile) {
                        processFile(selectedFile);
                        originalfile = true;
                    }
                }
            }
        } else {
            processFile(selectedFile);
        }

        // Deletion targets the originally selected path, not the filter or zip output.
        if (!Conf.SAFE) {
            String deleteAfterUpload = (String) getCustomParameters().get(DELETEAFTERUPLOAD);
            if (deleteAfterUpload != null && deleteAfterUpload.equalsIgnoreCase("true")) {
                new File(sfullfilename).delete();
            }
        }

        // Cleared so that the next file's notification and parameters do not reuse this file's
        // names.
        rfilename = null;
        sfullfilename = null;
    }


    protected void processFile(File selectedFile) throws ClientException {
        // Any zip-on-fly value except "false" is passed to compress. A null result sends the
        // original file; a zip over the size limit is deleted and the file skipped with no error.
        if (getZipOnFly() != null && !getZipOnFly().equalsIgnoreCase("false")) {
            zip = compress(selectedFile, getZipOnFly());

            if (zip != null) {
                if (!checkZipMaxSize(zip)) {
                    deleteTmpZip();
                    return;
                }

                selectedFile = zip;
            }
        }

        /**
         * Chunk
         */
        if (getChunks(selectedFile) > 1 || (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio"))) {
            // Split when more than one chunk is needed or when "chunkratio" forces it;
            // splitAndTransfer rechecks the size and may still send the file whole.
            splitAndTransfer(selectedFile);
        } else {
            transferAndRetry(selectedFile, null);
        }

        // The zip is removed after each file so that the next file's compress starts fresh.
        deleteTmpZip();
    }

    /**
     * Safe to call repeatedly: the field is set to null after deletion, and a null field does
     * nothing.
     */
    private void deleteTmpZip() {
        if (zip != null) {
            log.debug("Deleting : "+zip.getAbsolutePath());
            zip.delete();
            zip = null;
        }
    }

    /**
     * Process folder recursively.
     *
     * @param folder Folder to be processed
     */
    protected void recurseProcess(File folder, long currentDepth, long maxDepth) throws ClientException {

        // Uses the same depth rule as recurseAddPaths. An empty folder is uploaded as an entry
        // only when the EMPTYDIRECTORY custom parameter is "true".
        File[] children = folder.listFiles();
        File fi = null;
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                fi = children[i];
                if (fi.isDirectory()) {
                    if (maxDepth > -1) {
                        if ((currentDepth + 1) <= maxDepth) {
                            recurseProcess(fi, currentDepth + 1, maxDepth);
                        }
                    } else {
                        recurseProcess(fi, currentDepth + 1, maxDepth);
                    }
                } else {
                    process(fi);
                }
            }
        } else {
            String emptyDir = (String) getCustomParameters().get(EMPTYDIRECTORY);
            if (emptyDir != null && emptyDir.equalsIgnoreCase("true")) {
                process(folder);
            }
        }
    }


    protected void splitAndTransfer(File fi) throws ClientException {
        File chunk = null;
        // Whole file length, used for the size limit, chunk parameters and trimming the last
        // on-the-fly slice.
        long fsize = fi.length();
        FileInputStream fin = null;

        long chunksize = getChunkSize();
        boolean onFly = false;
        long offset = 0;

        // Any non-null "chunkmode" means on-the-fly: no temp chunks are written, and the whole
        // file is passed to transfer with offset and size parameters.
        String onFlyMode = getRawConf().getProperty("chunkmode");
        if (onFlyMode != null) {
            onFly = true;
        }

        try {
            // A file over a positive size limit fails with its path before any listener is
            // notified.
            if (getMaxSize() > 0 && fsize > getMaxSize()) {
                throw new ClientException("max size exceeded", fi.getAbsolutePath());
            }

            // Splitting needs a positive chunk size and either a file larger than one chunk or the
            // "chunkratio" option; otherwise the file goes out in one transfer.
            if (chunksize > 0 && (fsize > chunksize || (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")))) {
                // The last chunk's size is reported separately to splitStarted.
                long fchunks = getChunks(fi);
                long lastChunkSize = getLastChunkSize(fi);

                int fchunksnum = 0;
                String fname = fi.getName();

                String altChunkName = null;
                long onFlyFileSize = fi.length();

                for (SplitListener listener : (List<SplitListener>) getSplitListeners()) {
                    listener.splitTriggered(fi, fsize, chunksize, fchunks, fname);
                }

                log.info("Split triggered");

                byte[] tmpbuf = new byte[BUFFERSIZE];
                int len = 0;
                long piecemax = 0;

                if (!onFly) {
                    fin = new FileInputStream(fi);
                }

                // The counter is incremented before use, so chunk numbers start at 1.
                while (fchunksnum < fchunks) {
                    fchunksnum++;

                    // On-the-fly slices also stop once the offset reaches the file length, which
                    // happens after a server-reported offset skips ahead.
                    if (onFly) {
                        if (offset >= onFlyFileSize) {
                            break;
                        }
                    }

                    for (SplitListener listener : (List<SplitListener>) getSplitListeners()) {
                        // Listeners are told the full chunk size for every chunk but the last.
                        if (fchunksnum < fchunks) {
                            listener.splitStarted(fchunksnum, chunksize);
                        } else {
                            listener.splitStarted(fchunksnum, lastChunkSize);
                        }
                    }

                    log.info("Split started " + fchunksnum + "/" + fchunks);

                    if (!onFly) {
                        String str = null;
                        // Chunk names take the source name plus "." and the number or extension
                        // pattern, in the temp folder if set or else beside the source:
                        // "video.mp4" chunk 2 with neither gives "/path/video.mp4.2".
                        String chunkextension = (String) getCustomParameters().get(CHUNKEXTENSION);
                        if (chunkextension != null) {
                            Object[] args = {String.valueOf(fchunksnum)};
                            str = MessageFormat.format(chunkextension, args);
                        } else {
                            str = String.valueOf(fchunksnum);
                        }

                        String spooldir = getTmpFolder();

                        if (spooldir != null) {
                            chunk = new File(spooldir + "/" + fi.getName() + "." + str);
                        } else {
                            chunk = new File(fi.getAbsolutePath() + "." + str);
                        }

                        fout = new FileOutputStream(chunk);

                        // piecemax counts bytes written, added at the top of each pass, and reads
                        // are capped so the chunk never exceeds chunksize. With a 4-byte buffer
                        // and chunksize 10, reads take 4, 4, then 2; the next pass asks for 0
                        // bytes, gets 0 and breaks. End of file also breaks.
                        piecemax = 0;
                        len = 0;
                        while (piecemax < chunksize) {
                            piecemax = piecemax + len;
                            if (piecemax + tmpbuf.length > chunksize) {
                                len = fin.read(tmpbuf, 0, (int) (chunksize - piecemax));
                            } else {
                                len = fin.read(tmpbuf);
                            }

                            if (len > 0) {
                                fout.write(tmpbuf, 0, len);
                            } else {
                                break;
                            }

                            for (SplitListener listener : (List<SplitListener>) getSplitListeners()) {
                                listener.dataSplit(len);
                            }
                        }

                        // Closed and set to null before sending so that cancel() and finally do
                        // not act on a finished stream.
                        fout.close();
                        fout = null;
                    } else {
                        // The last slice is trimmed to the remaining bytes: fsize 25, chunksize
                        // 10, offset 20 gives 5. The reduced chunksize is kept for any later pass.
                        if (offset + chunksize > fsize) {
                            chunksize = fsize - offset;
                        }

                        for (SplitListener listener : (List<SplitListener>) getSplitListeners()) {
                            listener.dataSplit(chunksize);
                        }
                    }

                    for (SplitListener listener : (List<SplitListener>) getSplitListeners()) {
                        listener.splitCompleted(fchunksnum);
                    }

                    log.info("Split completed " + fchunksnum + "/" + fchunks);

                    // A fresh map per chunk, because transfer may write CHUNKACTION, ALTCHUNKBASE
                    // and CHUNKONFLYOFFSET back into it.
                    HashMap extra = new HashMap();
                    extra.put(CHUNKID, String.valueOf(fchunksnum));
                    extra.put(CHUNKAMOUNT, String.valueOf(fchunks));
                    extra.put(CHUNKBASE, fname);
                    extra.put(CHUNKBASESIZE, String.valueOf(fsize));

                    if (!onFly) {
                        //send
                        transferAndRetry(chunk, extra);

                        // Each temp chunk is deleted as soon as it has been sent, so at most one
                        // exists at a time.
                        chunk.delete();
                        chunk = null;
                    } else {
                        // In "onflyrange" mode the slice is identified by its offset alone, so id,
                        // count and base are dropped; a replacement name from the previous slice
                        // is carried forward.
                        if (onFlyMode.equalsIgnoreCase("onflyrange")) {
                            extra.remove(CHUNKID);
                            extra.remove(CHUNKAMOUNT);
                            extra.remove(CHUNKBASE);

                            if (altChunkName != null) {
                                extra.put(ALTCHUNKBASE, altChunkName);
                            }
                        }

                        extra.put(CHUNKONFLY, onFlyMode);
                        extra.put(CHUNKONFLYOFFSET, String.valueOf(offset));
                        extra.put(CHUNKONFLYSIZE, String.valueOf(chunksize));

                        transferAndRetry(fi, extra);
                        // transfer sets "stop" when it cannot find a free name, which ends the
                        // remaining slices.
                        String chunkaction = (String) extra.get(CHUNKACTION);
                        if (chunkaction != null && chunkaction.equalsIgnoreCase("stop")) {
                            break;
                        }

                        altChunkName = (String) extra.get(ALTCHUNKBASE);

                        // A server offset different from the local one means bytes are already
                        // there: the counter becomes the number of whole chunks before it, so the
                        // next increment labels the right slice. Offset 35 with chunksize 10 gives
                        // (35 - 5) / 10 = 3, so the next slice is numbered 4 and starts at 35.
                        long onflyoffset = getLong((String) extra.get(CHUNKONFLYOFFSET));

                        if (onflyoffset != offset) {
                            //int operator is equivalent to math.floor for positive number
                            fchunksnum = (int) ((onflyoffset - (int) onflyoffset % chunksize) / chunksize);
                            offset = onflyoffset;
                        } else {
                            offset += chunksize;
                        }
                    }
                }

                // Sequential reading of the source ends once every chunk is written.
                if (!onFly) {
                    //close fi
                    fin.close();
                    fin = null;
                }
            } else {
                transferAndRetry(fi, null);
            }
        } catch (Exception e) {
            // Other exceptions are wrapped so that callers only deal with ClientException.
            log.error(e);
            if (e instanceof ClientException) {
                throw (ClientException) e;
            } else {
                throw new ClientException(e);
            }
        } finally {
            // After a failure this closes any open stream and deletes a half-sent temp chunk.
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                log.error(e);
            }

            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                log.error(e);
            }

            if (chunk != null) {
                chunk.delete();
            }
        }
    }


    protected void transferAndRetry(File f, HashMap extra) throws ClientException {
        /**
         * retry
         */
        if (getRetry() > 0) {
            // Total attempts are getRetry() + 1: with retry 2, the third failure gives
            // currentretry 3 > 2 and rethrows.
            int currentretry = 0;

            boolean done = false;
            while (!done && currentretry <= getRetry()) {
                try {
                    transfer(f, extra);
                    done = true;
                } catch (ClientException e) {
                    currentretry++;

                    //throws exception on cancel
                    if (cancelled || currentretry > getRetry()) {
                        throw e;
                    }

                    log.info("Attempt " + currentretry + "/" + getRetry());
                    
                    //check whether error to be discarded because contained inside an header
                    String headererror = (String)getCustomParameters().get(ERRORHEADER);
                    // When the server reports errors through a header and retry-on-error is
                    // "false", the error is treated as final.
                    String headerretryerror = (String)getCustomParameters().get(RETRYERRORHEADER);
                    
                    if (headererror != null && headerretryerror != null && headerretryerror.equalsIgnoreCase("false")) {
                    	throw e;
                    }
                    	
                    try {
                        // The delay is configured in seconds; an interrupted sleep is logged and
                        // the next attempt goes ahead.
                        if (getRetryDelay() > 0) {
                            Thread.sleep(getRetryDelay() * 1000);
                        }
                    } catch (InterruptedException e1) {
                        log.error(e1);
                    }
                }
            }
        } else {
            // Without retries a single failure propagates directly.
            transfer(f, extra);
        }
    }


    /**
     * Send file over HTTP.
     *
     * @param fi File to be uploaded
     * @param extraparams Optional parameters
     */
    protected void transfer(File fi, HashMap extraparams) throws ClientException {
        //check URL overwrite
        try {
            // An override that starts with "http" replaces uploadurl, which stays replaced for
            // later files in this run.
            String deprecatedurl = (String) getCustomParameters().get(DEPRECATEDURL);
            if (deprecatedurl != null && deprecatedurl.startsWith("http")) {
                uploadurl = deprecatedurl;
            }

            /**
             * check url
             */
            new URL(uploadurl);
        } catch (MalformedURLException e) {
            log.error(e);
            throw new ClientException(e);
        }

        String error = null;

        // Only regular files trigger transferStarted; for on-the-fly slices the reported size is
        // the slice length, not the file length.
        for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
            if (fi.isFile()) {
                long tmpsize = fi.length();
                if (extraparams != null && extraparams.get(CHUNKONFLY) != null) {
                    tmpsize = getLong((String) extraparams.get(CHUNKONFLYSIZE));
                }

                listener.transferStarted(fi, tmpsize);
            }
        }

        super.authenticate();

        // The template rename uses counter 0 for the first name; later collisions use 1, 2 and so
        // on.
        String filename = fi.getName();
        if (getTemplate() != null) {
            filename = rename(filename, getTemplate(), 0);
        }

        // The unsuffixed template name is kept so that collision renames and chunk names start
        // from it.
        String templatefilename = filename;
        String chunkonfly = null;

        // On-the-fly non-range slices are named from CHUNKID, for example "a.bin" slice 3 gives
        // "a.bin.3". Range slices keep the name unless a replacement exists and both overwrite and
        // resume are set. Temp-file chunks carry no CHUNKONFLY and keep their own file name.
        if (extraparams != null) {
            chunkonfly = (String) extraparams.get(CHUNKONFLY);

            if (chunkonfly != null) {
                if (!chunkonfly.equalsIgnoreCase("onflyrange")) {
                    if (extraparams.get(CHUNKBASE) != null && getTemplate() != null) {
                        extraparams.put(CHUNKBASE, templatefilename);
                    }

                    String chunkextension = (String) getCustomParameters().get(CHUNKEXTENSION);
                    String str = null;
                    if (chunkextension != null) {
                        Object[] args = {(String) extraparams.get(CHUNKID)};
                        str = MessageFormat.format(chunkextension, args);
                    } else {
                        str = (String) extraparams.get(CHUNKID);
                    }

                    filename = templatefilename + "." + str;
                } else {
                    String altChunkName = (String) extraparams.get(ALTCHUNKBASE);
                    if (altChunkName != null && getOverwrite() != null && getResume() != null) {
                        filename = altChunkName;
                    }
                }
            }
        }
        
        String resumechecksumtype = null;
        long resumeoffset = -1;
        long serverfilesize = -1;

        /**
         * resume
         */
        if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
            // Headers describing the target for the HEAD probe on the upload URL.
            HashMap productionheader = new HashMap();
            productionheader.put("filename", filename);

            if (getResume().equalsIgnoreCase("md5")) {
                resumechecksumtype = "md5";
            } else if (getResume().equalsIgnoreCase("crc")) {
                resumechecksumtype = "crc";
            } else if (getResume().equalsIgnoreCase("true")) {
                resumechecksumtype = null;
            }

            if (resumechecksumtype != null) {
                productionheader.put("checksum", resumechecksumtype);
            }

            String firelativefilename = (String) getCustomParameters().get(RELATIVEFILENAME);
            if (firelativefilename != null && firelativefilename.equalsIgnoreCase("true")) {
                String relfname = getRelativeFilename(fi, filename);
                productionheader.put(RELATIVEFILENAME, relfname);
            }

            String ffiletimestamp = (String) getCustomParameters().get(FILETIMESTAMP);
            if (ffiletimestamp != null && ffiletimestamp.equalsIgnoreCase("true")) {
                productionheader.put(FILETIMESTAMP, String.valueOf(fi.lastModified()));
            }

            String account = (String) getCustomParameters().get(ACCOUNT);
            if (account != null) {
                productionheader.put(ACCOUNT, account);
            }

            if (fi.isDirectory()) {
                productionheader.put("directory", "true");
            }

            String headeradditionalparameters = (String) getCustomParameters().get(HEADEXTRAPARAMETERS);
            if (headeradditionalparameters != null && headeradditionalparameters.equalsIgnoreCase("true")) {
                getCustomParameters().forEach(productionheader::putIfAbsent);
            }

            // The probe's map supplies the server's size and, when requested, its checksum.
            Map map = headInfo(uploadurl, productionheader,false);

            String filesizeserver = (String) map.get("size");

            String remoteChecksum = null;

            // A non-negative server size means the file exists. A smaller size resumes from it, so
            // local 1000 with server 400 gives offset 400. An equal or larger size leaves the
            // offset at -1.
            if (filesizeserver != null && (serverfilesize = getLong(filesizeserver)) >= 0) {
                /**
                 * File might be already partially uploaded
                 */
                if (!(serverfilesize >= fi.length())) {
                    //turn on resume
                    resumeoffset = serverfilesize;

                    /**
                     * Perform checksum if requested
                     */
                    if (resumechecksumtype != null) {
                        remoteChecksum = (String) map.get("checksum");
                        if (remoteChecksum != null && !remoteChecksum.equals("")) {
                            // The remote CRC is parsed as a number and compared with getCRC32 of
                            // the local file at the resume offset; a mismatch resets to -1, so the
                            // whole file is sent.
                            if (resumechecksumtype.equalsIgnoreCase("crc")) {
                                //validate partial file
                                long remoteCRC32 = getLong(remoteChecksum);
                                long localCRC32 = getCRC32(fi, resumeoffset);

                                log.debug("CRC32 : Remote=" + remoteCRC32 + " Local=" + localCRC32 + " ResumeOffset=" + resumeoffset);
                                if (remoteCRC32 != localCRC32) {
                                    //start from beginning
                                    resumeoffset = -1;
                                }
                            } else if (resumechecksumtype.equalsIgnoreCase("md5")) {
                                // The MD5 is compared as a lowercase hex string; any difference
                                // restarts from the beginning.
                                byte[] lmd = getMD5(fi, resumeoffset);
                                String localMD5 = hexDump(lmd).toLowerCase();
                                log.debug("MD5 : Remote=" + remoteChecksum + " Local=" + localMD5 + " ResumeOffset=" + resumeoffset);
                                if (!remoteChecksum.equals(localMD5)) {
                                    //start from beginning
                                    resumeoffset = -1;
                                }
                            }
                        }
                    }
                }

                /**
                 * Special case where chunk contains already resumed bytes
                 */
                if (chunkonfly != null && chunkonfly.equalsIgnoreCase("onflyrange") && resumeoffset > 0 && serverfilesize > (getLong((String) extraparams.get(CHUNKONFLYOFFSET)) + 1)) {
                    extraparams.put(CHUNKONFLYOFFSET, String.valueOf(serverfilesize));
                    return;
                }
            } else {
                // -404 marks a file the server does not have, which skips the name-collision loop
                // below.
                serverfilesize = -404;
            }
        }

        // With overwrite set to anything but "true", no resume and no known absence, names are
        // probed until one is free. A size already known from the resume probe counts as taken
        // without a second probe; otherwise each name is probed with HEAD.
        if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true") && (resumeoffset == -1 && serverfilesize != -404)) {
            //Ensure that the filename is not already existing on server
            int filecounter = 1;

            HashMap productionheader = new HashMap();
            while (true) {
                String filesizeserver = null;
                if (serverfilesize < 0) {
                    productionheader.put("filename", filename);

                    String firelativefilename = (String) getCustomParameters().get(RELATIVEFILENAME);
                    if (firelativefilename != null && firelativefilename.equalsIgnoreCase("true")) {
                        String relfname = getRelativeFilename(fi, filename);
                        productionheader.put(RELATIVEFILENAME, relfname);
                    }

                    String ffiletimestamp = (String) getCustomParameters().get(FILETIMESTAMP);
                    if (ffiletimestamp != null && ffiletimestamp.equalsIgnoreCase("true")) {
                        productionheader.put(FILETIMESTAMP, String.valueOf(fi.lastModified()));
                    }

                    String account = (String) getCustomParameters().get(ACCOUNT);
                    if (account != null) {
                        productionheader.put(ACCOUNT, account);
                    }

                    if (fi.isDirectory()) {
                        productionheader.put("directory", "true");
                    }

                    String headeradditionalparameters = (String) getCustomParameters().get(HEADEXTRAPARAMETERS);
                    if (headeradditionalparameters != null && headeradditionalparameters.equalsIgnoreCase("true")) {
                        getCustomParameters().forEach(productionheader::putIfAbsent);
                    }
                    
                    Map map = headInfo(uploadurl, productionheader, false);

                    filesizeserver = (String) map.get("size");
                }

                // Free only when the probe reports no size or a negative one and no earlier size
                // is pending.
                if ((filesizeserver == null || getLong(filesizeserver) < 0) && serverfilesize < 0) {
                    //server file does not exist
                    break;
                } else {
                    /**
                     * Rename
                     */
                    filename = rename(templatefilename, getTemplate(), filecounter);

                    // When rename gives no name, the file is skipped without error, and on-the-fly
                    // callers are told to stop.
                    if (filename == null) {
                        if (chunkonfly != null && extraparams != null) {
                            extraparams.put(CHUNKACTION, "stop");
                        }

                        return;
                    }

                    filecounter++;
                    // Reset so that the next pass probes the new name.
                    serverfilesize = -1;

                    // Range slices that follow must target the same renamed file.
                    if (chunkonfly != null && extraparams != null && chunkonfly.equalsIgnoreCase("onflyrange")) {
                        extraparams.put(ALTCHUNKBASE, filename);
                    }
                }
            }
        }

        int httpstatuscode = -1;
        HttpMethod method = null;
        ArrayList parts = new ArrayList();
        String httpmethod = null;
        if (getCustomParameters() != null) {
            httpmethod = (String) getCustomParameters().get(HTTPMETHOD);
        }

        if (httpmethod != null && httpmethod.equalsIgnoreCase("put")) {
            String url = uploadurl;
            String dirprefix = "";
            // A relative path longer than the name means subfolders: relative "docs\sub\a.txt"
            // with name "a.txt" gives dirprefix "docs/sub/". The folder URL is extended only when
            // uploadurl ends with '/'; a 404 probe is followed by a create call.
            String mkcolDir = (String)getCustomParameters().get(MKCOL);
            if (mkcolDir!=null && mkcolDir.equalsIgnoreCase("true"))
            {
                //URL requires creation of dir
                String relativeFile = getRelativeFilename(fi, filename);
                //If path does not account for directories
                //need to track whether folder is present
                if (relativeFile.length()>filename.length())
                {   
                       dirprefix = relativeFile.substring(0, relativeFile.length()-filename.length()).replace(File.separatorChar, '/');
                       
                       String dirurl = url;

                       if (uploadurl.endsWith("/"))
                       {
                        	dirurl += dirprefix;
                       }
                       
                       try 
                       {
                           dirurl = URIUtil.encodePathQuery(dirurl,getEncoding());
                       } catch (URIException e) {
                           log.error(e);
                       }

                       Map map = headInfo(dirurl, null, false);
                       int dirstatus = (int) getLong((String) map.get(STATUSCODEKEY));
                       
                       if (dirstatus==HttpStatus.SC_NOT_FOUND)
                       {	
                           headInfo(dirurl, null, true);
                       }
                   }
               }
           
            // The target is uploadurl plus folder and name only when uploadurl ends with '/';
            // otherwise the body goes to uploadurl as is. An encoding failure is logged and the
            // unencoded URL used.
            if (uploadurl.endsWith("/"))
            {
            	url += dirprefix+filename;
            }

        	try 
            {
                url = URIUtil.encodePathQuery(url,getEncoding());
            } catch (URIException e) {
                log.error(e);
            }
  
            PutMethod pmethod = new PutMethod(url);
            method = pmethod;

            log.info("Upload (PUT) started : " + fi.getAbsolutePath() + " (" + url + ")");
        } else if (httpmethod != null && httpmethod.equalsIgnoreCase("none")) {
            log.info("Upload (NONE) started : " + fi.getAbsolutePath());
        } else {
            method = new PostMethod(uploadurl);

            log.info("Upload (POST) started : " + fi.getAbsolutePath());
        }

        /**
         * Process post parameters
         */
        String errorheader = null;
        String paramvalue = null;

        // The error-header setting is kept for reading the response, not sent. Flagged keys get
        // computed values, and every other custom parameter is sent as is: form fields for POST,
        // request headers for PUT, and nothing without a method.
        if (getCustomParameters() != null) {
            for (String param : (Set<String>) getCustomParameters().keySet()) {
                paramvalue = (String) getCustomParameters().get(param);

                log.debug(param + ":" + paramvalue);

                if (param.equalsIgnoreCase(ERRORHEADER)) {
                    /**
                     * check if error has been returned for this call
                     */
                    errorheader = paramvalue;
                    continue;
                }
                
                /**
                 * Replace occurence of filename in parameter value
                 */
                if (param.equalsIgnoreCase(RELATIVEFILENAME) && paramvalue.equalsIgnoreCase("true")) {
                    // Remembered for the relative-name notification after the upload.
                    rfilename = getRelativeFilename(fi, filename);
                    paramvalue = rfilename;
                }

                /**
                 * Replace occurence of full filename in parameter value
                 */
                if (param.equalsIgnoreCase(FULLFILENAME) && paramvalue.equalsIgnoreCase("true")) {
                    // The directory is kept and only the name swapped: "/data/a.txt" renamed
                    // "a_1.txt" becomes "/data/a_1.txt".
                    String ffilename = fi.getAbsolutePath();
                    int pos = ffilename.lastIndexOf(File.separator);
                    if (pos > -1) {
                        ffilename = ffilename.substring(0, pos + 1) + filename;
                    } else {
                        ffilename = filename;
                    }
                    paramvalue = ffilename;
                }

                /**
                 * Replace occurence of selected full filename in parameter value
                 */
                if (param.equalsIgnoreCase(SELECTEDFULLFILENAME) && (paramvalue.equalsIgnoreCase("true") || paramvalue.equalsIgnoreCase("initial"))) {
                    paramvalue = sfullfilename;
                }

                // For a folder the value becomes its relative path; for a file the literal "true"
                // is sent.
                if (param.equalsIgnoreCase(EMPTYDIRECTORY) && paramvalue.equalsIgnoreCase("true")) {
                    if (fi.isDirectory()) {
                        paramvalue = getRelativeFilename(fi, filename);
                    }
                }

                if (param.equalsIgnoreCase(FILETIMESTAMP) && paramvalue.equalsIgnoreCase("true")) {
                    paramvalue = String.valueOf(fi.lastModified());
                }

                //post as HTTP FORM parameter
                if (method != null && method instanceof PostMethod) {
                    parts.add(new StringPart(param, paramvalue, getEncoding()));
                } else {
                    //PUT put all parameters as HTTP header
                    if (method != null && method instanceof PutMethod) {
                        method.setRequestHeader(param, paramvalue);
                    }
                }
            }
        }

        // Chunk and slice parameters follow the custom ones and use the same routing.
        if (extraparams != null) {
            /**
             * Process extra parameters
             */
            for (String param : (Set<String>)extraparams.keySet()) {
                paramvalue = (String) extraparams.get(param);

                //post as HTTP FORM parameter
                if (method != null && method instanceof PostMethod) {
                    parts.add(new StringPart(param, paramvalue, getEncoding()));
                } else {
                    //PUT put all parameters as HTTP header
                    if (method != null && method instanceof PutMethod) {
                        method.setRequestHeader(param, paramvalue);
                    }
                }
            }
        }

        /**
         * Checksum
         */
        String checksum = getRawConf().getProperty("checksum");
        // A "crc" or "md5" setting adds a checksum header computed with the resume offset; other
        // values add nothing.
        if (checksum != null) {
            String checksumvalue = null;

            if (checksum.equalsIgnoreCase("crc")) {
                /**
                 * Compute CRC32
                 */
                long crc32 = getCRC32(fi, resumeoffset);

                checksumvalue = String.valueOf(crc32);

            } else if (checksum.equalsIgnoreCase("md5")) {
                /**
                 * Compute MD5
                 */
                byte[] md5 = getMD5(fi, resumeoffset);

                checksumvalue = hexDump(md5).toLowerCase();
            }

            if (checksumvalue != null && checksumvalue.length() > 0 && method != null) {
                method.setRequestHeader("checksum", checksumvalue);
            }
        }

        try {
            // The MIME type comes from the local file name, not the renamed upload name.
            String mimetype = getCustomFilenameMap().getContentTypeFor(fi.getName());

            // The parent receives the offset before the body is built, including -1 when no resume
            // applies.
            super.setResumeOffset(resumeoffset);

            /**
             * Post files
             */
            if (method != null && method instanceof PutMethod) {
                if (mimetype != null) {
                    method.setRequestHeader("Content-Type", mimetype);
                }
                method.setRequestHeader("filename", filename);

                long contentsize = fi.length();

                // Only regular files get a PUT body; a folder is sent with headers only.
                if (fi.isFile()) {
                    pfin = new FileInputStream(fi);
                    TriggeredInputStream tris = (TriggeredInputStream) getRawConf().getTriggeredInputStream(pfin, getTransferListeners());

                    // A partial resume sets the range and skips the sent bytes: file 1000 with
                    // offset 400 gives "bytes 400-999/1000", and 600 bytes are sent.
                    if (resumeoffset>0&&resumeoffset<fi.length())
                    {
                        //set range
                        method.setRequestHeader("Content-Range","bytes "+resumeoffset+"-"+(fi.length()-1)+"/"+fi.length());
                        tris.skip(resumeoffset);
                        contentsize -= resumeoffset;
                    }
                
                    ((PutMethod) method).setRequestEntity(new InputStreamRequestEntity(tris, contentsize));
                }
            } else if (httpmethod == null || !httpmethod.equalsIgnoreCase("none")) {
                if (fi.isFile()) {
                    // POST bodies also get the range header when resuming.
                    if (resumeoffset>0&&resumeoffset<fi.length())
                    {
                        //set range
                        method.setRequestHeader("Content-Range","bytes "+resumeoffset+"-"+(fi.length()-1)+"/"+fi.length());
                    }

                    long chunkonflysize = -1;

                    if (extraparams != null) {
                        chunkonfly = (String) extraparams.get(CHUNKONFLY);
                        if (chunkonfly != null) {
                            // A range slice starts at the resume offset if one was found,
                            // otherwise at its own offset: offset 20, size 5, length 25 gives
                            // "bytes 20-24/25".
                            if (chunkonfly.equalsIgnoreCase("onflyrange")) {
                                if (resumeoffset < 0) {
                                    resumeoffset = getLong((String) extraparams.get(CHUNKONFLYOFFSET));
                                }

                                chunkonflysize = getLong((String) extraparams.get(CHUNKONFLYSIZE));
                                
                                //set range
                                method.setRequestHeader("Content-Range","bytes "+resumeoffset+"-"+(resumeoffset+chunkonflysize-1)+"/"+fi.length());
                                    
                            } else {
                                // Other on-the-fly modes pass offset and size to the part source
                                // and send no range header.
                                resumeoffset = getLong((String) extraparams.get(CHUNKONFLYOFFSET));
                                chunkonflysize = getLong((String) extraparams.get(CHUNKONFLYSIZE));
                                method.removeRequestHeader("Content-Range");
                            }
                        }
                    }
                    
                    // The part source receives the offset and slice size, with -1 for a normal
                    // whole-file send.
                    source = new CustomFilePartSource(fi, getTransferListeners(), filename, resumeoffset, chunkonflysize, getRawConf());

                    // Stored in the field so that cancel() can close the running part.
                    param = new CustomFilePart(getParamFile(), source, mimetype, getEncoding());

                    parts.add(param);
                }
            }

            if (method != null) {
                // A multipart entity is attached only to a POST that has parts.
                if (parts != null && parts.size() > 0 && method instanceof PostMethod) {
                    Part[] entity = new Part[parts.size()];
                    parts.toArray(entity);
                    ((PostMethod) method).setRequestEntity(new MultipartRequestEntity(entity, ((PostMethod) method).getParams()));
                }
            	httpstatuscode = getClient().executeMethod(method);
            }

            // Closed on success here; the finally block handles the failure path.
            if (pfin != null) {
                pfin.close();
                pfin = null;
            }
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        } finally {
            // A failed request leaves the PUT file stream open, so it is closed here.
            try {
                if (pfin != null) {
                    pfin.close();
                    pfin = null;
                }
            } catch (IOException e) {
                log.error(e);
            }
        }

        log.info("Upload Status code = " + httpstatuscode);

        if (method != null) {
            // 200, 201 and 204 count as success. Otherwise the message comes from the configured
            // error header if present, or else the status line; the connection is released before
            // the throw, and transferAndRetry may retry.
            if (httpstatuscode != HttpStatus.SC_OK) {
                if (!(httpstatuscode == HttpStatus.SC_CREATED || httpstatuscode == HttpStatus.SC_NO_CONTENT)) {

                    if (errorheader != null) 
                    {
                        Header hd = method.getResponseHeader(errorheader);
                        if (hd != null) {
                            error = hd.getValue();
                            method.releaseConnection();
                            throw new ClientException("server error", error);
                        } else {
                            error = method.getStatusLine().toString();
                            method.releaseConnection();
                            throw new ClientException("server error", error);
                        }
                    } else {
                        error = method.getStatusLine().toString();
                        method.releaseConnection();
                        throw new ClientException("server error", error);
                    }
                }
            }
        }

        /**
         * Read server response
         */
        byte response[] = null;
        try {
            // A 204 has no body to read; the connection is released in every case.
            if (method != null && httpstatuscode != HttpStatus.SC_NO_CONTENT) {
                response = method.getResponseBody();
            }
        } catch (IOException e) {
            log.error(e);
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }

        // "true" reports the file actually sent (chunk, zip or filter output), and "initial"
        // reports the original selection. Otherwise a regular file is reported under its upload
        // name in the same folder, and a folder is not reported.
        String noti = (String) getCustomParameters().get(SELECTEDFULLFILENAME);
        if (noti != null && (noti.equalsIgnoreCase("true") || noti.equalsIgnoreCase("initial"))) {
            log.debug("selectedfullfilename : " + noti);

            if (noti.equalsIgnoreCase("initial") && sfullfilename != null) {
                fi = new File(sfullfilename);
            }
        } else {
            if (fi.isFile()) {
                // A parent that already ends with a separator, such as a filesystem root, is
                // joined without adding another.
                if (fi.getParent().endsWith(File.separator)) {
                    fi = new File(fi.getParent() + filename);
                } else {
                    fi = new File(fi.getParent() + File.separator + filename);
                }
            } else {
                fi = null;
            }
        }

        //notify of uploaded file
        String notirel = (String) getCustomParameters().get(NOTIFYRELATIVEFILENAME);
        // "true" or "full" records the relative name instead of a File path, and only when one was
        // computed.
        if (notirel != null && (notirel.equalsIgnoreCase("true") || notirel.equalsIgnoreCase("full"))) {
            log.debug("notifyrelativefilename : " + rfilename);

            if (rfilename != null) {
                uploadedfiles.add(new File(rfilename));
            }
        } else if (fi != null) {
            // With chunking on, transfer runs once per chunk, so a File already listed is not
            // added again.
            if (getChunkSize() > 0) {
                if (!uploadedfiles.contains(fi)) {
                    uploadedfiles.add(fi);
                }
            } else {
                uploadedfiles.add(fi);
            }
        }

        // "oncompleted" changes only what listeners receive, not the uploaded list.
        if (noti != null && noti.equalsIgnoreCase("oncompleted") && sfullfilename != null) {
            fi = new File(sfullfilename);
        }

        // Listeners get the response body, which is null for 204, a "none" method or a failed
        // read.
        for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
            if (fi != null) {
                listener.transferCompleted(fi, response);
            }
        }

        log.info("Upload completed");
    }

    /**
     * Cancel file upload.
     */
    public void cancel() {
        try {
            // Set first so that errors raised by the closed streams are seen as a cancel by
            // transferAndRetry and run.
            cancelled = true;

            // Closing the active part and streams makes a blocked read or write in the upload
            // thread fail, which ends the transfer.
            if (param != null) {
                param.close();
            }

            if (pfin != null) {
                pfin.close();
            }

            if (fout != null) {
                fout.close();
            }
        } catch (IOException e) {
            log.debug(e);
        }

        // Listeners are told even when no upload was running.
        for (TransferListener listener : (List<TransferListener>) getTransferListeners()) {
            listener.transferCancelled();
        }

        log.info("Upload Cancelled");
    }

    /**
     * Is upload cancelled.
     *
     * @return true if upload is cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    protected String getRelativeFilename(File f, String renamefilename) {

        // The root prefix set in run is removed, then the last name is swapped for renamefilename:
        // root "/data/", file "/data/docs/a.txt" and name "a_1.txt" give "docs/a_1.txt".
        String relativefilename = f.getAbsolutePath().substring(getRootDir().length(), f.getAbsolutePath().length());

        String abspath = "";
        int pos = relativefilename.lastIndexOf(File.separator);

        if (pos > -1) {
            abspath = relativefilename.substring(0, pos+1);

            // With template scope "path", each folder between the file and the root is also
            // renamed with counter 0, working upward.
            if (getTemplate() != null && getTemplateScope() != null && getTemplateScope().equalsIgnoreCase("path")) {
                
                File dir = f.getParentFile();
                
                if (dir != null) {
                    File fiRootDir = new File(getRootDir());
                    String relabspath = "";

                    while (dir != null && !dir.getAbsolutePath().equals(fiRootDir.getAbsolutePath())) {
                        relabspath = rename(dir.getName(), getTemplate(), 0) + File.separator + relabspath;
                        dir = dir.getParentFile();
                    }

                    abspath = relabspath;
                }
            }

            relativefilename = abspath + renamefilename;
        } else {
            // A file directly under the root has no folder part, so the result is just the new
            // name.
            relativefilename = renamefilename;
        }

        return relativefilename;
    }

    public Object execute() throws ClientException {
        // Generic execution is not supported for uploads; begin is the entry point.
        throw new ClientException("Not implemented");
    }

    public String getUploadurl() {
        return uploadurl;
    }

    /**
     * Set upload url
     */
    public void setUploadurl(String uploadurl) {
        this.uploadurl = uploadurl;
    }
    
    /**
     * Returns system property-defined parameters
     */
    public HashMap getParameters(String type)
    {
    	// "dynamic" returns the custom parameters; any other type, including null, asks the parent
    	// with null.
    	if (type!=null&&type.equalsIgnoreCase("dynamic")) return this.getCustomParameters();
    	else return super.getParameters(null);
    }
    
    /**
     * Tabulates elements from check-post response
     */
    private class CheckResponse
    {
    	/**
    	 * Parsed from a body of delimited "key:value" tokens.
    	 */
    	private boolean success;
    	private int totalFiles;
    	private String fileResults[]=null;
    	private String responseBody=null;
    	public CheckResponse(String responseBody,String delim) throws ClientException
    	{
    		this.responseBody = responseBody;
    		// The body must start with "success", or the constructor logs it and throws with its
    		// first 30 characters.
    		String tokens[] = responseBody.split(delim);
    		//validate response format
    		if (!this.responseBody.startsWith("success"))
    		{
    			log.error("Invalid response from server\n\n"+this.responseBody);
    			throw new ClientException("Invalid Response From Server : + " + this.responseBody.substring(0,Math.min(30, this.responseBody.length()))+"...");
    		}
    		
    		String key,value;
    		for (int i=0;i<tokens.length;i++)
    		{
    			String elmStr = tokens[i].trim();
    			
    			int seppoint = elmStr.indexOf(":");
    			key = elmStr.substring(0,seppoint);
    			value = elmStr.substring(seppoint+1);

				if (key.equalsIgnoreCase("success"))
				{
					// Only "1" counts as success; any other value is failure.
					if (value.equals("1"))
					{
						success = true;
					}else
					{
						success = false;
					}
				}
				if (key.equalsIgnoreCase("totalFiles"))
    			{
    				// totalFiles sizes the result array, so it must appear before the first fN
    				// token.
    				totalFiles = Integer.parseInt(value);
    			}
    			// The digits after "f" are the index: "success:0;totalFiles:2;f0:0;f1:-1" split on
    			// ";" gives success false and results ["0","-1"].
    			if (key.startsWith("f")) // f0, f1, ...
    			{
    				
    				if (fileResults == null)
    				{	
    					fileResults = new String[totalFiles];
    				}
    				int index = Integer.parseInt(key.substring(1));
    				fileResults[index] = value;
    			}
    		}
    		
    	}
    	public boolean isSuccess()
    	{
    		return success;
    	}
    	public int getTotalFiles()
    	{
    		return totalFiles;
    	}
    	public String[] getResults()
    	{
    		return fileResults;
    	}
    	public String getResponseBody()
    	{
    		return responseBody;
    	}
    }
}
