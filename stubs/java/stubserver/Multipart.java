// Stand-in helper for the app's API server: a small multipart/form-data parser.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {
	static class Part {
		String name, filename;
		byte[] data;
	}

	static List<Part> parse(String contentType, byte[] body) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		List<Part> parts = new ArrayList<Part>();
		if (!bm.find()) return parts;
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// a leading CRLF lets the first delimiter match like the others
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int pos = indexOf(all, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= all.length || all[start] == '-' && all[start + 1] == '-') break;
			int hdrEnd = indexOf(all, crlf2, start);
			int next = indexOf(all, delim, start);
			if (hdrEnd < 0 || next < 0) break;
			String headers = new String(all, start, hdrEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			p.name = attr(headers, "name");
			p.filename = attr(headers, "filename");
			p.data = Arrays.copyOfRange(all, hdrEnd + 4, next);
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
