/*
 * Encrypts and decrypts files, streams and Base64 strings with AES in CBC mode, using a key
 * derived from a password. Every public crypto method repeats the same setup: keyGen hashes the
 * password, a fresh Cipher gets an IV one block long and is set to one direction, and data then
 * flows through a cipher stream or a single doFinal call. The key and IV are rebuilt the same way
 * each time. So output of encryptFile decrypts with decryptFile, decryptFileAsStream or
 * decryptStreamAsByteBuffer, and output of encryptString decrypts with decryptString. Caught
 * failures go to Sentry and Logcat and become false or null, while the asset helpers let
 * exceptions propagate.
 */
package one.zoop.sdk.scanner.utils

import android.content.Context
import android.util.Base64
import android.util.Log
import io.sentry.Sentry
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.ShortBufferException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no state, so one instance can be shared; each call builds and uses its own Cipher, and no
 * Cipher is kept between calls.
 */
class EncryptionUtil {
    companion object {
        const val TAG = "EncryptorUtil"
        /**
         * Transformation string passed to Cipher.getInstance; the block size it yields, 16 bytes
         * for AES, also sets the IV length in every method.
         */
        const val AES = "AES/CBC/PKCS5PADDING"
    }

    /**
     * Streams the whole input file through the cipher into outputFilePath, replacing any file
     * already there. Returns true once both streams are closed, or false after logging if one of
     * the caught exception types occurs; any other exception reaches the caller.
     */
    fun encryptFile(password: String, fileToEncryptPath: String, outputFilePath: String): Boolean{
        try {
            // The same password always yields the same key, which every decrypt method relies on.
            val key = keyGen(password)

            val c = Cipher.getInstance(AES)
            // The IV must be byte-for-byte equal at decryption time; each method builds it
            // identically from the cipher's block size, so no IV is written alongside the data.
            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.ENCRYPT_MODE, key, ivParams)

            // With PKCS5 padding the output grows to the next whole block, and always by at least
            // one byte. A 100-byte file becomes 112 bytes, a 32-byte file becomes 48, and an empty
            // file becomes 16. Both streams are closed on every path.
            FileInputStream(fileToEncryptPath).use { inStream ->
                CipherOutputStream(FileOutputStream(outputFilePath), c).use { outputStream ->
                    inStream.copyTo(outputStream)
                }
            }

            return true
        } catch (e: UnsupportedEncodingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: IllegalBlockSizeException){
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: IOException){
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }catch (e: FileNotFoundException){
            Sentry.captureException(e)
            Log.e(TAG, "Encrypt Error ${e.message}")
        }
        return false
    }

    /**
     *  Decrypts a file with the given pathname
     *
     *  @param password the password for the file
     *  @param fileToDecryptPath the pathname of the file to decrypted
     *  @param outputFilePath the pathname of the output file to be decrypted to
     */
    fun decryptFile(password: String, fileToDecryptPath: String, outputFilePath: String): Boolean{
        try {
            // Key and IV must be derived exactly as in encryptFile, or the last block fails its
            // padding check or the output comes out garbled.
            val key = keyGen(password)

            val c = Cipher.getInstance(AES)
            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.DECRYPT_MODE, key, ivParams)

            // The input is opened first, so a missing input file creates no output. A failed
            // decryption (such as a wrong password) removes the partial output.
            CipherInputStream(FileInputStream(fileToDecryptPath), c).use { inputStream ->
                FileOutputStream(outputFilePath).use { outputStream ->
                    try {
                        inputStream.copyTo(outputStream)
                    } catch (e: Exception) {
                        // Runs before the rethrow, so the outer catch list sees the exception only
                        // after the partial file is gone; for the listed types the method then
                        // returns false.
                        File(outputFilePath).delete()
                        throw e
                    }
                }
            }
            // Reached only after both streams have closed, so the output file is complete when
            // true is returned.
            return true
        }catch (e: IllegalBlockSizeException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        } catch (e: FileNotFoundException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IOException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }

        return false
    }

    /**
     *  Decrypts a file with the given pathname
     *
     *  @param password the password for the file
     *  @param fileToDecryptPath the pathname of the file to decrypted
     *  @param outputStream to be decrypted to
     */
    fun  decryptFileAsStream(password: String, fileToDecryptPath: String, outputStream: OutputStream): Boolean{
        // Unlike decryptFile, the destination is a caller-supplied stream, and this method closes
        // it after a successful copy, so the caller must not write to it afterwards. On failure
        // the caller's stream stays open and may already hold part of the plaintext.
        try {
            val key = keyGen(password)

            val c = Cipher.getInstance(AES)
            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.DECRYPT_MODE, key, ivParams)

            // Opening here means a missing file throws FileNotFoundException before any stream is
            // wrapped, so nothing is left to close.
            val inStream = FileInputStream(fileToDecryptPath)
            CipherInputStream(inStream, c).use { inputStream ->
                inputStream.copyTo(outputStream)
                // These closes repeat what use does on exit; closing an already closed stream has
                // no further effect, so the order of these three calls does not matter.
                inputStream.close()
                outputStream.close()
                inStream.close()
            }
            return true
        }catch (e: IllegalBlockSizeException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        } catch (e: FileNotFoundException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IOException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }

        return false
    }

    /**
     *  Decrypt a stream as byteBuffer
     *
     *  @param password the password for the decryption
     *  @param fileToDecryptInStream the input stream to be decrypted
     *  @return ByteBuffer of the decrypted file
     */
    fun decryptStreamAsByteBuffer(password: String, fileToDecryptInStream: InputStream) : MappedByteBuffer? {
        try {
            val key = keyGen(password)
            val c = Cipher.getInstance(AES)
            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.DECRYPT_MODE, key, ivParams)

            // Reads the whole plaintext into one array, so memory use equals the decrypted size; a
            // 48-byte input made from 32 bytes of plaintext yields a 32-byte array.
            val decryptedBytes = CipherInputStream(fileToDecryptInStream, c).use { cipherInputStream ->
                cipherInputStream.readBytes()
            }

            // A direct buffer is allocated outside the Java heap; its capacity equals the
            // decrypted length exactly.
            val byteBuffer = ByteBuffer.allocateDirect(decryptedBytes.size)

            byteBuffer.put(decryptedBytes)

            // After put the position equals the size, 32 in the example above; flip sets the limit
            // to 32 and the position to 0 so a reader sees every byte from the start.
            byteBuffer.flip()
            // Only affects how multi-byte values such as floats are read from the buffer later;
            // the stored bytes are unchanged.
            byteBuffer.order(ByteOrder.nativeOrder())

            // use above has already closed the cipher stream and with it this stream, so this
            // second close has no further effect.
            fileToDecryptInStream.close()

            return (byteBuffer as MappedByteBuffer)
        } catch (e: IllegalBlockSizeException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        } catch (e: FileNotFoundException) {
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }catch (e: IOException){
            Sentry.captureException(e)
            Log.e(TAG, "Decrypt Error ${e.message}")
        }
        return null
    }

    /**
     *  Decrypts a encrypted string use the provided password
     *
     *  @param encryptedText should be in Base64 format
     *  @param password the password for the decryption
     */
    fun decryptString(encryptedText: String, password: String) : String? {
        try {
            val key = keyGen(password)

            val c = Cipher.getInstance(AES)

            // Logs the cipher block size at debug level, which is 16 for AES.
            Log.d(TAG, c.blockSize.toString())

            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.DECRYPT_MODE, key, ivParams)

            // Base64.DEFAULT skips the line breaks that encryptString's DEFAULT encoding inserts,
            // so its output decodes directly; malformed Base64 throws IllegalArgumentException,
            // which the catch below turns into null.
            val decodedValue = Base64.decode(encryptedText, Base64.DEFAULT)

            // Decrypts in one call; a wrong password almost always surfaces here as
            // BadPaddingException, and a decoded length that is not a multiple of 16 as
            // IllegalBlockSizeException.
            val decValue = c.doFinal(decodedValue)

            // Kotlin's String(ByteArray) decodes as UTF-8, matching the UTF-8 bytes that
            // toByteArray produces in encryptString.
            return String(decValue)
        } catch (e: IllegalBlockSizeException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }
        return null
    }

    /**
     *  Encrypts a string use the provided password
     *
     *  @param plainText the string to be encrypted
     *  @param password the password for the encryption
     *  @return encrypted Base64 string
     */
    fun encryptString(plainText: String, password: String) : String? {
        try {
            val key = keyGen(password)

            val c = Cipher.getInstance(AES)
            val iv = ByteArray(c.blockSize)
            val ivParams = IvParameterSpec(iv)
            c.init(Cipher.ENCRYPT_MODE, key, ivParams)

            // Example: "hello" is 5 UTF-8 bytes, padded up to one 16-byte block, so encValue holds
            // 16 bytes.
            val encValue = c.doFinal(plainText.toByteArray())

            // 16 bytes encode to 24 Base64 characters; DEFAULT adds a trailing newline and breaks
            // lines every 76 characters, and decryptString accepts both.
            return Base64.encodeToString(encValue, Base64.DEFAULT)
        } catch (e: IllegalBlockSizeException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: BadPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: InvalidKeyException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NoSuchPaddingException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NoSuchAlgorithmException)  {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: ShortBufferException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: NullPointerException) {
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }catch (e: IllegalArgumentException){
            Sentry.captureException(e)
            Log.e(TAG, "AesDecipherAnyString ${e.message}")
        }
        return null
    }


    /**
     * Generates key from string password
     *
     * @param pwd the string password
     * @return The generated key
     */
    private fun keyGen(pwd: String) : SecretKeySpec {
        // SHA-256 always returns 32 bytes whatever the password length, so the key always has a
        // valid AES length of 256 bits.
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        // The length passed is the UTF-8 byte count, not the character count, so multi-byte
        // characters are hashed in full.
        digest.update(pwd.toByteArray(), 0, pwd.toByteArray().size)
        val key = digest.digest()
        return SecretKeySpec(key, "AES")
    }

    @Suppress("unused")
    fun getPathFromAsset(context: Context, assetFileName: String) : String{
        // Copies the asset into the cache directory and returns the copy's path.
        val file = File(context.cacheDir, assetFileName)
        // Any existing cached copy is overwritten, and IO failures are not caught here but reach
        // the caller. An asset name with subfolders needs those folders to exist in the cache
        // directory, since FileOutputStream does not create them.
        context.assets.open(assetFileName).use { inputStream ->
            FileOutputStream(file).use { outputStream ->
                val buffer = ByteArray(1024)
                var length = inputStream.read(buffer)
                // read blocks until it returns at least one byte or -1 at end of stream, so length
                // > 0 ends the loop exactly at the end of the asset.
                while (length > 0) {
                    outputStream.write(buffer, 0, length)
                    length = inputStream.read(buffer)
                }
            }
        }
        return file.path
    }

    @Suppress("unused")
    fun test(context: Context){
        // Round-trips a bundled model through the cache: copies it out, encrypts it to
        // enc_model.enc, decrypts that to dec_model.tflite and logs both results, so comparing the
        // two files checks the pair of methods. Both calls must use the same password.
        val modelAssetPath = getPathFromAsset(context, "keypoint_320_256_float16_V5_1_output.tflite")

        val outputPath = context.cacheDir.path+"/enc_model.enc"

        val result = encryptFile("<encryption-password>", modelAssetPath, outputPath)

        Log.d(TAG, result.toString())

        val decFilePath = context.cacheDir.path+"/dec_model.tflite"

        val decPath = decryptFile("<encryption-password>", outputPath, decFilePath)

        Log.d(TAG, decPath.toString())
    }

    @Suppress("unused")
    fun testByteEnc(context: Context){
        // Expects an asset named enc_model.enc written by encryptFile with the same password; the
        // !! below throws NullPointerException if decryption returns null.
        val file = File(context.cacheDir, "dec_model.tflite")

        val assetPath = getPathFromAsset(context, "enc_model.enc")

        file.writeBytes(
                decryptStreamAsByteBuffer("<encryption-password>", File(assetPath).inputStream())!!.array()
        )
    }
}
