package com.ixravel.util;

import com.dalsanex.fileutils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts file contents for the vault's "Encrypted" folder with AES-256/CBC. The key is the
 * app's own, so files stay readable after a reinstall or a vault move; each file starts with its
 * own random IV. Both directions move the file: the source is deleted once the copy is written.
 */
public class EncUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String APP_SECRET = "com.ixravel.vault.encrypted-files.v1";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public EncUtils() {
        try {
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(APP_SECRET.getBytes("UTF-8")), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes an encrypted copy of src to dst, which must not exist yet, then deletes src.
     */
    public boolean encryptAndCopy(File src, File dst) throws Exception {
        if (!src.isFile() || dst.exists())
            return false;
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return transform(cipher, src, dst, iv);
    }

    /**
     * Writes the plain contents of src to dst, or to a free name beside it when dst exists, then
     * deletes src. A file that was not encrypted with this key fails on its padding.
     */
    public boolean decryptAndCopy(File src, File dst) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        InputStream in = new FileInputStream(src);
        try {
            if (in.read(iv) != IV_LENGTH)
                return false;
        } finally {
            FileUtils.IO.closeQuietly(in);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return transform(cipher, src, FileUtils.IO.newFileName(dst), null);
    }

    /**
     * Runs src through the cipher into dst: encryption writes the IV first, decryption skips it.
     * A failed run leaves src alone and removes the partial dst.
     */
    private boolean transform(Cipher cipher, File src, File dst, byte[] ivToWrite) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        try {
            if (ivToWrite != null)
                out.write(ivToWrite);
            else if (in.skip(IV_LENGTH) != IV_LENGTH)
                throw new java.io.EOFException();
            byte[] buf = new byte[0x2000];
            for (int r; (r = in.read(buf)) > 0; ) {
                byte[] part = cipher.update(buf, 0, r);
                if (part != null)
                    out.write(part);
            }
            out.write(cipher.doFinal());
            // closed here, so that a failed final write counts as a failure before src goes
            out.close();
        } catch (Exception e) {
            FileUtils.IO.closeQuietly(in, out);
            dst.delete();
            throw e;
        }
        FileUtils.IO.closeQuietly(in);
        return src.delete();
    }
}
