/*
 * Stores account records in one SQLite table, accountinfo, inside the database file okamua.db,
 * with column names supplied by TableEntry. The outer class opens a writable handle once, at
 * construction, and keeps it in sqLiteDatabase. Each public method logs, passes that handle to the
 * matching method of the inner DatabaseHelper, catches any exception, and then calls close.
 * DatabaseHelper turns AccountInfo objects into ContentValues for insert and update, and turns
 * query cursors back into AccountInfo objects, storing AccountState as its constant name in text.
 * Rows are found by coinNameEmailHash, alone or with address; the list and existence queries only
 * see rows whose state is VERIFY_SUCCESS.
 */
package com.jalvitra.okamua.okamuaandroidapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every public data method reports failure through its return value instead of throwing. addRow
 * and updateRow give 0, the delete methods give 0, getAll and getRow give null, and
 * isCoinNameAccountExisting gives false, each after logging the exception.
 */
public class AccountInfoDBHelper {
    /**
     * SQLiteOpenHelper resolves this file name in the app's private database directory, so every
     * instance opens the same file.
     */
    private static final String DATABASE_NAME = "okamua.db";
    /**
     * Raising this number makes the next open call onUpgrade, which drops the table and recreates
     * it empty, discarding all stored accounts.
     */
    private static final int DATABASE_VERSION = 1;

    private Context context;
    /**
     * The handle is created in open and shared by every call on this instance. It stays null if
     * open fails, and the later calls then throw, which their catch blocks absorb.
     */
    public SQLiteDatabase sqLiteDatabase;
    /**
     * Owns the schema and the SQL. The outer methods only pass it the shared handle.
     */
    private DatabaseHelper databaseHelper;

    static final private String TAG_NAME = "AccountInfoDBHelper=>";

