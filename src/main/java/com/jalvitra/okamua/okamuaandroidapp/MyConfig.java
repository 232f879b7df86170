package com.jalvitra.okamua.okamuaandroidapp;

public final class MyConfig {
	/** Volley 요청 초기 타임아웃(ms) */ 
	public static final int VOLLEY_TIME_OUT = 0;
	/** 비밀번호 최소문자수 */ 
	public static final int MIN_PASSWORD_SIZE = 7;
	/** 전자우편 최소문자수 */ 
	public static final int MIN_EMAIL_SIZE = 5;
	/** 저장된 전자우편 파일명 */ 
	public static final String SAVED_EMAIL_FILENAME = "saved_email.txt";
	/** SHA-512 해시 솔트 */ 
	public static final String SHA512_HASH_SALT = "<SHA512_HASH_SALT>";
	/** 성공적인  가입 메시지 가 화멘에 표시되는 시간 */ 
	public static final int SHOW_POPUP_TIME_POST_REGISTRATION_SUCCESS = 1000;
	/** 기본 URL */ 
	public static final String BASE_SERVER_URL = "https://api.example:5520/OKamuaWeb";

	/** 기본 코인 이름 */ 
	public static final String MAIN_COIN_NAME = "OKAMUA";
	/** 쿠폰이름 분리자 */ 
	public static final String COIN_NAME_SEPERATOR = "__";
	
	/** 받는이 검색 대화창 */ 
	public static final int DIALOG_SEARCH_RECEIVER = 900000;
	/** 물품 QR 코드 프린트 대화창 */ 
	public static final int DIALOG_PRINT_PRODUCT_QR_CODE = 900001;
	/** 달력 창 */ 
	public static final int DIALOG_SHOW_CALENDAR = 900002;
	/** 증명서 전시창 */
	public static final int DIALOG_SHOW_NOTE_QR_CODE = 900003;

	/** scanqr 가 받는이 계정을 key값 */
	public static final String KEY_FRAGMENT_SCANQR_RECEIVER_ACCOUNT = "key_fragment_scanqr_receive_account";
	/** scanqr 가 판매 물품의 가격 */
	public static final String KEY_FRAGMENT_SCANQR_SELL_PRICE = "key_fragment_scanqr_sell_price";
	/** scanqr 가 판매 물품의 세금 */
	public static final String KEY_FRAGMENT_SCANQR_SELL_TAX = "key_fragment_scanqr_sell_tax";
	/** scanqr 가 판매 물품의 이름 */
	public static final String KEY_FRAGMENT_SCANQR_SELL_PRODUCT_NAME = "key_fragment_scanqr_sell_productname";

	/** searchReceivers Dialog 에서 선택한 아이템의 쿠폰이름 */
	public static final String KEY_SEARCH_RECEIVER_COIN_NAME = "key_search_receiver_coin_name";

	/** NoteQRCodeGeneratorDialog 에서 사용하는 변수들의 키값들 */
	public static final String KEY_NOTE_NAME = "key_note_name";
	public static final String KEY_NOTE_COIN_NAME = "key_note_coin_name";
	public static final String KEY_NOTE_QR_CODE = "key_note_qr_code";
	public static final String KEY_NOTE_EXPIRY_DATE = "key_note_expiry_price";

	/** KEY_PRINT_TRANSACTION_INFO_ 시리즈는 Print 버튼 클릭시 필요한 변수들의 키값들 */
	public static final String KEY_PRINT_TRANSACTION_INFO_SENDER = "key_print_transaction_info_sender";
	public static final String KEY_PRINT_TRANSACTION_INFO_RECEIVER = "key_print_transaction_info_receiver";
	public static final String KEY_PRINT_TRANSACTION_INFO_TYPE = "key_print_transaction_info_type";
	public static final String KEY_PRINT_TRANSACTION_INFO_COINNAME = "key_print_transaction_info_coinname";
	public static final String KEY_PRINT_TRANSACTION_INFO_AMOUNT = "key_print_transaction_info_amount";
	public static final String KEY_PRINT_TRANSACTION_INFO_FEE = "key_print_transaction_info_fee";
	public static final String KEY_PRINT_TRANSACTION_INFO_STATE = "key_print_transaction_info_state";
	public static final String KEY_PRINT_TRANSACTION_INFO_MESSAGE = "key_print_transaction_info_message";
	public static final String KEY_PRINT_TRANSACTION_INFO_SEND_DATE = "key_print_transaction_info_send_date";
	public static final String KEY_PRINT_TRANSACTION_INFO_EXPIRY_DATE = "key_print_transaction_info_expiry_date";
	public static final String KEY_PRINT_TRANSACTION_INFO_END_DATE = "key_print_transaction_info_end_date";
	public static final String KEY_PRINT_TRANSACTION_INFO_GENERATED_MAX_COIN = "key_print_transaction_info_generated_max_coin";

	public static final int REQUEST_PERMISSIONS_CODE_ACCESS_FINE_LOCATION = 1890;
	public static final int REQUEST_PERMISSIONS_CODE_WRITE_STORAGE = 1891;
	public static final int REQUEST_PERMISSIONS_CODE_CAMERA = 1892;
}
