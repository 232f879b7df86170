/*
 * Lists the two account states and converts them to and from the text stored in the accountinfo
 * table and to and from the integers 0 and 1.
 */
package com.jalvitra.okamua.okamuaandroidapp.sqlite;

public enum AccountState {
    JUST_CREATE_WITHOUT_VERIFY(0),
    VERIFY_SUCCESS(1);

    private final int state;

    AccountState(int state) {
        this.state = state;
    }

    /**
     * Accepts only the exact constant names. For example, "VERIFY_SUCCESS" maps to VERIFY_SUCCESS,
     * and any other text gives null.
     */
    public static AccountState fromString(String value)
    {
        switch(value)
        {
            case "JUST_CREATE_WITHOUT_VERIFY":
                return AccountState.JUST_CREATE_WITHOUT_VERIFY;
            case "VERIFY_SUCCESS":
                return AccountState.VERIFY_SUCCESS;
            default:
                return null;
        }
    }

    /**
     * Switching on a null state throws NullPointerException.
     */
    public static String from(AccountState state)
    {
        switch(state)
        {
            case JUST_CREATE_WITHOUT_VERIFY:
                return "JUST_CREATE_WITHOUT_VERIFY";
            case VERIFY_SUCCESS:
                return "VERIFY_SUCCESS";
            default:
                return null;
        }
    }

    public static Integer toInt(AccountState state)
    {
        switch(state)
        {
            case JUST_CREATE_WITHOUT_VERIFY:
                return 0;
            case VERIFY_SUCCESS:
                return 1;
            default:
                return null;
        }
    }

    /**
     * A null value throws when it is unboxed for the switch. For example, 1 maps to
     * VERIFY_SUCCESS, and values other than 0 and 1 give null.
     */
    public static AccountState fromInt(Integer value)
    {
        switch(value)
        {
            case 0:
                return AccountState.JUST_CREATE_WITHOUT_VERIFY;
            case  1:
                return AccountState.VERIFY_SUCCESS;
            default:
                return null;
        }
    }
}
