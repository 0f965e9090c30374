/*
 * Saves a string encrypted with AES-CBC to a file under external storage and reads it back. Each
 * save makes a new 128-bit key and lets the cipher choose an IV. Both are written to their own
 * files in the data's directory, so load needs all three files from the same save. The plaintext
 * is Base64-encoded before encryption and the ciphertext is Base64-encoded again before it is
 * written; decrypt undoes both steps in reverse. When AES decryption throws, load retries with a
 * Blowfish scheme keyed by the fixed OLD_CRYPTO_KEY.
 */
package jp.selvonia.otomegame.storage;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.selvonia.samurai.util.LogUtil;

public class EncryptedFile {
    private static final String TAG = EncryptedFile.class.getSimpleName();

    /**
     * Fixed key text used only by oldDecrypt.
     */
    private static final String OLD_CRYPTO_KEY = "OLD_CRYPTO_KEY_PLACEHOLDER";
    private final String KEY_ALGORITHM = "AES";
    private final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * URL-safe alphabet ('-' and '_'), no '=' padding and no line breaks. Every encode and decode
     * here uses these same flags, so they must stay in step.
     */
    private final int ENCODE_FLAG = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * Measured in bits, so getKey yields a 16-byte key.
     */
    private final int KEY_LENGTH = 128;

    private final String basePath;
    private final String fileName;
    private final String keyFileName;
    private final String ivFileName;

    /**
     * Only stores the names; nothing touches storage until save, load or delete is called.
     */
    public EncryptedFile(String basePath, String fileName, String keyFileName, String ivFileName) {
        this.basePath = basePath;
        this.fileName = fileName;
        this.keyFileName = keyFileName;
        this.ivFileName = ivFileName;
    }

