// Stand-in for the web furigana service (http://jlp.yahooapis.jp/FuriganaService/V1/furigana),
// which this machine cannot reach. It splits the sentence into words with Lucene's Japanese
// analyzer and gives each word's reading in romaji, in the XML that YahooRubi reads:
// ResultSet > Result > WordList > Word > Surface, Roman. A word of digits, Latin letters, spaces
// or punctuation has a Surface and no Roman. It listens on 127.0.0.1 port 80; the test JVM's
// hosts file (stubs/hosts) maps the service's host name there.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.ja.tokenattributes.ReadingAttribute;
import org.apache.lucene.analysis.ja.util.ToStringUtil;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class FuriganaService {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/FuriganaService/V1/furigana", FuriganaService::handle);
        server.start();
        System.out.println("ready: http://127.0.0.1:80/FuriganaService/V1/furigana");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String appid = query.get("appid");
        String sentence = query.get("sentence");
        System.out.println("GET sentence=" + sentence);
        byte[] body;
        int status;
        // Only presence is checked here, so any non-empty appid gets a result; the public service
        // rejects application ids it does not recognise.
        if (appid == null || appid.isEmpty() || sentence == null || sentence.isEmpty()) {
            status = 400;
            body = "<Error><Message>appid and sentence are required</Message></Error>".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = furigana(sentence).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String furigana(String sentence) throws IOException {
        // Each Word here holds only Surface and Roman; the public service's Word also carries a
        // Furigana element with the kana reading, which this stub never writes.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResultSet><Result><WordList>");
        String digits = "";
        try (JapaneseTokenizer tokenizer = new JapaneseTokenizer(null, false, JapaneseTokenizer.Mode.NORMAL)) {
            CharTermAttribute term = tokenizer.addAttribute(CharTermAttribute.class);
            ReadingAttribute reading = tokenizer.addAttribute(ReadingAttribute.class);
            tokenizer.setReader(new StringReader(sentence));
            tokenizer.reset();
            while (tokenizer.incrementToken()) {
                String surface = term.toString();
                // A run of digits is one word, even where the analyzer splits it.
                if (surface.chars().allMatch(Character::isDigit)) {
                    digits += surface;
                    continue;
                }
                word(xml, digits, null);
                digits = "";
                String roman = null;
                if (reading.getReading() != null && surface.codePoints().anyMatch(FuriganaService::isJapanese)) {
                    roman = ascii(ToStringUtil.getRomanization(reading.getReading()));
                }
                word(xml, surface, roman);
            }
            word(xml, digits, null);
            tokenizer.end();
        }
        return xml.append("</WordList></Result></ResultSet>\n").toString();
    }

    /** Appends one Word unless the surface is empty. */
    static void word(StringBuilder xml, String surface, String roman) {
        if (!surface.isEmpty()) {
            xml.append("<Word><Surface>").append(escape(surface)).append("</Surface>");
            if (roman != null && !roman.isEmpty()) {
                xml.append("<Roman>").append(roman).append("</Roman>");
            }
            xml.append("</Word>");
        }
    }

    static boolean isJapanese(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA;
    }

    /** Long vowels written out, and nothing but ASCII letters kept. */
    static String ascii(String romaji) {
        return romaji.replace("ā", "aa").replace("ī", "ii").replace("ū", "uu").replace("ē", "ee").replace("ō", "ou")
                .replaceAll("[^A-Za-z]", "");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
