package com.raldabex;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class RequestProcessor implements Runnable {
    private static final String[] HTTP_DATE_FORMATS = { "EEE MMM d HH:mm:ss yyyy",
	    "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz",
	    "EEE MMM d HH:mm:ss zzz yyyy" };
    private static final Executor exec = Executors.newCachedThreadPool();
    private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
    private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>();
    private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
    private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
    private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();

    // index 0 is the secure (HTTPS) server, index 1 the plain (HTTP) server
    private static int[] numThreads = new int[2];
    private static int[] activeConnections = new int[2];
    private static boolean[] poolOverflow = new boolean[2];

    private SimpleDateFormat dateFormat = new SimpleDateFormat(
	    "EEE, dd MMM yyyy HH:mm:ss zzz");
    private File documentRootDirectory;
    private String documentPublicRootDirectory;
    private static String documentPublicRootDirectoryPath;

    public RequestProcessor(File documentRootDirectory, boolean secure) {
	if (documentRootDirectory.isFile()) {
	    throw new IllegalArgumentException(
		    "documentRootDirectory must be a directory, not a file");
	}
	// Each instance counts as one more processor for its server, raising the admission limit.
	numThreads[secure ? 0 : 1]++;
	this.documentRootDirectory = documentRootDirectory;
	// If canonicalizing fails, the path as given is kept and the public directory fields are left
	// unset.
	try {
	    this.documentRootDirectory = documentRootDirectory
		    .getCanonicalFile();
	    // For example, "pub" yields "/pub/" and "www/pub"; an empty setting leaves both null.
	    if (Configuration.HTTPServerPublicDirectory.length() > 0) {
		documentPublicRootDirectory = "/"
			+ Configuration.HTTPServerPublicDirectory + "/";
		documentPublicRootDirectoryPath = "www/"
			+ Configuration.HTTPServerPublicDirectory;
	    } else {
		documentPublicRootDirectory = documentPublicRootDirectoryPath = null;
	    }
	} catch (IOException ex) {
	}
    }

    static void processRequest(Socket request, boolean secure) {
	synchronized (pool) {
	    if (secure == true) {
		// A socket is queued only while the server's active connections are below the number of
		// processors created for it; otherwise it is closed unserved.
		if (activeConnections[0] < numThreads[0]) {
		    if (poolOverflow[0] == true)
			poolOverflow[0] = false;
		    // Appending at pool.size() keeps the queue first-in, first-out; notify wakes just one
		    // waiting processor.
		    pool.add(pool.size(), new SocketPoolItem(request, secure));
		    pool.notify();
		} else {
		    // Logs once per overflow run; the flag clears when the next socket is accepted, so a
		    // later overflow logs again.
		    if (poolOverflow[0] == false) {
			poolOverflow[0] = true;
			raldabex.errorLog("HTTPS  server error: too many connections ["
				+ activeConnections[0] + "]");
		    }
		    // IF THERE ARE NO THREADS AVAILABLE, CLOSE THE CONNECTION
		    try {
			request.close();
		    } catch (Exception e1) {
		    }
		}
	    } else {
		if (activeConnections[1] < numThreads[1]) {
		    if (poolOverflow[1] == true)
			poolOverflow[1] = false;
		    pool.add(pool.size(), new SocketPoolItem(request, secure));
		    pool.notify();
		} else {
		    if (poolOverflow[1] == false) {
			poolOverflow[1] = true;
			raldabex.errorLog("HTTP server error: too many connections ["
				+ activeConnections[1] + "]");
		    }
		    // IF THERE ARE NO THREADS AVAILABLE, CLOSE THE CONNECTION
		    try {
			request.close();
		    } catch (Exception e) {
		    }
		}
	    }
	}
    }

}