    /**
     * Removes only the data file; the key and IV files stay in place.
     */
    public void delete() {
        File dirFile = getBasePathDirectory();
        if (dirFile.exists()) {
            File file = new File(dirFile.getAbsolutePath() + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public boolean save(String data) {
        LogUtil.d(TAG, "setToStorage");

        // ストレージにディレクトリとファイルを準備
        File dirFile = getBasePathDirectory();
        // mkdirs creates any missing parent directories too. Its result is not checked, so a
        // failure shows up at createNewFile.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(dirFile.getAbsolutePath() + "/" + fileName);

        FileWriter fw = null;
        try {
            // Deleting first lets createNewFile succeed. A false from createNewFile means the file
            // could not be made, and save reports failure.
            if (file.exists()) {
                file.delete();
            }

            if (!file.createNewFile()) {
                return false;
            }

            // Stringをエンコード(暗号化とBase64)して出力。
            String encryptData = this.encrypt(data);

            // 作成したファイルに書き込み
            fw = new FileWriter(file);
            // The ciphertext is written as a single line with no trailing newline.
            fw.append(encryptData);
        } catch (Exception e) {

            LogUtil.e(TAG, e.getMessage());
            // Any failure in delete, create, encrypt or write returns false. By then encrypt may
            // already have replaced the key and IV files.
            return false;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
                // A failed close makes save report false even when the write itself finished.
                return false;
            }
        }

        return true;
    }

    public String load() {
        // Stops with null when the directory or data file is absent or cannot be read.
        String data = loadEncrypted();
        if (data == null) {
            return null;
        }

        try {
            // Errors from decrypt, such as a wrong key, bad padding or bad Base64, are logged, and
            // the old format is tried next.
            return this.decrypt(data);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

        try {
            // 失敗した場合は旧形式での復号化も試す。
            return this.oldDecrypt(data);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

        // Neither format could decrypt the data.
        return null;
    }
    private String loadEncrypted() {
        LogUtil.d(TAG, "loadEncrypted");

        // ストレージのディレクトリとファイルとを準備。
        File dirFile = getBasePathDirectory();
        if (!dirFile.exists()) {
            return null;
        }
        File file = new File(dirFile.getAbsolutePath() + "/" + fileName);
        // isFile also rejects a directory with that name.
        if (!file.isFile()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader(file));
            String str;
            while((str = bufReader.readLine()) != null){
                sb.append(str);
                // A newline is appended after every line, including the last, so the single-line
                // ciphertext comes back with one trailing newline.
                sb.append("\n");
            }
        } catch (IOException e) {

            LogUtil.e(TAG, e.getMessage());
            return null;
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
                return null;
            }
        }

        return new String(sb);
    }

    private File getBasePathDirectory() {
        // Built fresh on each call from the external storage root plus basePath, so basePath
        // "save" gives <root>/save.
        return new File(Environment.getExternalStorageDirectory() + "/" + basePath );
    }

    /**
     * 暗号化処理.
     * @param data 暗号化対象のStringデータ
     * @return  Base64した暗号文
     * @throws Exception 例外.
     */
    private String encrypt(String data) throws Exception {
        // A new random key is made on every save. It is written to keyFileName before encrypting
        // and replaces any earlier key.
        byte[] key = getKey();
        writeKeyFile(key);
        LogUtil.d(TAG, "encrypt type:" + fileName);

        SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

        // まず、データを暗号化
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Worked example: "abc" Base64-encodes to the 4 bytes "YWJj". PKCS5 padding grows these to
        // one 16-byte AES block, and the outer Base64 in the return turns those 16 bytes into 22
        // characters.
        byte[] encryptedBytes = cipher.doFinal(Base64.encode(data.getBytes(), ENCODE_FLAG));

        // 次に暗号利用のIVを書き込み
        byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        writeIvFile(iv);

        // 暗号化が終わったらBase64
        return Base64.encodeToString(encryptedBytes, ENCODE_FLAG);
    }

    /**
     * 復号化.
     * @param data 復号化対象の暗号化データ.
     * @return 復号化された文字列
     * @throws Exception 例外.
     */
    private String decrypt(String data) throws Exception {
        byte[] key = readKeyFile();
        LogUtil.d(TAG, "decrypt type: " + fileName);

        byte[] iv = readIvFile();
        // When no IV can be read, the input is returned unchanged, with no decryption.
        if (iv == null) {
            return data;
        }

        // 暗号文をBase64デコードし、鍵を準備.
        byte[] encryptedBytes = Base64.decode(data, ENCODE_FLAG);
        SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // Key and IV must come from the same save as the data. Otherwise doFinal fails or produces
        // wrong bytes, and load falls back to oldDecrypt.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // ここで平文復元し、最後にBase64デコードの平文を返す.
        byte[] decoded = Base64.decode(cipher.doFinal(encryptedBytes), ENCODE_FLAG);
        // Uses the platform default charset, as getBytes did in encrypt.
        return new String(decoded);
    }

    /**
     * 鍵データの生成（AES）.
     * @return 生成された鍵データ.
     * @throws Exception 例外.
     */
    private byte[] getKey() throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
        keyGen.init(KEY_LENGTH, new SecureRandom());

        // 鍵を生成して、バイト配列で返す.
        SecretKey secretKey = keyGen.generateKey();
        // The raw 16 key bytes.
        return secretKey.getEncoded();
    }

    /**
     * 鍵データ書き出し処理.
     * @param key 鍵データ
     * @return true：成功.
     */
    private boolean writeKeyFile(byte[] key) throws Exception {
        File dir = getBasePathDirectory();
        // mkdir creates only the last path element; save has normally made the directory already
        // with mkdirs.
        if (!dir.isDirectory()) {
            dir.mkdir();
        }

        return writeFile(new File(dir.getAbsolutePath() + "/" + keyFileName), key);
    }

    /**
     * 鍵データ読み込み.
     * @return 鍵データ
     * @throws Exception 例外.
     */
    private byte[] readKeyFile() throws Exception {
        File dir = getBasePathDirectory();
        // Returns null only when the directory is absent; a missing key file inside it makes
        // readFile throw instead.
        if (!dir.isDirectory()) {
            LogUtil.d(TAG, "No directory : " + dir.getAbsolutePath());
            return null;
        }

        return readFile(new File(dir.getAbsolutePath() + "/" + keyFileName));
    }

    /**
     * IV値書き出し処理.
     * @param iv 初期ベクター
     * @return true：成功.
     */
    private boolean writeIvFile(byte[] iv) throws Exception {
        File dir = getBasePathDirectory();
        if (!dir.isDirectory()) {
            dir.mkdir();
        }

        return writeFile(new File(dir.getAbsolutePath() + "/" + ivFileName), iv);
    }

    /**
     * IV値読み込み.
     * @return 初期ベクター
     * @throws Exception 例外.
     */
    private byte[] readIvFile() throws Exception {
        File dir = getBasePathDirectory();
        // A null here is what makes decrypt return its input unchanged.
        if (!dir.isDirectory()) {
            LogUtil.d(TAG, "No directory : " + dir.getAbsolutePath());
            return null;
        }

        return readFile(new File(dir.getAbsolutePath() + "/" + ivFileName));
    }

    /**
     * 指定ファイルに書き出し.
     * @param out ファイル
     * @param src 書き出すバイト配列
     * @throws Exception 例外.
     */
    private boolean writeFile(File out, byte[] src) throws Exception {
        BufferedOutputStream stream = null;

        try {
            // FileOutputStream truncates an existing file, so each call fully replaces the
            // previous key or IV.
            stream = new BufferedOutputStream(new FileOutputStream(out));
            stream.write(src);
            stream.flush();

            LogUtil.d(TAG, "writeFile : " + out.getAbsolutePath());

        } finally {
            if (stream != null) {
                // Closed on both paths; exceptions from write or close reach the caller.
                stream.close();
            }
        }

        // Always returns true; failures arrive as exceptions.
        return true;
    }

    /**
     * 指定ファイルを読み込み.
     * @param in 読み込み指定ファイル
     * @return 読み込んだバイト配列
     * @throws Exception 例外.
     */
    private byte[] readFile(File in) throws Exception {
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(in);

            // Sizes the buffer from the file length, e.g. 16 bytes for a key or IV file.
            byte[] bytes = new byte[(int) in.length()];
            stream.read(bytes, 0, bytes.length);
            stream.close();

            LogUtil.d(TAG, "readFile : " + in.getAbsolutePath());

            return bytes;

        } finally {
            if (stream != null) {
                // The stream was already closed above, and closing a FileInputStream again has no
                // further effect.
                stream.close();
            }
        }
    }

    /**
     * 旧形式の復号化.
     * @param data 復号化対象の暗号化データ.
     * @return 復号化された文字列
     * @throws Exception 例外.
     */
    private String oldDecrypt(String data) throws Exception {
        LogUtil.d("TransferCipher", "decrypt(old)");
        // No mode or padding is named, so the provider's defaults for Blowfish apply.
        String algorithm = "Blowfish";

        byte[] encryptedBytes = Base64.decode(data, ENCODE_FLAG);

        // The key bytes come from OLD_CRYPTO_KEY in the platform default charset; no key or IV
        // file is read.
        SecretKeySpec keySpec = new SecretKeySpec(OLD_CRYPTO_KEY.getBytes(), algorithm);

        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // Unlike decrypt, the result is not Base64-decoded a second time.
        return new String(cipher.doFinal(encryptedBytes));
    }
}
