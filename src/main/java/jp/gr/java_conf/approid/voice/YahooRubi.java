/*
 * Sends text to Yahoo's furigana web service and builds a romanized reading string from the reply.
 * convert requests the reading using an app ID from resources, then pulls Surface and Roman
 * elements at depth five from the XML. It pairs each reading with the Surface read just before it,
 * and joins the readings in word order. A non-OK status returns null, and so does an exception
 * during the request or parse.
 */
package jp.gr.java_conf.approid.voice;

import android.content.Context;
import android.util.Xml;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;

public class YahooRubi {

	public static String convert(
			Context context,
			String text) {
		
		String retValue = null;
		HttpClient objHttp = null;

		try {
			
			String appID = context.getString(R.string.yahoo_appid);
			
			ArrayList<String> list = new ArrayList<String>();
			// Keyed by surface word, so a word repeated in the sentence keeps the last reading
			// seen.
			HashMap<String, String> map = new HashMap<String, String>();
			
			// ふりがな取得
			String sentence = URLEncoder.encode(text, "UTF-8");
			String url = "http://jlp.yahooapis.jp/FuriganaService/V1/furigana?appid=" + appID + "&sentence=" + sentence;
			HttpParams httpParams = new BasicHttpParams();
			// Both connect and read time out after two seconds; a timeout throws into the catch
			// below, leaving the result null.
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 2000);
			objHttp = new DefaultHttpClient(httpParams);
			HttpGet objGet = new HttpGet(url);
			HttpResponse objResponse = objHttp.execute(objGet);
			if (objResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(objResponse.getEntity().getContent(), HTTP.UTF_8);
				String tagWord = "";
				for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
					if (eventType == XmlPullParser.START_TAG
							&& "Surface".equals(xmlPullParser.getName())
							&& xmlPullParser.getDepth() == 5) {
						// tagWord holds the latest Surface so the following Roman element is
						// stored under that word.
						tagWord = xmlPullParser.nextText();
						list.add(tagWord);
					}
					if (eventType == XmlPullParser.START_TAG
							&& "Roman".equals(xmlPullParser.getName())
							&& xmlPullParser.getDepth() == 5) {
						String tagRubi = xmlPullParser.nextText();
						map.put(tagWord, tagRubi);
					}
				}
			} else {
				return null;
			}
			
			retValue = "";
			for (int i = 0; i < list.size(); i++) {
				String strWord = list.get(i);
				String rubi = map.get(strWord);
				if (rubi != null) {
					// A slash goes only before a reading that follows earlier output, e.g.
					// readings kyou and ha give "kyou/ha".
					if (retValue.length() != 0) retValue += "/";
					retValue += rubi;
				} else {
					// A word with no reading is made half-width first, so "１２" becomes "<NUM
					// VAL=12>".
					strWord = Utility.zenAlnumToHan(strWord);
					if (strWord.matches("^[0-9]*$")) {
						retValue += "<NUM VAL=" + strWord + ">";
					} else if (strWord.matches("^[a-zA-Z]*$")) {
						retValue += "<ALPHA VAL=" + strWord + ">";
					} else {
						// Anything neither all digits nor all Latin letters is replaced by one
						// space.
						retValue += " ";
					}
				}
			}
			retValue += ".";

		} catch (Exception e) {
		} finally {
			// Closes the response stream and the connection.
			if (objHttp != null) objHttp.getConnectionManager().shutdown();
		}
		
		return retValue;
	}
}
