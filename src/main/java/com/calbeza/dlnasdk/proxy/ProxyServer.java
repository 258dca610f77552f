/*
 * Relays remote media to a playback device through local keys. rememberUri stores a ProxyItem in a
 * static map under a key built from its url and media type, and isProxyUrl tests a key against
 * that same map. serve takes such a key and opens an HTTP GET to the item's realUrl. It writes a
 * response header rebuilt from the upstream one with DLNA fields added, then copies the upstream
 * body to the stream given to the constructor. Because the map is static, a key registered
 * anywhere can be served by every instance, but rememberUri must run for a key before serve can
 * find it.
 */
package com.calbeza.dlnasdk.proxy;

import android.os.SystemClock;
import android.util.Log;

import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.http.util.MimeTypeMap;
import com.calbeza.log.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProxyServer
{
	/**
	 * Client-facing stream that serve and deliverNotFoundResponse write to; the 404 path and a
	 * completed GET close it through their PrintStream.
	 */
	private final OutputStream mainOutputStream;

	/**
	 * Upstream body for the current serve call, kept as a field so the finally block in serve can
	 * close it on every exit.
	 */
	private InputStream serverInputStream = null;

	/**
	 * Byte counters added to on each chunk copied in serve; nothing here resets them, so on one
	 * instance they keep growing across calls.
	 */
	private int subTotal = 0;
	private int total = 0;
	private static final Class<?> clazz = ProxyServer.class;
	/**
	 * Key-to-item table shared by all instances and the static methods; rememberUri is the only
	 * place entries are added, and none are removed in this class.
	 */
	private static final HashMap<String, ProxyItem> proxyUrlMap = new HashMap<>();


	public ProxyServer(OutputStream outputStream) 
	{
		mainOutputStream = outputStream;
	}

	/*
	 * Strips the leading "http:/" or "https:/" from the item's url,
	 * builds a key of the form <MEDIATYPE>__<sha1 of url>.<ext>,
	 * stores the item under that key in the url map and returns the key.
	 */
	public static String rememberUri(ProxyItem item)
	{
		String contentUri = item.url;
		if (!contentUri.startsWith("https://")) {
			contentUri = contentUri.replaceFirst("^http:/","");
		} else {
			contentUri = contentUri.replaceFirst("^https:/","");
		}
		String extToAdd = null;
		// The extension comes from the media type alone, whatever the real format of the content.
		switch (item.mediaType) {
		case AUDIO:
			extToAdd = "mp3";
			break;
		case VIDEO:
			extToAdd = "mp4";
			break;
		case IMAGE:
			extToAdd = "jpg";
			break;
		}
		// Example: a VIDEO item gives VIDEO__, then the 40 hex digits of the SHA-1 of the stripped
		// url, then .mp4. The same stripped url and type always give the same key, so registering
		// again replaces the earlier item.
		String ret = item.mediaType.toString() + "__" + getSHA1(contentUri) + "." + extToAdd;
		// The item keeps the stripped url, not the original one; serve only checks this field for
		// null and fetches realUrl instead.
		item.url = contentUri;
		proxyUrlMap.put(ret, item);

		return ret;
	}

	private static String getSHA1(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 encodes one byte per character, so the string length passed to update
			// below equals the byte count.
			byte[] bytes = toHash.getBytes("iso-8859-1");
			digest.update(bytes, 0, toHash.length());
			bytes = digest.digest();
			hash = convertToHex(bytes);
		}
		catch (Exception e) {
			LoggerWrapper.getLogger(clazz).error("getsha1 failed");
		}
		return hash;
	}

	/**
	 * Lower-case hex with two characters per byte, high nibble first, so a 20-byte SHA-1 digest
	 * yields 40 characters.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits that byte-to-int widening brings in. For byte 0xAB
			// (-85) this gives 0xA, written as 'a', and the second pass writes 'b' from 0xB.
			int halfByte = (data[i] >>> 4) & 0x0F;
			int twoHalves = 0;
			do {
				if ((0 <= halfByte) && (halfByte <= 9)) {
					ret.append((char)('0' + halfByte));
				} else {
					ret.append((char)('a' + (halfByte - 10)));
				}
				// Loads the low nibble for the second pass; the post-increment condition lets the
				// body run exactly twice per byte.
				halfByte = data[i] & 0x0F;

			} while(twoHalves ++ < 1);
		}
		return ret.toString();
	}

	/*
	 * Serves a request for a proxy uri.
	 * 
	 * Looks up the proxy item in the url map, connects to the
	 * actual source of the content and copies the response
	 * headers and body to the output stream.
	 */
	public void serve(String fakeUri, String method, Map<String, String> headers) {
		try {
			LoggerWrapper.getLogger(clazz).info("Serving the proxied content..  ");
			// A key not in the map gives null here, and the dereference below throws into the
			// generic Exception handler before anything is written.
			ProxyItem proxyItem = proxyUrlMap.get(fakeUri);
			LoggerWrapper.getLogger(clazz).info("proxyItem = " + proxyItem);
			String content = proxyItem.url;
			LoggerWrapper.getLogger(clazz).info("content "  + content);
			// A null url gets one 500 ms wait and a second check before the 404 is sent; any
			// non-null url goes on to fetch realUrl.
			if (content == null) {
				// wait briefly and check again
				SystemClock.sleep(500);
				if (proxyItem.url == null) {
					deliverNotFoundResponse();					
					LoggerWrapper.getLogger(clazz).info("sending Not Found Response");
					return;
				}
			}

			// PrintStream with autoflush over the client stream; it carries the zero padding, and
			// closing it also closes the client stream.
			PrintStream ps = new PrintStream(mainOutputStream, true);
			int read = 0;

			try {								
				// Sends the header to the client before any body byte and returns the upstream
				// body stream.
				serverInputStream = writeDlnaHeaderFields(proxyItem.realUrl, headers, ps);
			} catch (Exception e) {
				// No body follows: the upstream failed, or answered an error status whose headers
				// are already written.
				e.printStackTrace();
				return;
			}
			// Any method not starting with GET, such as HEAD, gets the header alone.
			if (!method.toUpperCase().startsWith("GET")) {

				LoggerWrapper.getLogger(clazz).info("This is not a GET request : see :) " + method);
				ps.flush();
				serverInputStream.close();

				// headers only, no body for requests other than GET
				return;
			}
			LoggerWrapper.getLogger(clazz).info("begin sending response data");

			long startTime = Calendar.getInstance().getTimeInMillis();
			// Fixed-size copy buffer; a read may fill it only partly, so only the bytes read are
			// written.
			byte buf[] = new byte[33344];			

			// Copy the response body. Written past the PrintStream, which would swallow the error
			// of a client that hung up.
			while((read = serverInputStream.read(buf)) != -1) {
				mainOutputStream.write(buf, 0, read);
				subTotal += read;
				total += read;
			}

			// append 1024 blocks of 1024 zero bytes after the content
			for(int i = 0;i<1024;i++) {
				byte newBuf[] = new byte[1024];
				for(int j = 0;j<1024;j++) {
					newBuf[j] = 0;
				}
				ps.write(newBuf);
			}
			ps.flush();

			LoggerWrapper.getLogger(clazz).info("Transmitted total of " + total + " bytes");
			
		long stopTime = Calendar.getInstance().getTimeInMillis();
		
		LoggerWrapper.getLogger(clazz).info("Transfer time = " + (stopTime-startTime)/1000.0 + " seconds");
			serverInputStream.close();
			ps.close();

		} catch (SocketException e) {
			// the socket was closed at the other end
			LoggerWrapper.getLogger(clazz).info("ProxyServer : Connection is closed");
			e.printStackTrace();
		} catch(Exception e) {
			LoggerWrapper.getLogger(clazz).error(" Error ProxyServer");
			e.printStackTrace();
		} finally {
			// The upstream body and its connection are released however the transfer ends.
			if (serverInputStream != null) {
				try {
					serverInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * Fetches the upstream resource, writes its header, reshaped for a DLNA renderer, to os, and
	 * returns the body stream; the header is written before getInputStream is called.
	 */
	private InputStream writeDlnaHeaderFields(String url, Map<String, String> headers,
			OutputStream os) throws IOException {
		URL urlRequest = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) urlRequest.openConnection();
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(true);
		if (headers != null) {
			// Only the client's Range header is forwarded, looked up under the lower-case key
			// range, so the upstream can answer with a partial body.
			String rangeHeader = headers.get("range");
			if (rangeHeader != null) {
				connection.setRequestProperty("Range", rangeHeader);
			}
		}
		connection.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 5.0)");	
		connection.connect();
		// Rebuilds the raw header block from the parsed fields, one CRLF-terminated line per
		// entry.
		String hdreturned = "";
		Set<Entry<String, List<String>>> hdrset = connection.getHeaderFields().entrySet();
		Iterator<Entry<String, List<String>>> i = hdrset.iterator();
		while (i.hasNext()) {
			Entry<String, List<String>> v = i.next();
			String key = v.getKey();
			// The entry with a null key is the status line, e.g. HTTP/1.1 206 Partial Content, and
			// is written without a name prefix.
			String valueString = key == null ? "" : key + ": ";

			List<String> vals = v.getValue();
			
			valueString += getHeaderValueString(vals);
			
			valueString += "\r\n";
			hdreturned += valueString;
		}
		// The empty line ends the header block as HTTP requires.
		hdreturned += "\r\n";

		HttpHeader requestHeader = new HttpHeader(hdreturned);
		requestHeader.setRequestHeader(false);
		// Any status part that HttpHeader did not find is filled in, giving HTTP/1.1 200 OK by
		// default.
		if (requestHeader.getHttp() == null) {
			requestHeader.setHttp("HTTP/1.1");
		}
		if (requestHeader.getHttpCodeNo() == null) {
			requestHeader.setHttpCodeNo("200");
		}
		if (requestHeader.getHttpCodeText() == null) {
			requestHeader.setHttpCodeText("OK");
		}
		
		// The DLNA content-features value is derived from the upstream Content-Type.
		String contentType = requestHeader.getContentType();
		String dlnaFeatures = MimeTypeMap.getContentFeatures(contentType);
		requestHeader.setDlnaContentFeatures(dlnaFeatures);
		requestHeader.setDlnaTransferMode("Streaming");
		String headerResponse = requestHeader.toString();
		Log.d("ProxyServer"," header to send = " + headerResponse);
		
		LoggerWrapper.getLogger(clazz).info("writing header : " + headerResponse);														
		// getBytes() encodes the header text with the platform default charset.
		os.write((headerResponse).getBytes());
		return connection.getInputStream();
		
	}

	
	/**
	 * Joins the values with ", ". For ["a", "b"] the loop builds "a, b, ", and cutting at the last
	 * separator (index 4) gives "a, b"; an empty list gives an empty string.
	 */
	private String getHeaderValueString(List<String> headerValue) {
		String hdvalues = "";
		Iterator<String> headerValIter = headerValue.iterator();
		while (headerValIter.hasNext()) {
			hdvalues += headerValIter.next() + ", ";
		}
		int commaSpaceIdx = hdvalues.lastIndexOf(", ");
		if (commaSpaceIdx >= 0) {
			hdvalues = hdvalues.substring(0, commaSpaceIdx);
		}
		return hdvalues;
	}


	/*
	 * Writes a 404 Not Found header to the output stream.
	 */

	private void deliverNotFoundResponse() {
		try {
			PrintStream ps = new PrintStream(mainOutputStream, true); // autoflush=true
			// Status line plus Content-Type only; no body is written after this header.
			HttpHeader errorHeader = new HttpHeader("HTTP/1.1 404 Not Found\r\nContent-Type: text/html; charset=utf-8\r\n");
			errorHeader.setRequestHeader(false);
			ps.write(errorHeader.toString().getBytes());

			ps.flush();
			// Closing the PrintStream closes the client stream too, which ends the response.
			ps.close();
		} catch (IOException ir) {
			LoggerWrapper.getLogger(clazz).warn("Exception in delivering NotFound Response");
			return;
		}

	}

	/**
	 * True only for keys produced by rememberUri, since that is the only place entries are added.
	 */
	public static boolean isProxyUrl(String url) {
		ProxyItem item = proxyUrlMap.get(url);
		return item != null;
	}

	/**
	 * Data handed to rememberUri: the media type picks the key's extension, and realUrl is the
	 * address serve fetches.
	 */
	public static class ProxyItem {
		/**
		 * Rewritten by rememberUri to the stripped form; serve treats null as content not yet
		 * available.
		 */
		public String url;
		public MediaItem.MediaType mediaType;
		public String realUrl;
		public boolean isSSL = false;
	}
}
