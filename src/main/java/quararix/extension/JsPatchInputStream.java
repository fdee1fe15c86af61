/*
 * Reads a list of streams as one, in list order, returning a single '\n' between consecutive
 * streams but not after the last; close closes every stream.
 */
package quararix.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class JsPatchInputStream extends InputStream {
	private List<InputStream> jsStreams;
	private int index = 0;
	
	public JsPatchInputStream(List<InputStream> jsStreams) {
		this.jsStreams = jsStreams;
	}

	@Override
	public int read() throws IOException {
		// An exhausted stream advances index; the separator is returned once when another stream
		// follows.
		while (index < jsStreams.size()) {
			InputStream is = jsStreams.get(index);
			int b = is.read();
			if (b >= 0) {
				return b;
			}
			if (++index < jsStreams.size()) {
				//在2个js之间加一个\n
				return '\n';
			}
		}
		return -1;
	}
	
	public int available() throws IOException {
		int result = 0;
		for (int i = index; i < jsStreams.size(); i++) {
			result += jsStreams.get(i).available();
		}
		// One pending separator per remaining boundary: index 0 of 3 streams adds 2.
		result += Math.max(0, jsStreams.size() - 1 - index);
		return result;
	}
	
	public void close() throws IOException {
		for (InputStream is: jsStreams) {
			is.close();
		}
	}

	public int read(byte b[], int off, int len) throws IOException {
		while (index < jsStreams.size()) {
			InputStream is = jsStreams.get(index);
			int readed = is.read(b, off, len);
			if (readed >= 0) {
				return readed;
			}
			// The separator uses one call's slot, ignoring len, and returns 1.
			if (++index < jsStreams.size()) {
				//在2个js之间加一个\n
				b[off] = '\n';
				return 1;
			}
		}
		return -1;
	}

}
