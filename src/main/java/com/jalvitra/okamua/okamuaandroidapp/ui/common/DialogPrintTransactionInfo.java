/*
 * Shows one transaction's details in an AlertDialog built from a custom layout. Every value is
 * read as a String from the fragment arguments under MyConfig keys, so the caller must set the
 * arguments before showing the dialog; without them getArguments returns null and the first read
 * throws. The three date values must be decimal strings of a long, which DateTimeUtil turns into
 * display text, and all other values are shown as received. The builder gets no buttons, so the
 * layout's own close button calls dismiss.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvitra.okamua.common.util.DateTimeUtil;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;

// 取引情報を画面上に表示するためのダイアログ
public class DialogPrintTransactionInfo extends DialogFragment {

    private final static String TAG_NAME = "DialogPrintTran=>";
    /**
     * Custom layout inflated in onCreateDialog; every TextView and the close button are looked up
     * inside it.
     */
    private View view;
    private TextView tv_dialog_print_transaction_info_type;
    private TextView tv_dialog_print_transaction_info_coinname;
    private TextView tv_dialog_print_transaction_info_sender;
    private TextView tv_dialog_print_transaction_info_receiver;
    private TextView tv_dialog_print_transaction_info_amount;
    private TextView tv_dialog_print_transaction_info_fee;
    private TextView tv_dialog_print_transaction_info_generated_max_coin;
    private TextView tv_dialog_print_transaction_info_message;
    private TextView tv_dialog_print_transaction_info_send_date;
    private TextView tv_dialog_print_transaction_info_end_date;
    private TextView tv_dialog_print_transaction_info_expiry_date;
    private TextView tv_dialog_print_transaction_info_state;
    /**
     * Close button from the custom layout, bound near the end of onCreateDialog.
     */
    private Button btn_close;

    @Override
    public Dialog onCreateDialog (Bundle savedInstance){

        // The Dialog built by the superclass is discarded and the one returned comes from the
        // builder. The layout is inflated with no parent because the AlertDialog supplies the
        // container, so layout_ attributes on the XML root element are ignored.
        super.onCreateDialog(savedInstance);

        // Set up the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // LayoutInflaterのインスタンス取得
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // カスタムレイアウトを取得
        view = inflater.inflate(R.layout.dialog_print_transaction_info, null);

        // AlertDialog内にカスタムレイアウトを表示
        builder.setView(view);

        // Fragment引数からダイアログ引数の取得
        String type = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_TYPE);
        // Bundle.getString returns null for any key that was never put, so each value read here
        // may be null.
        String coinName = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_COINNAME);
        String sender = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_SENDER);
        String receiver = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_RECEIVER);
        String amount = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_AMOUNT);
        String fee = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_FEE);
        String generatedMaxCoinCount = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_GENERATED_MAX_COIN);
        String message = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_MESSAGE);
        String sendDate = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_SEND_DATE);
        String endDate = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_END_DATE);
        String expiryDate = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_EXPIRY_DATE);
        String state = getArguments().getString(MyConfig.KEY_PRINT_TRANSACTION_INFO_STATE);

        // Logs every raw argument at debug level, including the sender and receiver accounts and
        // the message.
        Log.d(TAG_NAME, "onCreateDialog, type=" + type);
        Log.d(TAG_NAME, "onCreateDialog, coinName=" + coinName);
        Log.d(TAG_NAME, "onCreateDialog, senderAccount=" + sender);
        Log.d(TAG_NAME, "onCreateDialog, receiverAccount=" +receiver);
        Log.d(TAG_NAME, "onCreateDialog, amountToSend=" + amount);
        Log.d(TAG_NAME, "onCreateDialog, feeCoin=" + fee);
        Log.d(TAG_NAME, "onCreateDialog, generatedMaxCoinCount=" + generatedMaxCoinCount);
        Log.d(TAG_NAME, "onCreateDialog, message=" + message);
        Log.d(TAG_NAME, "onCreateDialog, sendDate=" + sendDate);
        Log.d(TAG_NAME, "onCreateDialog, endDate=" + endDate);
        Log.d(TAG_NAME, "onCreateDialog, expiryDate=" + expiryDate);
        Log.d(TAG_NAME, "onCreateDialog, state=" + state);

        // TextViewのバインド
        tv_dialog_print_transaction_info_type = view.findViewById(R.id.tv_dialog_print_transaction_info_type);
        // View ids follow the argument keys one to one, so adding a field means a new key, a new
        // id in the layout, and a new bind and setText here.
        tv_dialog_print_transaction_info_coinname = view.findViewById(R.id.tv_dialog_print_transaction_info_coinname);
        tv_dialog_print_transaction_info_sender = view.findViewById(R.id.tv_dialog_print_transaction_info_sender);
        tv_dialog_print_transaction_info_receiver = view.findViewById(R.id.tv_dialog_print_transaction_info_receiver);
        tv_dialog_print_transaction_info_amount = view.findViewById(R.id.tv_dialog_print_transaction_info_amount);
        tv_dialog_print_transaction_info_fee = view.findViewById(R.id.tv_dialog_print_transaction_info_fee);
        tv_dialog_print_transaction_info_generated_max_coin = view.findViewById(R.id.tv_dialog_print_transaction_info_generated_max_coin);
        tv_dialog_print_transaction_info_message = view.findViewById(R.id.tv_dialog_print_transaction_info_message);
        tv_dialog_print_transaction_info_send_date = view.findViewById(R.id.tv_dialog_print_transaction_info_send_date);
        tv_dialog_print_transaction_info_end_date = view.findViewById(R.id.tv_dialog_print_transaction_info_end_date);
        tv_dialog_print_transaction_info_expiry_date = view.findViewById(R.id.tv_dialog_print_transaction_info_expiry_date);
        tv_dialog_print_transaction_info_state = view.findViewById(R.id.tv_dialog_print_transaction_info_state);

        // TextViewに値をセット
        tv_dialog_print_transaction_info_type.setText(type);
        // TextView.setText treats null as empty text, so a missing argument shows as a blank field
        // rather than crashing.
        tv_dialog_print_transaction_info_coinname.setText(coinName);
        tv_dialog_print_transaction_info_sender.setText(sender);
        tv_dialog_print_transaction_info_receiver.setText(receiver);
        tv_dialog_print_transaction_info_amount.setText(amount);
        tv_dialog_print_transaction_info_fee.setText(fee);
        tv_dialog_print_transaction_info_generated_max_coin.setText(generatedMaxCoinCount);
        tv_dialog_print_transaction_info_message.setText(message);

        // long値の日時文字列を整形済み日時文字列に変換
        String formattedSendDate = "";
        // The date falls back to an empty string when the argument is null or empty, which leaves
        // the field blank. A non-empty value goes through Long.parseLong, which accepts only an
        // optional sign and decimal digits: "12345" parses to 12345L, while " 12345" or "12.5"
        // throws NumberFormatException and onCreateDialog fails.
        if (sendDate != null && ! sendDate.isEmpty()) {
            long sendDateLong = Long.parseLong(sendDate);
            formattedSendDate = DateTimeUtil.longToDateTime(sendDateLong);
        }

        String formattedEndDate = "";
        // Same rule as the send date: blank when absent, and an unparsable value throws.
        if (endDate != null && ! endDate.isEmpty()) {
            long endDateLong = Long.parseLong(endDate);
            formattedEndDate = DateTimeUtil.longToDateTime(endDateLong);
        }

        String formattedExpiryDate = "";
        // Same rule again for the expiry date.
        if (expiryDate != null && ! expiryDate.isEmpty()) {
            long expiryDateLong = Long.parseLong(expiryDate);
            formattedExpiryDate = DateTimeUtil.longToDateTime(expiryDateLong);
        }

        // These strings are empty for any date that was absent.
        Log.d(TAG_NAME, "onCreateDialog, formattedSendDate=" + formattedSendDate);
        Log.d(TAG_NAME, "onCreateDialog, formattedEndDate=" + formattedEndDate);
        Log.d(TAG_NAME, "onCreateDialog, formattedExpiryDate=" + formattedExpiryDate);
        // 整形済みの日付をテキストビューへセット
        tv_dialog_print_transaction_info_send_date.setText(formattedSendDate);
        tv_dialog_print_transaction_info_end_date.setText(formattedEndDate);
        tv_dialog_print_transaction_info_expiry_date.setText(formattedExpiryDate);

        // The state is shown as received, with no mapping or formatting.
        tv_dialog_print_transaction_info_state.setText(state);

        // 閉じるボタンバインド
        btn_close = view.findViewById(R.id.btn_close);
        // 閉じるボタン押下
        btn_close.setOnClickListener(new View.OnClickListener() {
            // dismiss closes the dialog and removes this fragment from its manager.
            @Override
            public void onClick(View view) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // ビルダのcreateメソッドの呼び出しと戻り値の返却
        return builder.create();
    }
}
