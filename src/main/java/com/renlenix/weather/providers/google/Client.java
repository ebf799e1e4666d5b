/*
 * Loads an XML DOM for a URL. It tries a cached copy under five minutes old, then a network fetch,
 * then a cached copy up to three hours old. getDocument decides this order and parses the text.
 * getXmlFromNetwork does the HTTP GET and turns any I/O failure into null, so the stale-cache
 * fallback can run. Only text fetched from the network that also parses is written back to the
 * cache.
 */
package com.renlenix.weather.providers.google;

import android.content.Context;
import android.util.Log;

import com.renlenix.weather.util.Cache;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Client {

	private static final String TAG = Client.class.getName();
	
	/**
	 * Milliseconds: 1000 × 5 × 60 = 300000, the age limit for a cached copy to be used before the
	 * network is tried.
	 */
	private static final long CACHE_VALID_TIME = 1000 * 5 * 60; // 5 minutes
	/**
	 * 1000 × 60 × 60 × 3 = 10800000 ms; the stale fallback passes it as both age limits, so a copy
	 * up to three hours old is accepted there.
	 */
	private static final long CACHE_DELETE_TIME = 1000 * 60 * 60 * 3; // three hours
	

    public static Document getDocument(String url, Context c) throws IOException {
	
		LogUtil.i(TAG, "Fetching "+url);

		// Stays true unless the text came from the network, and later decides whether the cache is
		// written.
		boolean usingCached = true;
		String xml = Cache.get(url, c, CACHE_VALID_TIME, CACHE_DELETE_TIME);

		if (xml != null) {
			LogUtil.i(TAG,"Using freshly cached version for url: " +url);
		} else {

			xml = getXmlFromNetwork(url, c);

			if (xml != null) {
				LogUtil.i(TAG,"No fresh cache - Using network xml for url: " +url);
				usingCached = false;
			} else {
				// Reached only when the network returned nothing, including when no connection was
				// available.
				xml = Cache.get(url, c, CACHE_DELETE_TIME, CACHE_DELETE_TIME); // get a stale cached version if exists

				if (xml != null) {
					LogUtil.i(TAG,"Using stale cache for url: " +url);
				} else {
					LogUtil.i(TAG,"Unable to get xml "+url);
				}
			}

		}
		
		if (xml != null) {

			LogUtil.i(TAG,"XML Result: " +xml);
			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Turning off external entities stops the parser from fetching resources named
					// inside the XML; a parser that lacks these features is used as it is.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				// A SAXException here is logged and yields null, while an IOException from parse
				// propagates to the caller.
				Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
				
				// Cached text is not rewritten, so only network text that parsed reaches
				// Cache.put.
				if (doc != null && xml != null && usingCached == false) {
					Cache.put(url, xml, c);
				}

				return doc;

			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Unable to fetch document from url: "+url, e);
			} catch (SAXException e) {
				Log.e(TAG, "Unable to fetch document from url: "+url, e);
			}
		}
		
		return null;
	}
	
	
	private static String getXmlFromNetwork(String url, Context c){
		
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		
		try {
			// Thrown so that the offline case takes the same catch path and returns null.
			if (!InternetsChecker.isNetworkAvailable(c)) throw new IOException("Network not available");

			URL urlObj = new URL(url);
	
			urlConnection = (HttpURLConnection) urlObj.openConnection();
			// Timeouts in ms are 15 s to connect and 10 s between reads; exceeding either raises
			// an IOException, which is caught below.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
	
			urlConnection.connect();
	
			is = urlConnection.getInputStream();

			String result = IOUtils.toString(is);
			
			return result;

		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to fetch URL: "+url, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					
				}
			}
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
	
				}
			}
		}
		
		return null;
		
	}

}
