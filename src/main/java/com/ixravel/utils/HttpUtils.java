/*
 * Fetches web content over HttpURLConnection and keeps simple text file caches. On the instance
 * side, openHttpConnection resets ERROR_CODE to 0 and opens a GET connection kept in httpConn.
 * getInputStream hands back the body only while ERROR_CODE is still 0 and the status is 200, and
 * getTextFromStream turns it into text; getPage, getBitmap and copy chain these steps. The static
 * getStaticPage and postStaticPage methods open their own connections and always send USER_AGENT.
 * ERROR_CODE, retries and httpConn are shared by every call on one instance.
 */
package com.ixravel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HttpUtils {

	/**
	 * Desktop browser user-agent string, sent when desktopUserAgent is true and always by the
	 * static methods.
	 */
	public static final String USER_AGENT = "Mozilla/5.0 (X11; U; Linux x86_64; pl-PL; rv:2.0) Gecko/20110307 Firefox/4.0";
	public boolean debug=false;
	
	/**
	 * Starts at 110, so getInputStream returns null until openHttpConnection has set it to 0;
	 * afterwards it holds 0, ERROR_CONNECTING or ERROR_NODATA from the last request.
	 */
	public int ERROR_CODE=110;

	public static final int ERROR_CONNECTING = 10;

	public static final int ERROR_NODATA = 11;

	public static final int ERROR_NOINTERNET = 12;

	// retry functionality for getPage requests, when you can't get a page. retry for this times
	int retries=0;
	/**
	 * Extra attempts after the first, so getPage tries at most six times.
	 */
	private static final int MAX_RETRIES = 5;

	/* if desktopUserAgent=true then instead of normal useragent, browser useragent string will be used */
	public boolean desktopUserAgent = false;

	public HttpUtils(){
		
	}
	
	public HttpUtils(boolean desktopUserAgent){
		this.desktopUserAgent = desktopUserAgent;
	}
	
    /**
     * Each attempt reopens the connection. A null body leads to a 500 ms sleep and a recursive
     * call, so a failing URL takes about 2.5 s of sleeping before null is returned.
     */
    public String getPage(String url) {
    	if (debug) Log.i("Anuj", url);
		InputStream inputStream = null;
		String text = null;
		try {
			if (debug) Log.i("Anuj", "trying");
			inputStream = getInputStream(openHttpConnection(url));
			text = getTextFromStream(inputStream);
			if(debug) Log.i("Anuj", "text:"+text);
			// Trace: failures raise retries to 1…5; the sixth failure finds retries == 5, takes
			// the else branch, resets it to 0 and returns null up the chain. A success at any
			// depth also resets it.
			if (text==null && retries<MAX_RETRIES){
					retries++;
					try {
						if (debug) Log.i("Anuj", "waiting for 500ms");
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					text = getPage(url);
			}else {
				retries=0;
			}
			
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		return text;
	}
    
    /**
     * With the flag set, the write runs on a new thread and the method returns at once, so an
     * IOException is only printed; otherwise it writes synchronously and throws to the caller.
     */
    public void createCache(final String text,final String filePath, boolean tryInPiecesOfAsyncThread) throws IOException{
    	if(tryInPiecesOfAsyncThread){
    		new Thread(){
    			@Override
    			public void run() {
    				try {
						writeToCache( text, filePath);
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}.start();
    	}else {
    		writeToCache(text, filePath);
    	}
    }
    
    /**
     * FileWriter replaces any existing file content and uses the platform default charset.
     */
    private void writeToCache(final String text, final String filePath) throws IOException{
    	BufferedWriter writer = new BufferedWriter(
    	        new FileWriter(filePath));
    	writer.write(text);
    	writer.close();
    }
    
    /**
     * The result of delete is ignored, so a missing file is a silent no-op.
     */
    public void deleteFromCache(String filePath){
    	try {
			new File(filePath).delete();
		} catch (Exception e) {
		}
    }
    
    /**
     * Throws FileNotFoundException when the file is absent. Reading in 1024-char chunks keeps line
     * endings exactly as written, unlike the line-based readers here.
     */
    public String retrieveCache(String filePath) throws IOException{
    	StringBuffer text= new StringBuffer(1000);
    	BufferedReader reader = new BufferedReader(
    	        new FileReader(filePath));
    	char[] buf = new char[1024];
    	int numRead=0;
    	while((numRead=reader.read(buf)) != -1){
    	    String readData = String.valueOf(buf, 0, numRead);
    	    text.append(readData);
    	    buf = new char[1024];
    	}
    	reader.close();
    	return text.toString();
    }
	
	/**
	 * Returns null when connecting fails, the status is not 200, or decoding fails; catching Error
	 * also covers OutOfMemoryError from large images.
	 */
	public Bitmap getBitmap(String url) {
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			inputStream = getInputStream(openHttpConnection(url));
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e2) {
			e2.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns null for a null stream, and for a read error, so that part of a page is never taken
	 * for the whole. Every line gets a trailing "\n", and the stream is always closed.
	 */
	public String getTextFromStream(InputStream stream) throws IOException {
		BufferedReader reader = null;
		StringBuilder text = null;
		try {
			if (stream!=null){
				reader = new BufferedReader(
						new InputStreamReader(stream));
				text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line + "\n");
				}
			}
		} catch (Exception e) {
			text = null;
		} catch (Error e) {
			text = null;
		}
		finally{
			if (stream!=null) stream.close();
		}

		if (text!=null) return text.toString();
		else
		return null;
	}
	//Download file
	public void copy(String url,File outFile) throws FileNotFoundException, IOException{
		HttpURLConnection httpConn = openHttpConnection(url);
		InputStream inputStream = getInputStream(httpConn);
		// getInputStream returns null for connection errors and non-200 statuses alike, and both
		// are reported here as one IOException.
		if (inputStream == null) throw new IOException("no data from " + url);
		copy(inputStream, outFile);
	}

	//Download file
	public void copy(InputStream inputStream,File outFile) throws FileNotFoundException, IOException{
		// mkdirs creates any missing folders, createNewFile does nothing if the file exists, and
		// the stream below overwrites it from the start.
		outFile.getParentFile().mkdirs();
		outFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(outFile);
		copy(inputStream, fos);
	}


	//Pipe output
	public void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1.
		byte[] buf = new byte[4096];
		int len = in.read(buf);
		while (len != -1) {
			out.write(buf, 0, len);
			len = in.read(buf);
		}
	}

	public InputStream getInputStream(HttpURLConnection httpConn) {
		InputStream in = null;
		// A non-zero code means the last openHttpConnection failed or was never called, so the
		// connection is not touched.
		if (ERROR_CODE!=0) return null;
		try {
			int response = httpConn.getResponseCode();
			// Any other status, for example 404, gives null without changing ERROR_CODE.
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (IOException e) {
			ERROR_CODE=ERROR_NODATA;
		}
		return in;
	}

	public void useDesktopUserAgent(boolean useDesktopUserAgent){
		this.desktopUserAgent = useDesktopUserAgent;	
	}

	public HttpURLConnection openHttpConnection(String url) {
		return openHttpConnection(url, null);
	}

	/**
	 * Holds the most recent connection so cancelHttp can disconnect it; each openHttpConnection
	 * replaces it.
	 */
	private HttpURLConnection httpConn=null;

	public void cancelHttp(){
		if (httpConn!=null) httpConn.disconnect();
	}
	
	/**
	 * maxAge is in seconds. The cache file is named by the URL's hashCode in the app cache
	 * directory, so two URLs with equal hashes share one file. The text is not trimmed and ends
	 * with "\n"; the result is null on any failure.
	 */
	public static String getStaticPage(String _url, long maxAge, Context con) {
		String result = null;
		try {
			StringBuilder text = new StringBuilder();
			File cacheFile = new File(con.getCacheDir(),
					String.valueOf(_url.hashCode()));
			// Example: with maxAge 3600, a file written 30 minutes ago is served, and one written
			// 2 hours ago is fetched again and rewritten.
			if (cacheFile.exists()
					&& cacheFile.lastModified() > (System
							.currentTimeMillis() - maxAge * 1000)) {
				FileInputStream reader = new FileInputStream(
						cacheFile.getAbsolutePath());
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						reader));
				String mLine = bf.readLine();
				while (mLine != null) {
					text.append(mLine + "\n");
					mLine = bf.readLine();
				}
				reader.close();
				bf.close();

			} else {
				HttpURLConnection urlConn = (HttpURLConnection) new URL(_url).openConnection();
				urlConn.setRequestProperty("User-Agent",
						USER_AGENT);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.setRequestMethod("GET");
				urlConn.connect();
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
				FileOutputStream fos = new FileOutputStream(
						cacheFile.getAbsolutePath());
				try {
					String mLine = bf.readLine();
					while (mLine != null) {
						text.append(mLine + "\n");
						// Each line is written with the "\n" that is appended to text, so a later
						// cache read returns the same string.
						fos.write((mLine + "\n").getBytes());
						mLine = bf.readLine();
					}
				} catch (IOException e) {
					// a part of the page is not kept as if it were the whole
					fos.close();
					cacheFile.delete();
					throw e;
				}
				bf.close();
				fos.close();
			}
			Log.i("Anuj", "returned value:" + text.toString());
			result = text.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same request as the cached variant without any file; trimming drops the trailing "\n".
	 */
	public static String getStaticPage(String _url) {
		String result = null;
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(_url).openConnection();
			urlConn.setRequestProperty("User-Agent",
					USER_AGENT);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestMethod("GET");
			urlConn.connect();
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			String mLine = bf.readLine();
			while (mLine != null) {
				text.append(mLine + "\n");
				mLine = bf.readLine();
			}
			bf.close();
			Log.i("Anuj", "returned value:" + text.toString());
			result = text.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** Posts a form (name=value pairs, URL-encoded) and returns the trimmed answer, or null. */
	public static String postStaticPage(String _url, String form) {
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(_url).openConnection();
			urlConn.setRequestProperty("User-Agent", USER_AGENT);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setRequestMethod("POST");
			// Required before getOutputStream can send the form body.
			urlConn.setDoOutput(true);
			OutputStream out = urlConn.getOutputStream();
			// The form is sent as given, so callers must URL-encode the names and values
			// themselves.
			out.write(form.getBytes("UTF-8"));
			out.close();
			String text = new HttpUtils().getTextFromStream(urlConn.getInputStream());
			return text == null ? null : text.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Headers are added after the optional user agent. On failure, the connection field is still
	 * returned, holding the previous connection or null, so callers must rely on ERROR_CODE being
	 * non-zero, not on a null result.
	 */
	public HttpURLConnection openHttpConnection(final String urlString,
			final HashMap<String, String> headers) {
		
		ERROR_CODE = 0;
		try {
			URL url = new URL(urlString);
		
			try {
				
				// Opening only prepares the request; no network traffic happens until connect.
				httpConn = (HttpURLConnection) url.openConnection();

				if (desktopUserAgent){
					httpConn.setRequestProperty("User-Agent", USER_AGENT);
				}

				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				if (headers != null) {
					for (String key : headers.keySet()) {
						String property = headers.get(key);
						httpConn.addRequestProperty(key, property);
					}
				}
				httpConn.connect();
			} catch (IOException ex) {
				ex.printStackTrace();
				ERROR_CODE=ERROR_CONNECTING;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			ERROR_CODE=ERROR_CONNECTING;
		}
			return httpConn;
	}
}
