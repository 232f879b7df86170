/*
 * Lists the operation kinds a Transaction can carry, each paired with a numeric code, and converts
 * between constants, their names and those codes through three switch methods. Two pairs share a
 * code: SEND_CHECK and SEND_CHEQUE are both 4, and RECEIVE_CHECK and RECEIVE_CHEQUE are both 12,
 * so the number alone cannot tell the members of a pair apart. Adding a constant needs a case in
 * every switch, or fromString, from and toInt return null for it.
 */
package com.jalvitra.okamua.common.core;

public enum TransactionType {

    GENERATE_NEW_COIN(1),
    CREATE_ACCOUNT(2),
    SEND_COIN(3),
    SEND_CHECK(4),
    SEND_CHEQUE(4),
    SEND_DONATION(5),
    SEND_PREPAID(6),
    GENERATE_QR_CODE(7),
    RECEIVE_COIN(8),
    RECEIVE_FEE_COIN(9),
    BLOCK_ACCOUNT(10),
    READ_QR_CODE(11),
    RECEIVE_CHECK(12),
    RECEIVE_CHEQUE(12),
    RECEIVE_DONATION(13),
    RECEIVE_PREPAID(14);

    /**
     * Holds the code given in each constant's declaration; toInt repeats the same numbers in its
     * own switch instead of reading this field, so the two must be kept equal by hand.
     */
    private final int type;

    TransactionType(int type) {
        this.type = type;
    }

    public static TransactionType fromString(String value) {
        // Matching is exact and case-sensitive: "send_coin" or " SEND_COIN" returns null, and a
        // null argument throws NullPointerException, as any Java switch on a null String does.
        switch (value) {
            case "GENERATE_NEW_COIN":
                return GENERATE_NEW_COIN;
            case "CREATE_ACCOUNT":
                return CREATE_ACCOUNT;
            case "SEND_COIN":
                return SEND_COIN;
            case "SEND_CHECK":
                return SEND_CHECK;
            case "SEND_CHEQUE":
                return SEND_CHEQUE;
            case "SEND_DONATION":
                return SEND_DONATION;
            case "SEND_PREPAID":
                return SEND_PREPAID;
            case "GENERATE_QR_CODE":
                return GENERATE_QR_CODE;
            case "RECEIVE_COIN":
                return RECEIVE_COIN;
            case "RECEIVE_FEE_COIN":
                return RECEIVE_FEE_COIN;
            case "BLOCK_ACCOUNT":
                return BLOCK_ACCOUNT;
            case "READ_QR_CODE":
                return READ_QR_CODE;
            case "RECEIVE_CHECK":
                return RECEIVE_CHECK;
            case "RECEIVE_CHEQUE":
                return RECEIVE_CHEQUE;
            case "RECEIVE_DONATION":
                return RECEIVE_DONATION;
            case "RECEIVE_PREPAID":
                return RECEIVE_PREPAID;
            default:
                return null;
        }
    }

    /**
     * Each case returns the constant's own declared name, so the result equals name() and
     * round-trips through fromString; a null argument throws NullPointerException.
     */
    public static String from(TransactionType transactionType) {
        switch (transactionType) {
            case GENERATE_NEW_COIN:
                return "GENERATE_NEW_COIN";
            case CREATE_ACCOUNT:
                return "CREATE_ACCOUNT";
            case SEND_COIN:
                return "SEND_COIN";
            case SEND_CHECK:
                return "SEND_CHECK";
            case SEND_CHEQUE:
                return "SEND_CHEQUE";
            case SEND_DONATION:
                return "SEND_DONATION";
            case SEND_PREPAID:
                return "SEND_PREPAID";
            case GENERATE_QR_CODE:
                return "GENERATE_QR_CODE";
            case RECEIVE_COIN:
                return "RECEIVE_COIN";
            case RECEIVE_FEE_COIN:
                return "RECEIVE_FEE_COIN";
            case BLOCK_ACCOUNT:
                return "BLOCK_ACCOUNT";
            case READ_QR_CODE:
                return "READ_QR_CODE";
            case RECEIVE_CHECK:
                return "RECEIVE_CHECK";
            case RECEIVE_CHEQUE:
                return "RECEIVE_CHEQUE";
            case RECEIVE_DONATION:
                return "RECEIVE_DONATION";
            case RECEIVE_PREPAID:
                return "RECEIVE_PREPAID";
            default:
                return null;
        }
    }

    /**
     * Returns a boxed Integer so the default case can yield null; unboxing that null into an int
     * would throw. For example, SEND_CHEQUE gives 4 and RECEIVE_PREPAID gives 14.
     */
    public static Integer toInt(TransactionType transactionType) {
        switch (transactionType) {
            case GENERATE_NEW_COIN:
                return 1;
            case CREATE_ACCOUNT:
                return 2;
            case SEND_COIN:
                return 3;
            case SEND_CHECK:
                return 4;
            case SEND_CHEQUE:
                return 4;
            case SEND_DONATION:
                return 5;
            case SEND_PREPAID:
                return 6;
            case GENERATE_QR_CODE:
                return 7;
            case RECEIVE_COIN:
                return 8;
            case RECEIVE_FEE_COIN:
                return 9;
            case BLOCK_ACCOUNT:
                return 10;
            case READ_QR_CODE:
                return 11;
            case RECEIVE_CHECK:
                return 12;
            case RECEIVE_CHEQUE:
                return 12;
            case RECEIVE_DONATION:
                return 13;
            case RECEIVE_PREPAID:
                return 14;
            default:
                return null;
        }
    }

}
