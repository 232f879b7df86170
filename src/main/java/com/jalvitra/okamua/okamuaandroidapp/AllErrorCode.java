package com.jalvitra.okamua.okamuaandroidapp;

public final class AllErrorCode {
    //이하 일반 사용자 전용 에러코드
    //email ==== Registration ================================================================
    public static final String CODE_ALREADY_EXISTING_EMAIL        = "100001"; //already existing with this email
    public static final String CODE_NEED_EMAIL_AUTHENTICATION     = "100002"; //this account needs email authentication
    public static final String CODE_USER_BLOCKED                  = "100003";

    //COINAME ==== CoinName ================================================================
    public static final String CODE_EMAIL_AND_COINNAME_ALREADY_USING = "700001"; //email and coinName is already using
}