    /**
     * The database is opened right away, so the first getWritableDatabase call, and any table
     * creation or upgrade it triggers, runs on the constructing thread.
     */
    public AccountInfoDBHelper(Context context) {
        this.context = context;
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper=" + e.getMessage());
        }
    }

    /**
     * getWritableDatabase creates the file and calls onCreate the first time it runs. It calls
     * onUpgrade when the stored version is lower than DATABASE_VERSION, so the table normally
     * exists before any data method runs.
     */
    private AccountInfoDBHelper open() throws SQLException {
        databaseHelper = new AccountInfoDBHelper.DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        sqLiteDatabase = databaseHelper.getWritableDatabase();
        Log.d(TAG_NAME, "AccountInfoDBHelper open");
        return this;
    }

    /**
     * Runs CREATE TABLE again by hand. If the table already exists, SQLite rejects the statement
     * and this call throws, because nothing here catches it.
     */
    public void create() {
        databaseHelper.onCreate(sqLiteDatabase);
        Log.d(TAG_NAME, "AccountInfoDBHelper create");
    }


    /**
     * Only writes a log line. The handle stays open, which is why the same instance keeps working
     * after each data method calls this in its finally block.
     */
    public void close() {
        Log.d(TAG_NAME, "AccountInfoDBHelper close");
    }

    /**
     * Returns the new row id from insert, -1 if SQLite refuses the insert, or 0 if an exception
     * was caught. Callers should treat 0 and -1 both as failure.
     */
    public long addRow(AccountInfo accountInfo) {
        Log.d(TAG_NAME, "AccountInfoDBHelper addRow, accountInfo.getAddress()=" + accountInfo.getAddress());
        long result = 0;
        try {
            result = databaseHelper.addRow(sqLiteDatabase, accountInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper addRow, e=" + e.getMessage());
        } finally {
            // Because close leaves the handle open, this finally step does not end the connection.
            close();
        }
        return result;
    }

    /**
     * Returns only verified accounts for this email, in ascending id order. The result is an empty
     * list when nothing matches and null when the query or row reading threw.
     */
    public List<AccountInfo> getAll(String email) {
        Log.d(TAG_NAME, "AccountInfoDBHelper getAll, email=" + email);
        List<AccountInfo> allList = null;
        try {
            allList = databaseHelper.getAll(sqLiteDatabase, email);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper getAll, e=" + e.getMessage());
        } finally {
            close();
        }
        return allList;
    }

    /**
     * Returns the lowest-id row matching both values. When no row matches, the result is an
     * AccountInfo left with its default fields rather than null; null comes only from a caught
     * exception.
     */
    public AccountInfo getRow(String address,String coinNameEmailHash) {
        Log.d(TAG_NAME, "AccountInfoDBHelper getRow, address=" + address+",coinNameEmailHash="+coinNameEmailHash);
        AccountInfo accountInfo = null;
        try {
            accountInfo = databaseHelper.getRow(sqLiteDatabase, address, coinNameEmailHash);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper getRow, e=" + e.getMessage());
        } finally {
            close();
        }

        return accountInfo;
    }

    /**
     * Looks the row up by coinNameEmailHash alone, in any account state. As with the two-key
     * version, a miss gives an unfilled AccountInfo and an exception gives null.
     */
    public AccountInfo getRow(String coinNameEmailHash) {
        Log.d(TAG_NAME, "AccountInfoDBHelper getRow, coinNameEmailHash=" + coinNameEmailHash);
        AccountInfo accountInfo = null;
        try {
            accountInfo = databaseHelper.getRow(sqLiteDatabase,coinNameEmailHash);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper getRow, e=" + e.getMessage());
        } finally {
            close();
        }
        return accountInfo;
    }

    /**
     * Gives true only when a VERIFY_SUCCESS row has this hash. A row still in
     * JUST_CREATE_WITHOUT_VERIFY makes this false, even though getRow(hash) would return it.
     */
    public boolean isCoinNameAccountExisting(String coinNameEmailHash){
        Log.d(TAG_NAME, "AccountInfoDBHelper isCoinNameAccountExisting, coinNameEmailHash=" + coinNameEmailHash);
        boolean result=false;
        try {
            result = databaseHelper.isCoinNameAccountExisting(sqLiteDatabase,coinNameEmailHash);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper isCoinNameAccountExisting, e=" + e.getMessage());
        } finally {
            close();
        }
        return result;
    }

    /**
     * Clears the whole table but keeps its schema and the database file.
     */
    public int deleteAll() {
        Log.d(TAG_NAME, "AccountInfoDBHelper deleteAll");
        int result = 0;
        try {
            result = databaseHelper.deleteAll(sqLiteDatabase);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper deleteAll, e=" + e.getMessage());
        } finally {
            close();
        }
        return result;
    }

    /**
     * Both values must match for a row to be removed. The result is the number of rows deleted, so
     * 0 means no match.
     */
    public int deleteRow(String address,String coinNameEmailHash) {
        Log.d(TAG_NAME, "AccountInfoDBHelper deleteRow, address=" + address);
        int result = 0;
        try {
            result = databaseHelper.deleteRow(sqLiteDatabase, address,coinNameEmailHash);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper deleteRow, e=" + e.getMessage());
        } finally {
            close();
        }
        return result;
    }

    /**
     * Updates the rows whose address and coinNameEmailHash equal those in accountInfo. The result
     * is the affected-row count, so an object whose key fields match no stored row updates nothing
     * and returns 0.
     */
    public long updateRow(AccountInfo accountInfo) {
        Log.d(TAG_NAME, "AccountInfoDBHelper updateRow, accountInfo.getAddress()=" + accountInfo.getAddress());
        long result = 0;
        try {
            result = databaseHelper.updateRow(sqLiteDatabase, accountInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "AccountInfoDBHelper updateRow, e=" + e.getMessage());
        } finally {
            close();
        }
        return result;
    }

    /**
     * Holds the column names used by the schema and by every query. The projections below list
     * them in one fixed order, and the readers fetch values by that position.
     */
    private final class TableEntry implements BaseColumns {
        public static final String TABLE_NAME = "accountinfo";
        /**
         * This explicit id column is the primary key used for ordering and parsing. The _id
         * constant inherited from BaseColumns is not part of this schema.
         */
        private static final String COLUMN_ID = "id";
        private static final String COLUMN_ADDRESS = "address";
        private static final String COLUMN_CURRENT_BALANCE = "current_balance";
        private static final String COLUMN_EMAIL = "email";
        private static final String COLUMN_COIN_NAME = "coinName";
        private static final String COLUMN_COIN_NAME_EMAIL_HASH = "coinNameEmailHash";
        private static final String COLUMN_PRIVATE_KEY = "privateKey";
        private static final String COLUMN_PUBLIC_KEY = "publicKey";
        private static final String COLUMN_PRIVATE_KEY_FOR_ENCRYPTION = "privateKeyForEncryption";
        private static final String COLUMN_PUBLIC_KEY_FOR_DECRYPTION = "publicKeyForDecryption";
        private static final String COLUMN_ACCOUNT_STATE = "accountState";
        private static final String COLUMN_QR_CODE = "qrCode";
        private static final String COLUMN_CREATED_DATE = "createdDate";
    }

    /**
     * Its onCreate and onUpgrade are driven by SQLiteOpenHelper through getWritableDatabase in
     * open. Its data methods all receive the handle from the outer class instead of opening their
     * own.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * All columns except id are TEXT, including balance, state and date, so the readers get
         * strings back and parse them where needed.
         */
        private final String SQL_CREATE_TABLE =
                "CREATE TABLE "
                        + AccountInfoDBHelper.TableEntry.TABLE_NAME + " ("
                        + AccountInfoDBHelper.TableEntry.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_EMAIL + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE + " TEXT,"
                        + AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE + " TEXT)";

        /**
         * IF EXISTS lets onUpgrade run even when the table was never created.
         */
        private final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + AccountInfoDBHelper.TableEntry.TABLE_NAME;

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG_NAME, "DatabaseHelper, onCreate, SQL_CREATE_TABLE=" + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG_NAME, "DatabaseHelper, onUpgrade, oldVersion=" + oldVersion + ",newVersion=" + newVersion);
            Log.d(TAG_NAME, "DatabaseHelper, onUpgrade, SQL_DROP_TABLE=" + SQL_DROP_TABLE);
            db.execSQL(SQL_DROP_TABLE);
            onCreate(db);
        }

        /**
         * The id column is not set here, so AUTOINCREMENT assigns it. Any id already in
         * accountInfo is ignored.
         */
        public long addRow(SQLiteDatabase db, AccountInfo accountInfo) {
            ContentValues values = new ContentValues();
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS, accountInfo.getAddress());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE, accountInfo.getCurrentBalance());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_EMAIL, accountInfo.getEmail());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME, accountInfo.getCoinName());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH, accountInfo.getCoinNameEmailHash());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY, accountInfo.getPrivateKey());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY, accountInfo.getPublicKey());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION, accountInfo.getPrivateKeyForEncryption());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION, accountInfo.getPublicKeyForDecryption());
            // The state is stored by its constant name. For example, VERIFY_SUCCESS is written as
            // the text "VERIFY_SUCCESS", which is the exact value the list and existence queries
            // compare against.
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE, AccountState.from(accountInfo.getAccountState()));
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE, accountInfo.getQrCode());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE, accountInfo.getCreatedDate());

            // A null nullColumnHack is acceptable here because the values always hold every non-id
            // column.
            long result = db.insert(AccountInfoDBHelper.TableEntry.TABLE_NAME, null, values);
            Log.d(TAG_NAME, "DatabaseHelper, addRow, result=" + result);
            return result;
        }

        /**
         * Writes every non-id column, so fields left null in accountInfo become NULL in the row. A
         * later read of that row then fails on trim.
         */
        public long updateRow(SQLiteDatabase db, AccountInfo accountInfo) {
            ContentValues values = new ContentValues();
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS, accountInfo.getAddress());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE, accountInfo.getCurrentBalance());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_EMAIL, accountInfo.getEmail());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME, accountInfo.getCoinName());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH, accountInfo.getCoinNameEmailHash());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY, accountInfo.getPrivateKey());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY, accountInfo.getPublicKey());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION, accountInfo.getPrivateKeyForEncryption());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION, accountInfo.getPublicKeyForDecryption());
            // The state must be non-null, because AccountState.from switches on it and throws for
            // null. The same holds in addRow.
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE, AccountState.from(accountInfo.getAccountState()));
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE, accountInfo.getQrCode());
            values.put(AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE, accountInfo.getCreatedDate());
            // The WHERE arguments are read from the same object being written, so this call cannot
            // change address or coinNameEmailHash into new values of a matched row.
            long result = db.update(AccountInfoDBHelper.TableEntry.TABLE_NAME, values, AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS + " = ? and " + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " = ?", new String[]{accountInfo.getAddress(), accountInfo.getCoinNameEmailHash()});
            Log.d(TAG_NAME, "DatabaseHelper, updateRow, result=" + result);
            return result;
        }

        public int deleteAll(SQLiteDatabase db) {
            // A null WHERE clause applies the delete to every row in the table.
            int result = db.delete(AccountInfoDBHelper.TableEntry.TABLE_NAME, null, null);
            Log.d(TAG_NAME, "DatabaseHelper, deleteAll, result=" + result);
            return result;
        }

        public int deleteRow(SQLiteDatabase db, String address,String coinNameEmailHash) {
            // The values are bound as ? arguments, so quotes inside address or hash do not alter
            // the SQL.
            int result = db.delete(AccountInfoDBHelper.TableEntry.TABLE_NAME, AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS + " = ? and " + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " = ?", new String[]{address,coinNameEmailHash});
            Log.d(TAG_NAME, "DatabaseHelper, deleteRow, result=" + result);
            return result;
        }

        public List<AccountInfo> getAll(SQLiteDatabase db, String email) {
            List<AccountInfo> allList = new ArrayList<AccountInfo>();
            // The state filter is built from AccountState.from, so it matches exactly the text
            // that addRow and updateRow store.
            Cursor cursor = db.query(
                    AccountInfoDBHelper.TableEntry.TABLE_NAME,  // The table to query
                    new String[]{
                            // The array of columns to return (pass null to get all)
                            AccountInfoDBHelper.TableEntry.COLUMN_ID,
                            AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS,
                            AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE,
                            AccountInfoDBHelper.TableEntry.COLUMN_EMAIL,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE,
                            AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE,
                            AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE
                    },
                    AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE + " = ? and " + AccountInfoDBHelper.TableEntry.COLUMN_EMAIL + " = ?",                                // The columns for the WHERE clause
                    new String[]{AccountState.from(AccountState.VERIFY_SUCCESS), email},                            // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                            // don't filter by row groups
                    AccountInfoDBHelper.TableEntry.COLUMN_ID + " ASC"               // The sort order
            );

            // moveToNext starts before the first row, so the loop also covers the case of zero
            // rows and then returns the empty list.
            while (cursor.moveToNext()) {
                AccountInfo accountInfo = new AccountInfo();

                // The integer id arrives through getString and is parsed back to long. getString
                // returns null for a NULL column, and trim then throws, which ends the read for
                // the whole list.
                accountInfo.setId(Long.parseLong(cursor.getString(0).trim()));
                accountInfo.setAddress(cursor.getString(1).trim());
                accountInfo.setCurrentBalance(cursor.getString(2).trim());
                accountInfo.setEmail(cursor.getString(3).trim());
                accountInfo.setCoinName(cursor.getString(4).trim());
                accountInfo.setCoinNameEmailHash(cursor.getString(5).trim());
                accountInfo.setPrivateKey(cursor.getString(6).trim());
                accountInfo.setPublicKey(cursor.getString(7).trim());
                accountInfo.setPrivateKeyForEncryption(cursor.getString(8).trim());
                accountInfo.setPublicKeyForDecryption(cursor.getString(9).trim());
                // fromString returns null for any text that is not one of the two constant names,
                // so an unexpected stored value yields a null state rather than an error.
                accountInfo.setAccountState(AccountState.fromString(cursor.getString(10).trim()));
                accountInfo.setQrCode(cursor.getString(11).trim());
                accountInfo.setCreatedDate(cursor.getString(12).trim());

                allList.add(accountInfo);
            }
            // The cursor is closed only on this normal path. If an exception ends the loop, it
            // does not reach here.
            cursor.close();
            Log.d(TAG_NAME, "DatabaseHelper, getAll, allList.size=" + allList.size());
            return allList;
        }

        public AccountInfo getRow(SQLiteDatabase db, String address,String coinNameEmailHash) {
            // The object is created before the query, which is why a miss returns this empty
            // instance instead of null.
            AccountInfo accountInfo = new AccountInfo();
            Cursor cursor = db.query(
                    AccountInfoDBHelper.TableEntry.TABLE_NAME,  // The table to query
                    new String[]{
                            // The array of columns to return (pass null to get all)
                            AccountInfoDBHelper.TableEntry.COLUMN_ID,
                            AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS,
                            AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE,
                            AccountInfoDBHelper.TableEntry.COLUMN_EMAIL,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE,
                            AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE,
                            AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE
                    },
                    AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS + " = ? and " + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " = ?",                                // The columns for the WHERE clause
                    new String[]{address,coinNameEmailHash},                            // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                            // don't filter by row groups
                    AccountInfoDBHelper.TableEntry.COLUMN_ID + " ASC"               // The sort order
            );

            // Only the first, lowest-id match is copied into the result.
            if (cursor.moveToNext()) {

                accountInfo.setId(Long.parseLong(cursor.getString(0).trim()));
                accountInfo.setAddress(cursor.getString(1).trim());
                accountInfo.setCurrentBalance(cursor.getString(2).trim());
                accountInfo.setEmail(cursor.getString(3).trim());
                accountInfo.setCoinName(cursor.getString(4).trim());
                accountInfo.setCoinNameEmailHash(cursor.getString(5).trim());
                accountInfo.setPrivateKey(cursor.getString(6).trim());
                accountInfo.setPublicKey(cursor.getString(7).trim());
                accountInfo.setPrivateKeyForEncryption(cursor.getString(8).trim());
                accountInfo.setPublicKeyForDecryption(cursor.getString(9).trim());
                accountInfo.setAccountState(AccountState.fromString(cursor.getString(10).trim()));
                accountInfo.setQrCode(cursor.getString(11).trim());
                accountInfo.setCreatedDate(cursor.getString(12).trim());
            }

            // Steps over any further matches without reading them before the cursor is closed.
            while (cursor.moveToNext()) {
            }
            cursor.close();
            Log.d(TAG_NAME, "DatabaseHelper, getRow, info.getAddress()=" + accountInfo.getAddress());
            return accountInfo;
        }

        /**
         * Same projection and column mapping as the two-key lookup, with only the WHERE clause
         * narrowed to the hash.
         */
        public AccountInfo getRow(SQLiteDatabase db,String coinNameEmailHash) {
            AccountInfo accountInfo = new AccountInfo();
            Cursor cursor = db.query(
                    AccountInfoDBHelper.TableEntry.TABLE_NAME,  // The table to query
                    new String[]{
                            // The array of columns to return (pass null to get all)
                            AccountInfoDBHelper.TableEntry.COLUMN_ID,
                            AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS,
                            AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE,
                            AccountInfoDBHelper.TableEntry.COLUMN_EMAIL,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE,
                            AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE,
                            AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE
                    },
                    AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " = ?",                                // The columns for the WHERE clause
                    new String[]{coinNameEmailHash},                            // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                            // don't filter by row groups
                    AccountInfoDBHelper.TableEntry.COLUMN_ID + " ASC"               // The sort order
            );

            if (cursor.moveToNext()) {

                accountInfo.setId(Long.parseLong(cursor.getString(0).trim()));
                accountInfo.setAddress(cursor.getString(1).trim());
                accountInfo.setCurrentBalance(cursor.getString(2).trim());
                accountInfo.setEmail(cursor.getString(3).trim());
                accountInfo.setCoinName(cursor.getString(4).trim());
                accountInfo.setCoinNameEmailHash(cursor.getString(5).trim());
                accountInfo.setPrivateKey(cursor.getString(6).trim());
                accountInfo.setPublicKey(cursor.getString(7).trim());
                accountInfo.setPrivateKeyForEncryption(cursor.getString(8).trim());
                accountInfo.setPublicKeyForDecryption(cursor.getString(9).trim());
                accountInfo.setAccountState(AccountState.fromString(cursor.getString(10).trim()));
                accountInfo.setQrCode(cursor.getString(11).trim());
                accountInfo.setCreatedDate(cursor.getString(12).trim());
            }

            // Additional rows with the same hash are skipped; only the lowest id is returned.
            while (cursor.moveToNext()) {
            }
            cursor.close();
            Log.d(TAG_NAME, "DatabaseHelper, getRow, info.getAddress()=" + accountInfo.getAddress());
            return accountInfo;
        }

        /**
         * The whole row is read only to confirm that a match exists. Because of the state filter,
         * a stored unverified account for the hash still yields false.
         */
        public boolean isCoinNameAccountExisting(SQLiteDatabase db, String coinNameEmailHash) {
            AccountInfo accountInfo = new AccountInfo();
            Cursor cursor = db.query(
                    AccountInfoDBHelper.TableEntry.TABLE_NAME,  // The table to query
                    new String[]{
                            // The array of columns to return (pass null to get all)
                            AccountInfoDBHelper.TableEntry.COLUMN_ID,
                            AccountInfoDBHelper.TableEntry.COLUMN_ADDRESS,
                            AccountInfoDBHelper.TableEntry.COLUMN_CURRENT_BALANCE,
                            AccountInfoDBHelper.TableEntry.COLUMN_EMAIL,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME,
                            AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY,
                            AccountInfoDBHelper.TableEntry.COLUMN_PRIVATE_KEY_FOR_ENCRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_PUBLIC_KEY_FOR_DECRYPTION,
                            AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE,
                            AccountInfoDBHelper.TableEntry.COLUMN_QR_CODE,
                            AccountInfoDBHelper.TableEntry.COLUMN_CREATED_DATE
                    },
                    AccountInfoDBHelper.TableEntry.COLUMN_ACCOUNT_STATE + " = ? and " + AccountInfoDBHelper.TableEntry.COLUMN_COIN_NAME_EMAIL_HASH + " = ?",                                // The columns for the WHERE clause
                    new String[]{AccountState.from(AccountState.VERIFY_SUCCESS),coinNameEmailHash},                            // The values for the WHERE clause
                    null,                           // don't group the rows
                    null,                            // don't filter by row groups
                    AccountInfoDBHelper.TableEntry.COLUMN_ID + " ASC"               // The sort order
            );

            // A single matching row is enough. The row is filled in, the cursor is closed, and the
            // method returns true at once.
            if (cursor.moveToNext()) {

                accountInfo.setId(Long.parseLong(cursor.getString(0).trim()));
                accountInfo.setAddress(cursor.getString(1).trim());
                accountInfo.setCurrentBalance(cursor.getString(2).trim());
                accountInfo.setEmail(cursor.getString(3).trim());
                accountInfo.setCoinName(cursor.getString(4).trim());
                accountInfo.setCoinNameEmailHash(cursor.getString(5).trim());
                accountInfo.setPrivateKey(cursor.getString(6).trim());
                accountInfo.setPublicKey(cursor.getString(7).trim());
                accountInfo.setPrivateKeyForEncryption(cursor.getString(8).trim());
                accountInfo.setPublicKeyForDecryption(cursor.getString(9).trim());
                accountInfo.setAccountState(AccountState.fromString(cursor.getString(10).trim()));
                accountInfo.setQrCode(cursor.getString(11).trim());
                accountInfo.setCreatedDate(cursor.getString(12).trim());

                // The cursor must be closed here because this early return bypasses the close
                // below.
                cursor.close();
                return true;
            }

            // This point is reached only when nothing matched, so the logged address is the empty
            // object's default.
            while (cursor.moveToNext()) {
            }
            cursor.close();
            Log.d(TAG_NAME, "DatabaseHelper, isCoinNameAccountExisting, info.getAddress()=" + accountInfo.getAddress());
            return false;
        }
    }
}
