/*
 * Exercises the shared wallet, crypto, file, fee, date and enum helpers directly, and each test
 * builds its own keys, accounts or files, so no test depends on another. The crypto tests pair
 * each operation with its inverse. They also check that a changed message or a different key
 * fails. The file tests write only under the per-test temporary folder. The date test changes the
 * JVM-wide default time zone and restores it in a finally block.
 */
package com.jalvitra.okamua.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvitra.okamua.common.core.SignedTransaction;
import com.jalvitra.okamua.common.core.Transaction;
import com.jalvitra.okamua.common.core.TransactionType;
import com.jalvitra.okamua.common.crypt.ACKeyGenerator;
import com.jalvitra.okamua.common.crypt.ECDSAKeyGenerator;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.common.util.CalFeeUtil;
import com.jalvitra.okamua.common.util.DateFormatUtil;
import com.jalvitra.okamua.common.util.file.BulkFileUtil;
import com.jalvitra.okamua.common.util.file.GZipUtil;
import com.jalvitra.okamua.common.util.file.JsonUtil;
import com.jalvitra.okamua.common.wallet.Account;
import com.jalvitra.okamua.common.wallet.UserWallet;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountState;

import android.util.Base64;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The shared code's jobs, through its own classes (android.util.Base64/Log need the Robolectric host). */
@RunWith(RobolectricTestRunner.class)
public class CommonCodeTest {
    /**
     * JUnit gives each test a fresh temporary directory and removes it afterwards, so file tests
     * never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a 3250-character message: entries 0 to 9 take 26 characters, 10 to 99 take 27 and 100
     * to 119 take 28, which gives 260 + 2430 + 560. It feeds the long-message pair, while the
     * single-call pair only gets a five-letter text.
     */
    private static String longMessage() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 120; i++) sb.append("line ").append(i).append(" of a long message; ");
        return sb.toString();
    }

    @Test
    public void randomAccountSignsTransactionThatVerifiesOnlyUnchanged() {
        Account account = new Account(true);
        Transaction transaction = new Transaction();
        transaction.setType(TransactionType.SEND_COIN);
        transaction.setAmountToSend("12.5");
        SignedTransaction signed = new SignedTransaction(transaction, account.getPrivateKey());
        String json = signed.getJsonTransaction();
        // The size field is the JSON's character count written as a decimal string.
        assertEquals(String.valueOf(json.length()), signed.getJsonTransactionSize());
        Account verifier = new Account();
        // The verifier needs no keys of its own, because the public key to check against comes in
        // as an argument.
        assertTrue(verifier.verifyWithPublicKey(account.getPublicKey(), json, signed.getJsonTransactionSignature()));
        // Changing one digit of the amount inside the signed JSON must make the signature fail.
        assertFalse(verifier.verifyWithPublicKey(account.getPublicKey(), json.replace("12.5", "13.5"),
                signed.getJsonTransactionSignature()));
        // The unchanged text and signature must also fail under another account's public key.
        assertFalse(verifier.verifyWithPublicKey(new Account(true).getPublicKey(), json,
                signed.getJsonTransactionSignature()));
    }

    @Test
    public void accountRebuiltFromItsKeysHasTheSameAddress() {
        Account account = new Account(true);
        Account fromPrivate = new Account();
        // Rebuilding from the private key must recover the public key too, and rebuilding from the
        // public key alone must give the same address.
        fromPrivate.createWithPrivateKey(account.getPrivateKey());
        Account fromPublic = new Account();
        fromPublic.createWithPublicKey(account.getPublicKey());
        assertEquals(account.getAddress(), fromPrivate.getAddress());
        assertEquals(account.getPublicKey(), fromPrivate.getPublicKey());
        assertEquals(account.getAddress(), fromPublic.getAddress());
        // Two random accounts must not share an address.
        assertNotEquals(account.getAddress(), new Account(true).getAddress());
    }

    @Test
    public void userWalletHashFollowsKeyAndAccountNumber() {
        String key = new Account(true).getPrivateKey();
        // The hash must repeat for equal inputs and must change when either the key or the account
        // number changes (7 versus 8).
        String hash = new UserWallet("salt", 7L, true, key).getAccountHash();
        assertEquals(hash, new UserWallet("salt", 7L, true, key).getAccountHash());
        assertNotEquals(hash, new UserWallet("salt", 7L, true, new Account(true).getPrivateKey()).getAccountHash());
        assertNotEquals(hash, new UserWallet("salt", 8L, true, key).getAccountHash());
        String publicKey = new UserWallet("salt", 7L, true, key).getAccount().getPublicKey();
        // The same account's public key with false gives the same hash as its private key with
        // true, so the hash does not depend on which form of the key was supplied.
        assertEquals(hash, new UserWallet("salt", 7L, false, publicKey).getAccountHash());
    }

    @Test
    public void acKeyUtilDataVariantsRoundTripLongMessageRefuseOtherKeyAndLogNoPlainText() throws Exception {
        // Captures everything logged for ACKeyUtil in memory, so the end of the test can check
        // what reached the log.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(ACKeyUtil.class).addAppender(appender);
        ACKeyGenerator keys = new ACKeyGenerator();
        keys.createKeys();
        // Keys travel as single-line Base64 of their encoded form, and NO_WRAP keeps line breaks
        // out of it.
        String privateData = Base64.encodeToString(keys.getPrivateKeyEncoded(), Base64.NO_WRAP);
        String publicData = Base64.encodeToString(keys.getPublicKeyEncoded(), Base64.NO_WRAP);
        String message = longMessage();
        // Encryption takes the private key and decryption the public one, so anyone holding the
        // public key can read the result.
        String encrypted = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateData, message);
        assertNotEquals(message, encrypted);
        assertEquals(message, ACKeyUtil.decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData(publicData, encrypted));

        ACKeyGenerator other = new ACKeyGenerator();
        other.createKeys();
        String otherPublic = Base64.encodeToString(other.getPublicKeyEncoded(), Base64.NO_WRAP);
        String single = ACKeyUtil.encryptWithPrivateKeyData(privateData, "short");
        assertEquals("short", ACKeyUtil.decryptWithPublicKeyData(publicData, single));
        // A foreign public key yields null instead of throwing, and so does key data that is not a
        // key.
        assertNull(ACKeyUtil.decryptWithPublicKeyData(otherPublic, single));
        assertNull(ACKeyUtil.encryptWithPrivateKeyData("not a key", "short"));
        // The appender is detached before the log checks, so nothing else logged later lands in
        // this writer.
        Logger.getLogger(ACKeyUtil.class).removeAppender(appender);
        assertTrue(log.toString().contains("encryptWithPrivateKeyData"));
        // The log must name the method but must contain neither the long message nor the short
        // text.
        assertFalse(log.toString().contains("of a long message") || log.toString().contains("short"));
    }

    @Test
    public void acKeyUtilFileVariantsRoundTripFile() throws Exception {
        String publicFile = tmp.getRoot() + "/public.key";
        String privateFile = tmp.getRoot() + "/private.key";
        // Writes a fresh key pair to the two paths, and the file-based methods below read their
        // keys back from those files.
        ACKeyUtil.createPublicPrivateKey(publicFile, privateFile);
        File plain = tmp.newFile("plain.txt");
        Files.write(plain.toPath(), "a file that fits one RSA block".getBytes(StandardCharsets.UTF_8));
        // Encryption must change the file's bytes, and decryption must restore them exactly.
        File encrypted = ACKeyUtil.encryptWithPrivateKey(privateFile, plain.getPath(), tmp.getRoot() + "/enc.bin");
        assertFalse(Arrays.equals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(encrypted.toPath())));
        File decrypted = ACKeyUtil.decryptWithPublicKey(publicFile, encrypted.getPath(), tmp.getRoot() + "/dec.txt");
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(decrypted.toPath()));
        // The same method names also take and return a string.
        assertEquals("text", ACKeyUtil.decryptWithPublicKey(publicFile, ACKeyUtil.encryptWithPrivateKey(privateFile, "text")));
        // A missing file gives null rather than an exception.
        assertNull(ACKeyUtil.getFileInBytes(tmp.getRoot() + "/missing"));
    }

    @Test
    public void ecdsaKeyGeneratorSignsWithItsKey() throws Exception {
        ECDSAKeyGenerator generator = new ECDSAKeyGenerator();
        byte[] signature = generator.getDataSigned("message");
        // Verification uses the standard SHA512withECDSA scheme over the UTF-8 bytes, so the
        // generator's signatures must follow that scheme.
        Signature verifier = Signature.getInstance("SHA512withECDSA");
        verifier.initVerify(generator.getPublicKey());
        verifier.update("message".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
        // initVerify with another key resets the verifier, so the message is fed again before the
        // second check.
        verifier.initVerify(new ECDSAKeyGenerator().getPublicKey());
        verifier.update("message".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void fileUtilsRoundTripAndHandleOddInput() throws Exception {
        // The compressed output must be recognised by isCompressed and must decompress back to the
        // same text.
        byte[] zipped = GZipUtil.compress("gzip text");
        assertTrue(GZipUtil.isCompressed(zipped));
        assertEquals("gzip text", GZipUtil.decompress(zipped));
        // Bytes that were never compressed come back as their text, and an empty input compresses
        // to null.
        assertEquals("plain", GZipUtil.decompress("plain".getBytes(StandardCharsets.UTF_8)));
        assertNull(GZipUtil.compress(""));

        ArrayList<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
        String folder = tmp.getRoot() + "/bulk/dir";
        BulkFileUtil.writeObjectsToFile(folder, "rows.bin", rows);
        // The first write creates the nested folders, since the read below finds the file, and
        // writing the same file again must still succeed.
        assertTrue(BulkFileUtil.writeObjectsToFile(folder, "rows.bin", rows));
        List<String> read = BulkFileUtil.readObjectsFromFile(folder + "/rows.bin");
        assertEquals(rows, read);
        // A list with a plain Object in it must be refused with false.
        assertFalse(BulkFileUtil.writeObjectsToFile(folder, "rows.bin", new ArrayList<>(Arrays.asList("a", new Object()))));
        // A missing file reads as an empty list, not as null.
        assertTrue(BulkFileUtil.readObjectsFromFile(folder + "/none.bin").isEmpty());

        Transaction transaction = new Transaction();
        transaction.setMessage("<memo & more>");
        // The angle brackets and the ampersand must stay literal in the JSON and survive the trip
        // back.
        String json = JsonUtil.toJson(transaction);
        assertTrue(json.contains("<memo & more>"));
        assertEquals("<memo & more>", JsonUtil.toObject(json, Transaction.class).getMessage());
    }

    @Test
    public void feesAndDates() {
        // For an amount of 5000, the transfer fee equals FEE_RATE.
        assertEquals(CalFeeUtil.FEE_RATE, CalFeeUtil.calFee("5000"));
        assertEquals("0", CalFeeUtil.calFeeForNewCoin("0"));
        // The new-coin fee grows in proportion to the total: 100000000 costs 0.01, 200000000 costs
        // 0.02 and 0 costs 0.
        assertEquals("0.01", CalFeeUtil.calFeeForNewCoin("100000000"));
        assertEquals("0.02", CalFeeUtil.calFeeForNewCoin("200000000"));
        // The folder name is the date part with the slashes turned into underscores.
        assertEquals("2026_12_17", DateFormatUtil.getFolderFormat("2026/12/17 10:00:00"));
        // Differences count whole days: 36 hours gives 1, and an end two days earlier gives -2.
        assertEquals(1, DateFormatUtil.getDiffDays("2026/12/17 00:00:00", "2026/12/18 12:00:00"));
        assertEquals(-2, DateFormatUtil.getDiffDays("2026/12/17 00:00:00", "2026/12/15 00:00:00"));
        TimeZone zone = TimeZone.getDefault();
        // New York's clocks spring forward between these two midnights, so the span is 23 hours
        // yet must still count as one day. The default zone is JVM-wide, which is why the finally
        // block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(1, DateFormatUtil.getDiffDays("2026/03/08 00:00:00", "2026/03/09 00:00:00"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void typeAndStateConversionsRoundTrip() {
        // Every transaction type must survive the trip to its string form and back.
        for (TransactionType type : TransactionType.values()) {
            assertEquals(type, TransactionType.fromString(TransactionType.from(type)));
        }
        // SEND_CHEQUE's number is 4, and an unknown name maps to null.
        assertEquals(Integer.valueOf(4), TransactionType.toInt(TransactionType.SEND_CHEQUE));
        assertNull(TransactionType.fromString("UNKNOWN"));
        // Every account state must round-trip through both its string form and its number form,
        // and the number 5 matches no state.
        for (AccountState state : AccountState.values()) {
            assertEquals(state, AccountState.fromString(AccountState.from(state)));
            assertEquals(state, AccountState.fromInt(AccountState.toInt(state)));
        }
        assertNull(AccountState.fromInt(5));
    }
}
