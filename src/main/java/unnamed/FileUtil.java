package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Static helpers for the JSR-75 file system and the jar resources. Every path of a file method is
 * a full "file:///" URL; a directory URL ends with '/'.
 */
public final class FileUtil {

	private FileUtil() {
	}

	private static FileConnection open(String url) throws IOException {
		// Read-write is used only by methods that change files; the queries open read-only.
		return (FileConnection) Connector.open(url, Connector.READ_WRITE);
	}

	private static void close(FileConnection fc) {
		if (fc != null) {
			try {
				// A failed close is ignored; the caller already has its result.
				fc.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean exists(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public static boolean dirExists(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.exists() && fc.isDirectory();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Creates the directory and any missing parent; true also when it already exists.
	 */
	public static boolean createDir(String url) {
		if (url == null) {
			return false;
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		if (dirExists(url)) {
			return true;
		}
		int slash = url.lastIndexOf('/', url.length() - 2);
		if (slash > "file:///".length() && !dirExists(url.substring(0, slash + 1))) {
			// The result of the recursion is not checked; if the parent is still missing, mkdir
			// below fails and false is returned.
			createDir(url.substring(0, slash + 1));
		}
		FileConnection fc = null;
		try {
			fc = open(url);
			if (!fc.exists()) {
				// Checked again, since the directory may have appeared after dirExists.
				fc.mkdir();
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public static boolean deleteFile(String url) {
		FileConnection fc = null;
		try {
			fc = open(url);
			if (!fc.exists()) {
				return false;
			}
			fc.delete();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static boolean deleteDir(String url) {
		if (url == null) {
			return false;
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		FileConnection fc = null;
		try {
			fc = open(url);
			if (!fc.exists()) {
				return false;
			}
			// Hidden entries are listed too, so the directory can be emptied; subdirectory names
			// end with '/'.
			Enumeration en = fc.list("*", true);
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				if (name.endsWith("/")) {
					deleteDir(url + name);
				} else {
					deleteFile(url + name);
				}
			}
			// A directory can be deleted only when it is empty. If a child stays behind, this
			// throws and the result is false.
			fc.delete();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Renames dirUrl+oldName to newName in the same directory. With overwrite an existing
	 * newName is deleted first; without it an existing newName makes the rename fail.
	 */
	public static boolean renameFile(String dirUrl, String oldName, String newName,
			boolean overwrite) {
		FileConnection fc = null;
		try {
			// The target is handled before the source is checked. With overwrite, an existing
			// newName is deleted even if oldName is missing.
			if (exists(dirUrl + newName)) {
				if (!overwrite) {
					return false;
				}
				deleteFile(dirUrl + newName);
			}
			fc = open(dirUrl + oldName);
			if (!fc.exists()) {
				return false;
			}
			// rename takes a bare name, so the file stays in the same directory.
			fc.rename(newName);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Opens a file for reading and writing. A missing file is created when create is set; without
	 * append the file is truncated.
	 */
	public static FileConnection openFile(String url, boolean create, boolean append)
			throws IOException {
		FileConnection fc = open(url);
		// On failure the connection is closed before rethrowing. On success the caller owns fc and
		// must close it.
		try {
			if (!fc.exists()) {
				if (!create) {
					throw new IOException("File not found: " + url);
				}
				fc.create();
			} else if (!append) {
				// Without append an existing file is emptied; a newly created one is already
				// empty.
				fc.truncate(0);
			}
		} catch (IOException e) {
			close(fc);
			throw e;
		} catch (RuntimeException e) {
			close(fc);
			throw e;
		}
		return fc;
	}

	/**
	 * Lists the names in a directory matching the mask ("*", "*.gpx" or an exact name); null on
	 * error.
	 */
	public static Enumeration listFiles(String dirUrl, String mask) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
			if (!fc.exists() || !fc.isDirectory()) {
				return null;
			}
			Vector names = new Vector();
			Enumeration en = fc.list(mask, false);
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				// Some implementations return every directory whatever the mask.
				if (matches(mask, 0, name, 0)) {
					names.addElement(name);
				}
			}
			return names.elements();
		} catch (Exception e) {
			return null;
		} finally {
			close(fc);
		}
	}

	/**
	 * Matches name from ni against the mask from mi, where '*' stands for any characters.
	 */
	private static boolean matches(String mask, int mi, String name, int ni) {
		if (mi == mask.length()) {
			return ni == name.length();
		}
		if (mask.charAt(mi) == '*') {
			// The bound runs up to name.length() so '*' can also match an empty rest. For example,
			// "*.gpx" matches ".gpx".
			for (int i = ni; i <= name.length(); i++) {
				if (matches(mask, mi + 1, name, i)) {
					return true;
				}
			}
			return false;
		}
		// Any character other than '*' must equal the name's character; there is no other
		// wildcard.
		return ni < name.length() && mask.charAt(mi) == name.charAt(ni)
				&& matches(mask, mi + 1, name, ni + 1);
	}

	/**
	 * Lists the jar resources of a directory whose names end with suffix. MIDP cannot list a jar
	 * folder, so a folder of resources names its files in its "index.txt", one a line; each is
	 * then read by name. Without an index this returns null and the caller lists the file system.
	 */
	public static Enumeration findFiles(String dir, String suffix) {
		try {
			// dir is relative to the jar root and must end with '/', since "index.txt" is appended
			// directly.
			InputStream is = FileUtil.class.getResourceAsStream("/" + dir + "index.txt");
			if (is == null) {
				return null;
			}
			char[] chars;
			try {
				chars = readChars(is);
			} finally {
				is.close();
			}
			Vector names = new Vector();
			int start = 0;
			for (int i = 0; i <= chars.length; i++) {
				// i == chars.length ends the last line even without a newline. The empty piece
				// between \r and \n is skipped by the length check.
				if (i == chars.length || chars[i] == '\n' || chars[i] == '\r') {
					String name = new String(chars, start, i - start).trim();
					if (name.length() > 0 && name.endsWith(suffix)) {
						names.addElement(name);
					}
					start = i + 1;
				}
			}
			// An index with no matching name also gives null, so the caller falls back to the file
			// system.
			return names.size() > 0 ? names.elements() : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readFile(String url) throws IOException {
		FileConnection fc = null;
		InputStream is = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			if (!fc.exists()) {
				throw new IOException("File not found: " + url);
			}
			is = fc.openInputStream();
			return readAll(is);
		} finally {
			if (is != null) {
				is.close();
			}
			close(fc);
		}
	}

	/**
	 * Reads a jar resource; null if it is missing.
	 */
	public static byte[] readResource(String path) throws IOException {
		InputStream is = FileUtil.class.getResourceAsStream("/" + path);
		if (is == null) {
			return null;
		}
		try {
			return readAll(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static char[] readChars(InputStream is) throws IOException {
		// The stream is not closed here; the caller closes it.
		Reader reader = new InputStreamReader(is, "UTF-8");
		char[] buffer = new char[1024];
		char[] result = new char[0];
		int n;
		while ((n = reader.read(buffer, 0, buffer.length)) != -1) {
			char[] grown = new char[result.length + n];
			System.arraycopy(result, 0, grown, 0, result.length);
			System.arraycopy(buffer, 0, grown, result.length, n);
			result = grown;
		}
		return result;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static long fileSize(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			// -1 means the file is missing or could not be opened.
			return fc.exists() ? fc.fileSize() : -1L;
		} catch (Exception e) {
			return -1L;
		} finally {
			close(fc);
		}
	}

	/**
	 * Free bytes on the file system of url; 0 on error.
	 */
	public static long freeSpace(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.availableSize();
		} catch (Exception e) {
			return 0L;
		} finally {
			close(fc);
		}
	}

	/**
	 * A "file:///" URL whose parent directory exists.
	 */
	public static boolean isValidPath(String url) {
		if (url == null || !url.startsWith("file:///")) {
			return false;
		}
		int slash = url.lastIndexOf('/', url.endsWith("/") ? url.length() - 2 : url.length() - 1);
		if (slash < "file:///".length()) {
			return false;
		}
		return dirExists(url.substring(0, slash + 1));
	}

	/**
	 * An existing directory that can be written.
	 */
	public static boolean isUsableFolder(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.exists() && fc.isDirectory() && fc.canWrite();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Replaces the characters a file name cannot hold with '_'.
	 */
	public static String sanitizeName(String s) {
		if (s == null) {
			return null;
		}
		String bad = "\\/:*?\"<>|";
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Control characters below space are replaced too.
			if (bad.indexOf(chars[i]) != -1 || chars[i] < ' ') {
				chars[i] = '_';
			}
		}
		return new String(chars);
	}

	public static byte[] toUtf8Bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default encoding if UTF-8 is not supported.
			return s.getBytes();
		}
	}

}
