/*
 * Serves named files either from an in-memory index blob or from loose resources under a base
 * path. Both constructors end in readIndex, which fills parallel name, offset, size and flag
 * arrays plus a data blob; the path constructor also keeps basePath. getInputStream and getBytes
 * try a loose file first and fall back to an index entry found by findEntry. clear drops every
 * table and the base path, after which lookups find nothing.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import ralrarex.android.data.AssetLoader;
import ralrarex.android.data.ResourceLoader;
import ralrarex.util.ServerUrls;

public final class DataArchive {

    /**
     * Parallel arrays indexed by entry number; each offset points into data at a 4-byte big-endian
     * length followed by the entry's bytes.
     */
    private int[] entryOffsets;
    private byte[] data;
    private String[] entryNames;
    private int[] entrySizes;
    private byte[] entryFlags;
    /**
     * Ends with '/' when set; null for the byte-array constructor and after clear, which turns off
     * loose-file lookup.
     */
    private String basePath;

    public DataArchive(byte[] datFileData) {
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(datFileData);
            readIndex(is);
        } finally {
            try { if (is != null) is.close(); } catch (Exception e) {}
        }
    }

    /**
     * Layout read through DataStreams: an int, an int giving how many data bytes close the index,
     * the entry count, then count length-prefixed names, count offsets, count sizes, count flag
     * bytes, and the data blob.
     */
    private void readIndex(InputStream is) {
        DataStreams.readInt(is); // unused header field
        int dataOffset = DataStreams.readInt(is);
        int count = DataStreams.readInt(is);
        entryNames = new String[count];
        entryOffsets = new int[count];
        entrySizes = new int[count];
        entryFlags = new byte[count];
        for (int i = 0; i < count; i++) {
            byte[] nameBytes = DataStreams.readFully(is, DataStreams.readInt(is));
            entryNames[i] = new String(nameBytes);
        }
        for (int i = 0; i < count; i++) {
            entryOffsets[i] = DataStreams.readInt(is);
        }
        for (int i = 0; i < count; i++) {
            entrySizes[i] = DataStreams.readInt(is);
        }
        entryFlags = DataStreams.readFully(is, entryFlags.length);
        data = DataStreams.readFully(is, dataOffset);
    }

    public DataArchive(String datPath) throws IOException {
        basePath = datPath;
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        // For "data/maps", basePath becomes "data/maps/" and indexPath "data/maps.dat", so the
        // second candidate is "data/maps/data/maps.dat".
        String indexPath = basePath.substring(0, basePath.length() - 1) + ".dat";
        
        // The index is looked up as "<dir>.dat" first, then inside the directory
        String[] candidates = {
            indexPath,
            basePath + indexPath
        };
        
        boolean found = false;
        // The first candidate that opens is read and the rest skipped; if none opens, the tables
        // stay null and only loose files under basePath can be served.
        for (int i = 0; i < candidates.length && !found; i++) {
            InputStream is = openResource(candidates[i]);
            if (is != null) {
                try {
                    readIndex(is);
                    found = true;
                } finally {
                    if (is != null) is.close();
                }
            }
        }
    }

    private int findEntry(String name) {
        if (name == null || entryNames == null) {
            return -1;
        }
        // The trimmed name is mapped by ServerUrls and expanded by AssetLoader; candidates are
        // tried in order and matched case-insensitively, so an earlier candidate wins over an
        // earlier index entry.
        String[] candidates = AssetLoader.candidatePaths(ServerUrls.toAssetUrl(name.trim()));
        for (int c = 0; c < candidates.length; c++) {
            String candidate = candidates[c];
            for (int i = 0; i < entryNames.length; i++) {
                if (candidate.equalsIgnoreCase(entryNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private InputStream openResource(String path) {
        String url = ServerUrls.toAssetUrl(path);
        try {
            // Paths starting with '/' come from the classpath, others from AssetLoader; any
            // exception yields null, the same as not found.
            if (url.startsWith("/")) {
                return getClass().getResourceAsStream(url);
            }
            return AssetLoader.open(url);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean resourceExists(String path) {
        String url = ServerUrls.toAssetUrl(path);
        if (url.startsWith("/")) {
            InputStream is = getClass().getResourceAsStream(url);
            boolean found = is != null;
            if (is != null) {
                try { is.close(); } catch (Exception e) {}
            }
            return found;
        }
        try {
            return AssetLoader.exists(url);
        } catch (Exception e) {
            return false;
        }
    }

    public final InputStream getInputStream(String entryName) {
        try {
            if (basePath != null) {
                // A loose file under basePath takes precedence over an index entry of the same
                // name.
                InputStream is = openResource(basePath + entryName);
                if (is != null) {
                    return is;
                }
            }
            int idx = findEntry(entryName);
            if (idx == -1) return null;
            // Length comes from the 4-byte big-endian prefix at the entry's offset, not from
            // entrySizes; prefix bytes 00 00 01 00 copy 256 bytes starting at offset + 4.
            byte[] buffer = new byte[((data[entryOffsets[idx] + 0] & 0xFF) << 24) | ((data[entryOffsets[idx] + 1] & 0xFF) << 16) | ((data[entryOffsets[idx] + 2] & 0xFF) << 8) | ((data[entryOffsets[idx] + 3] & 0xFF) << 0)];
            System.arraycopy(data, entryOffsets[idx] + 4, buffer, 0, buffer.length);
            // An entry with flag bit 0 set and a positive size is rejected after its bytes were
            // already copied.
            if ((entryFlags[idx] & 1) != 0 && entrySizes[idx] > 0) {
                throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
            }
            return new ByteArrayInputStream(buffer);
        } catch (Throwable t) {
            // Any failure is rethrown unchanged even if checked, since the method declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Afterward findEntry returns -1 and basePath is null, so exists gives false and
     * getInputStream and getBytes give null.
     */
    public final void clear() {
        data = null;
        entryFlags = null;
        entrySizes = null;
        entryOffsets = null;
        entryNames = null;
        basePath = null;
    }

    public final String getBasePath() {
        return basePath;
    }

    /**
     * A loose file under the base path, or else an index entry, as getBytes serves them.
     */
    public final boolean exists(String name) {
        // && binds tighter than ||, so the index is searched whenever there is no base path or no
        // loose file.
        return basePath != null && resourceExists(basePath + name) || findEntry(name) != -1;
    }

    public final byte[] getBytes(String name) {
        try {
            if (basePath != null) {
                // A loose file is returned just as ResourceLoader loads it, bypassing the index
                // and its size check.
                byte[] extraBytes = ResourceLoader.load(basePath + name);
                if (extraBytes != null) {
                    return extraBytes;
                }
            }
            // size stays -1 when neither a loose file nor an index entry exists, and null is
            // returned; otherwise it only marks presence, since the bytes come from the stream
            // below.
            long size = -1;
            if (basePath != null) {
                byte[] standaloneBytes = ResourceLoader.load(basePath + name);
                if (standaloneBytes != null) {
                    size = standaloneBytes.length;
                }
            }
            if (size == -1) {
                int idx = findEntry(name);
                if (idx == -1) {
                    size = -1;
                } else {
                    size = entrySizes[idx];
                }
            }
            if (((int) size) == -1) {
                return null;
            }
            InputStream is = getInputStream(name);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            try {
                for (; ; ) {
                    // Chunks of up to 1024 bytes are appended until read reports end of stream
                    // with a negative count.
                    int nread = is.read(chunk);
                    if (nread < 0) {
                        return buffer.toByteArray();
                    }
                    buffer.write(chunk, 0, nread);
                }
            } finally {
                // Both streams are closed on every exit, with close errors ignored.
                try { buffer.close(); } catch (Exception e) {}
                if (is != null) {
                    try { is.close(); } catch (Exception e) {}
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T compiles for any Throwable; the RuntimeException return type
        // only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
