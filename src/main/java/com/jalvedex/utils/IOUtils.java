package com.jalvedex.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import com.jalvedex.base.EngineConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Static file, stream and digest helpers. Safe to call from any thread.
 */
public class IOUtils {

    /**
     * Reads the stream to its end and closes it. Returns null for a null stream or a failed read.
     */
    public static byte[] dataFromStream(InputStream in) {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtils.w(e, "Failed to read stream");
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static byte[] dataFromFile(File f) {
        try {
            return dataFromStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates the parent directories first, since cache files live in subdirectories.
     */
    public static boolean writeBytesToFile(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            mkdirs(f);
            out = new FileOutputStream(f);
            out.write(data);
            return true;
        } catch (Exception e) {
            LogUtils.e(e, "Failed to write %s", f);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Copies the stream into dest (parent directories are created) and closes the stream.
     */
    public static boolean writeStreamToFile(File dest, InputStream in) {
        FileOutputStream out = null;
        try {
            mkdirs(dest);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e(e, "Failed to write %s", dest);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Makes the parent directories of a file path, not the file itself.
     */
    public static boolean mkdirs(File file) {
        File parent = file.getParentFile();
        return parent.mkdirs() || parent.isDirectory();
    }

    /**
     * A missing file just gives false.
     */
    public static boolean deleteFile(File f) {
        return f.delete();
    }

    public static boolean exist(File f) {
        return f.exists();
    }

    /**
     * Deletes everything inside dir, which itself stays.
     */
    public static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                clearDir(f);
            f.delete();
        }
    }

    /**
     * Null-safe; a failure to close is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The response body, unzipped when the server sent it gzip-encoded.
     */
    public static InputStream getInputStream(HttpURLConnection c) throws IOException {
        InputStream in = c.getInputStream();
        if ("gzip".equalsIgnoreCase(c.getContentEncoding()))
            return new GZIPInputStream(in);
        return in;
    }

    public static String decodeData(byte[] data, String charset) {
        return data == null ? null : new String(data, Charset.forName(charset));
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text; null for null.
     */
    public static String md5(String s) {
        return s == null ? null : md5(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex MD5; null for null.
     */
    public static String md5(byte[] data) {
        if (data == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 15, 16));
                sb.append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String data) {
        return encrypt(data, (String) EngineConfig.CONFIG.get("encrypt_key"));
    }

    public static String decrypt(String data) {
        return decrypt(data, (String) EngineConfig.CONFIG.get("encrypt_key"));
    }

    /**
     * The UTF-8 bytes of data XORed with the UTF-8 bytes of key (repeated), as Base64 text.
     */
    public static String encrypt(String data, String key) {
        if (data == null)
            return null;
        byte[] b = xor(data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * The inverse of encrypt(data, key).
     */
    public static String decrypt(String data, String key) {
        if (data == null)
            return null;
        byte[] b = xor(Base64.decode(data, Base64.NO_WRAP), key);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] b, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            b[i] ^= k[i % k.length];
        }
        return b;
    }

    public static byte[] compressBitmap(Bitmap b, Bitmap.CompressFormat fmt, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(fmt, quality, out);
        return out.toByteArray();
    }

    /**
     * Adds every non-empty trimmed line of the UTF-8 stream to out, then closes the stream.
     */
    public static void linesFromStream(InputStream in, Collection<String> out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0)
                    out.add(line);
            }
        } finally {
            close(reader);
        }
    }

    /**
     * Reads plain key=value lines into into (a new HashMap when null) and closes the stream.
     * Blank lines, '#' comment lines and lines without '=' are skipped; key and value are trimmed.
     */
    public static Map<String, Object> mapFromStream(InputStream in, Map<String, Object> into) throws IOException {
        if (into == null)
            into = new HashMap<String, Object>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0)
                    continue;
                into.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } finally {
            close(reader);
        }
        return into;
    }
}
