/*
 * Builds signed request URLs. getInstance keeps the lower-cased endpoint, the access key id and a
 * Mac keyed with the secret. sign adds the key id and a GMT timestamp to the caller's map, then
 * sorts and percent-encodes the parameters into a canonical query string. It signs "GET", the
 * host, "/onca/xml" and that query, one per line, and appends the encoded Base64 signature.
 */
package zaltario.common.amazon;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zaltario.common.entity.Utils;

/**
 * Signs Product Advertising API requests (signature version 2, HMAC-SHA256) and gives the whole
 * request URL, which the callers hand to DocumentBuilder.parse.
 */
public class RestRequestHelper {

	private static final String UTF8_CHARSET = "UTF-8";
	private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
	private static final String REQUEST_URI = "/onca/xml";
	private static final String REQUEST_METHOD = "GET";

	private String endpoint;
	private String awsAccessKeyId;
	private Mac mac;

	/**
	 * Private, so every instance comes from getInstance with its Mac already initialised.
	 */
	private RestRequestHelper() {
	}

	/**
	 * endpoint is a host name without scheme, such as webservices.amazon.fr.
	 */
	public static RestRequestHelper getInstance(String endpoint, String awsAccessKeyId, String awsSecretKey) throws Exception {
		RestRequestHelper instance = new RestRequestHelper();
		// Lower-cased because the host is part of the signed string as well as of the URL.
		instance.endpoint = endpoint.toLowerCase();
		instance.awsAccessKeyId = awsAccessKeyId;

		byte[] secretyKeyBytes = awsSecretKey.getBytes(UTF8_CHARSET);
		SecretKeySpec secretKeySpec = new SecretKeySpec(secretyKeyBytes, HMAC_SHA256_ALGORITHM);
		instance.mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
		// Failures here (unknown algorithm, bad key) escape getInstance as exceptions.
		instance.mac.init(secretKeySpec);

		return instance;
	}

	/**
	 * Adds AWSAccessKeyId and Timestamp to params, then returns the URL with the sorted, encoded
	 * parameters and their Signature.
	 */
	public String sign(Map<String, String> params) {
		// The caller's map is changed: both keys are added, and any values already under them are
		// replaced.
		params.put("AWSAccessKeyId", awsAccessKeyId);
		params.put("Timestamp", timestamp());

		// TreeMap orders keys by String comparison, so uppercase sorts before lowercase:
		// "Timestamp" comes before "keywords".
		SortedMap<String, String> sortedParamMap = new TreeMap<String, String>(params);
		String canonicalQS = canonicalize(sortedParamMap);
		String toSign = REQUEST_METHOD + "\n" + endpoint + "\n" + REQUEST_URI + "\n" + canonicalQS;

		// Base64 output can contain '+', '/' and '=', so the signature is percent-encoded before
		// it goes into the URL.
		String sig = percentEncodeRfc3986(hmac(toSign));
		String url = "http://" + endpoint + REQUEST_URI + "?" + canonicalQS + "&Signature=" + sig;

		return Utils.WebUrl(url);
	}

	private String hmac(String stringToSign) {
		try {
			// doFinal also resets the Mac, so the same instance can sign the next request.
			byte[] rawHmac = mac.doFinal(stringToSign.getBytes(UTF8_CHARSET));
			return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(UTF8_CHARSET + " is unsupported!", e);
		}
	}

	private String timestamp() {
		// A new formatter is made on each call. The time is in GMT with a literal 'Z' suffix.
		SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dfm.format(new Date());
	}

	private String canonicalize(SortedMap<String, String> sortedParamMap) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> kvpair : sortedParamMap.entrySet()) {
			// "&" goes only between pairs, so there is none at the start or the end.
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			buffer.append(percentEncodeRfc3986(kvpair.getKey()));
			buffer.append("=");
			buffer.append(percentEncodeRfc3986(kvpair.getValue()));
		}
		return buffer.toString();
	}

	private String percentEncodeRfc3986(String s) {
		try {
			// Turns URLEncoder's form encoding into RFC 3986 encoding: "a b*~" first becomes
			// "a+b*%7E", then "a%20b%2A~".
			return URLEncoder.encode(s, UTF8_CHARSET).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unavailable, the value would be returned unencoded.
			return s;
		}
	}
}
