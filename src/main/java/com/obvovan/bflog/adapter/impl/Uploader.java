/*
 * Sends collected log files to the server. upload first pings pingUrl, then moves the files of the
 * target directory into a subdirectory named after the current thread id. It concatenates them
 * into one gzip file with the IP placeholder replaced, and POSTs that file with the client id as a
 * multipart form. When the POST fails, the log files go back to the target directory; in every
 * case that reaches the cleanup step, the temporary directory is deleted together with the gzip.
 */
package com.obvovan.bflog.adapter.impl;

import android.util.Log;

import com.obvovan.bflog.adapter.interfaces.IUploader;
import com.obvovan.bflog.adapter.utils.AdaptedResourceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * IUploader implementation.
 * <br/>
 * Uploads the log files of a target dir to the server.
 */
public class Uploader implements IUploader {
	
	private String baseUrl;
	private String uploadUrl;
	private String pingUrl;
	private String ipAddress;

	private static final Uploader instance = new Uploader();

	/**
	 * baseUrl comes from branalytics.baseUrl in BfLogger.properties; if that read fails, all three
	 * URLs stay null.
	 */
	private Uploader() {
		try {
			baseUrl = AdaptedResourceUtils.getStringProperty(
						"BfLogger.properties",
						"branalytics.baseUrl");
			uploadUrl = baseUrl + "file/";
			pingUrl = baseUrl + "ping/";
		} catch (IOException e) {
			Log.w("com.obvovan.bflog.adpater.impl.Uploader", "Couldn't read property file to get URL");
		}

	}

	public static Uploader getInstance() { return instance; }

	/*
	 * (non-Javadoc)
	 * @see com.obvovan.bflog.adapter.interfaces.IUploader#upload(java.io.File)
	 */
	@Override
	public void upload(final File targetDir) {
		if (!isServerConnective()) { return; }

		try {
			File zipDir = moveTargetFilesToTemporary(targetDir);

			File zip = createGzip(zipDir.listFiles());

			// On success the logs are not moved back, so deleteDirectory below discards them
			// together with the gzip.
			if ((zip != null) && zip.exists() && !uploadToServer(zip)) {
				// A failed POST puts the logs back in targetDir for the next upload.
				for (File file : zipDir.listFiles()) {
					if (!file.equals(zip)) { FileUtils.moveFileToDirectory(file, targetDir, false); }
				}
			}

			FileUtils.deleteDirectory(zipDir);
		} catch (Exception e) {
			// can't do anything
			Log.w("com.obvovan.bflog.adpater.impl.Uploader", "Failure in uploading target log files");
		}
	}

	/**
	 *
	 * @return connection is available: true<br/>
	 * 		   else                   : false
	 */
	private boolean isServerConnective() {
		HttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet ping = new HttpGet(pingUrl);
			if (BfloggerBridge.isNetworkAvailable()) {
				HttpResponse response = httpClient.execute(ping);
				if ((response != null)
						&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
					// Only the first 200 reply sets ipAddress; its body becomes the text
					// substituted for the placeholder in every later gzip file.
					if ((ipAddress == null) || ipAddress.isEmpty()) {
						ipAddress = EntityUtils.toString(response.getEntity());
					}
				} else {
					Log.d("com.obvovan.bflog.adpater.impl.Uploader", "Connection is not available");
					return false;
				}
			} else {
				Log.d("com.obvovan.bflog.adpater.impl.Uploader", "Connection is not available");
				return false;
			}
		} catch (Exception e) {
			Log.w("com.obvovan.bflog.adpater.impl.Uploader", "Exception in pinging to server");
			return false;
		} finally {
			// Each check uses a new client, whose connections are released here whatever the
			// outcome.
			httpClient.getConnectionManager().shutdown();
		}

		return true;
	}

	private File moveTargetFilesToTemporary(File targetDir) throws IOException {
		File[] files = targetDir.listFiles();
		// make an independent temporary directory
		File zipDir = new File(targetDir.getPath(), String.valueOf(Thread
				.currentThread().getId()));
		// Subdirectories other than this thread's zipDir are deleted, and every plain file is
		// moved in; moveFileToDirectory creates zipDir on the first move. A thread with id 12 uses
		// targetDir/12.
		for (File file : files) {
			if (zipDir.equals(file)) {
				// continue
			} else if (file.isDirectory()) {
				FileUtils.deleteDirectory(file);
			} else {
				FileUtils.moveFileToDirectory(file, zipDir, true);
			}
		}
		return zipDir;
	}

	private File createGzip(File[] files) throws IOException {
		BufferedReader br = null;
		String line = null;

		// The gzip is created inside zipDir and named after the first file, so app.log gives
		// app.log.gz; this is why the failure path in upload skips it.
		File out = new File(files[0].getPath() + ".gz");

		// Without an address from a ping, placeholders become "Unknown".
		if (ipAddress == null) {
			ipAddress = "Unknown";
		}

		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(out));
		try {
			for (File file : files) {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
				while ((line = br.readLine()) != null) {
					line = line.replace("____IP_ADDRESS_FOR_REPLACEMENT____",
										ipAddress);
					// Each line read is written back followed by CRLF, whatever terminator it
					// originally had.
					gz.write(line.getBytes("UTF-8"));
					gz.write("\r\n".getBytes());
				}
				br.close();
			}
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(gz);
		}

		return out;
	}

	private boolean uploadToServer(File file) throws UnsupportedEncodingException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(uploadUrl);
		post.setEntity(createMultipartEntity(file));
		try {
			// Only a 200 reply counts as done.
			return httpClient.execute(post).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (ClientProtocolException e) {
			Log.w("com.obvovan.bflog.adpater.impl.Uploader", "upload is failed");
		} catch (IOException e) {
			Log.w("com.obvovan.bflog.adpater.impl.Uploader", "upload file is not available");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	private HttpEntity createMultipartEntity(File file)
			throws UnsupportedEncodingException {
		// The clientId part may trigger the first ClientController.getInstance call, which builds
		// its common values.
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		// from client controller
		entity.addPart("clientId", new StringBody(ClientController.getInstance()
				.getClientId()));

		entity.addPart("file", new FileBody(file));

		return entity;
	}
}
