/*
 * Builds Azure Blob Storage uploads on top of AzurePutRequest. A file goes up whole in a single
 * PUT as a BlockBlob. Data can also go up in blocks: each putBlock call sends one block named by
 * createBlockID, and a putBlockList call then commits the listed ids in order. The URLs passed in
 * must already carry a query string, because these methods append parameters with "&".
 */
package co.prisator.marcopolo.backend.utils;

import android.util.Base64;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureUtils {
	
	private static final Logger Log = LoggerFactory.getLogger(AzureUtils.class);
	
	/**
	 * The id is the inclusive byte range, zero-padded to 12 digits so that all ids have the same
	 * length, as Azure requires within one blob. For example, start 0 and length 100 give
	 * "000000000000-000000000099". That text is then URL-safe Base64 encoded without line breaks
	 * so it can sit in the query string.
	 */
	public static String createBlockID(long startPos, long blockLen) {
		String source = String.format(Locale.US, "%012d-%012d", startPos, startPos + blockLen - 1);
		return Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}
	
	public static ErrorCode uploadFile(String filename, String url, String contentType) {
		// filename is relative to the app's files directory. A missing file returns
		// UNRECOVERABLE_ERROR without any network call.
		File f = new File(ModelLibrary.getInstance().getFilesDir(), filename);
		ErrorCode ec;
		if(!f.exists()) {
			String err = "Can't upload: " + filename + " to: " + url + " because file does not exist!";
			// Passing a Throwable puts a stack trace of the calling path into the log.
			Log.error(err, new Throwable(err));
			ec = ErrorCode.UNRECOVERABLE_ERROR;
		} else {
			Log.trace("uploading: " + filename + " to: " + url + " bytes: " + f.length());
			AzurePutRequest request = new AzurePutRequest(url);
			request.setContentType(contentType);
			request.setBlobType("BlockBlob");
			ec = request.putFile(f);
		}
		return ec;
	}
	
	public static ErrorCode putBlock(byte[] buf, long startPos, long blockLen, String url, String requestId, String blockID) {
		Log.trace("Sending block ID :" + blockID + " offset: " + startPos + " count: " + blockLen + " to: " + url);
		AzurePutRequest request = new AzurePutRequest(url + "&comp=block&blockid=" + blockID);
		// The caller's id is joined with the offset and length, separated by spaces, so each block
		// request can be traced.
		request.setRequestId(requestId + " " + startPos + " " + blockLen);
		return request.putStream(buf, blockLen);
	}
	
	/**
	 * Every id is wrapped in Latest, which tells Azure to use the most recently uploaded block
	 * with that id. writetoManifest adds the x-ms-meta-upload: completed metadata to the committed
	 * blob.
	 */
	public static ErrorCode putBlockList(LinkedList<String> blockList, String url, String contentType, boolean writetoManifest) {
		// Build up blocklist XML data
		StringBuffer blockListData = new StringBuffer("<?xml version='1.0' encoding='utf-8'?>\n");
		blockListData.append("<BlockList>\n");
		for(String id : blockList) {
			blockListData.append("\t<Latest>" + id + "</Latest>\n");
			Log.trace("Adding block ID :" + id);
		}
		blockListData.append("</BlockList>");
		// getBytes uses the platform charset, but the content is ASCII because the ids are Base64.
		byte[] blockListXMLData = blockListData.toString().getBytes();

		AzurePutRequest request = new AzurePutRequest(url + "&comp=blocklist");
		request.setContentType(contentType);
		if(writetoManifest) {
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("x-ms-meta-upload", "completed");
			request.setHeaders(headers);
		}
		return request.putStream(blockListXMLData, blockListXMLData.length);
	}
	
	/**
	 * Works like the other overload but adds lastBlockID after the list without changing the list,
	 * and sends no metadata header.
	 */
	public static ErrorCode putBlockList(LinkedList<String> blockList, String lastBlockID, String url, String contentType) {
		// Build up blocklist XML data
		StringBuffer blockListData = new StringBuffer("<?xml version='1.0' encoding='utf-8'?>\n");
		blockListData.append("<BlockList>\n");
		for(String id : blockList) {
			blockListData.append("\t<Latest>" + id + "</Latest>\n");
			Log.trace("Adding block ID :" + id);
		}
		blockListData.append("\t<Latest>" + lastBlockID + "</Latest>\n");
		Log.trace("Adding block ID :" + lastBlockID);
		blockListData.append("</BlockList>");
		byte[] blockListXMLData = blockListData.toString().getBytes();

		AzurePutRequest request = new AzurePutRequest(url + "&comp=blocklist");
		request.setContentType(contentType);
		return request.putStream(blockListXMLData, blockListXMLData.length);
	}

}
