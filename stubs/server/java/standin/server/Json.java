// Stand-in for the management server the app talks to (not the real server, which is not rebuilt).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the management server: the small JSON reader and writer it uses for the JSON the
 * app sends (events, attributes) and the JSON it hands back (app lists, reasons, risk actions).
 * Not the real server. Objects become LinkedHashMap, arrays ArrayList, integers Long.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String text) {
		s = text;
	}

	static Object parse(String text) {
		Json j = new Json(text.trim());
		Object v = j.value();
		if (j.i != j.s.length()) {
			throw new IllegalArgumentException("trailing text at " + j.i);
		}
		return v;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean skip(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) {
			throw new IllegalArgumentException("'" + c + "' expected at " + i);
		}
	}

	private Object value() {
		ws();
		if (skip('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (!skip('}')) {
				do {
					ws();
					String key = string();
					expect(':');
					m.put(key, value());
				} while (skip(','));
				expect('}');
			}
			return m;
		}
		if (skip('[')) {
			List<Object> l = new ArrayList<>();
			if (!skip(']')) {
				do {
					l.add(value());
				} while (skip(','));
				expect(']');
			}
			return l;
		}
		if (i < s.length() && s.charAt(i) == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		if (n.isEmpty()) {
			throw new IllegalArgumentException("value expected at " + i);
		}
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
				default: break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String write(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(write(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.append('"').toString();
		}
		return String.valueOf(v);
	}
}
