/*
 * Shows the current user's wallet accounts on a home screen and lets them save a picture of it.
 * onCreateView inflates the layout, fills a spinner with the user's accounts from the local
 * database and wires the capture button. Picking a spinner entry looks the account up again by its
 * address and a hash of coin name and email, then shows its coin name, balance, address and QR
 * image. The capture button writes a JPEG of the whole window and hands it to ExternalFileUtil.
 * The inflated root view is kept so later callbacks can reach a Context.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.home;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.AdMobManager;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ExternalFileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.QRCodeUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own spinner listener, so selection changes arrive in onItemSelected.
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG_NAME = "HomeFragment=>";
    private Spinner spinner_account_list;
    private TextView tv_selected_coin_name;
    private TextView tv_selected_coin_balance;
    private TextView tv_selected_coin_address;
    private ImageView img_selected_coin_qr_code;
    /**
     * Set first in onCreateView; the other methods take their Context from it, so none of them may
     * run before inflation.
     */
    private View root;
    private Button btn_screen_capture;
    private TextView tv_show_image_path;
    /**
     * Animated loading image; enableUIs shows it while the spinner is locked.
     */
    private ImageView img_loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        root = inflater.inflate(R.layout.fragment_home, container, false);
        // The toolbar is looked up in the hosting activity, not in this layout, so that activity
        // must contain R.id.toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_home_title_text));

        img_loading =  root.findViewById(R.id.gif_loading);
        // The Glide drawable target lets an animated drawable, such as a GIF, play in the
        // ImageView.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imageViewTarget);


        img_selected_coin_qr_code = root.findViewById(R.id.img_selected_coin_qr_code);
        spinner_account_list = root.findViewById(R.id.spinner_account_list);
        // The listener is registered before loadAccountsFromDB attaches the adapter. That call
        // needs root already inflated for its toast, and a non-null container for its Context.
        spinner_account_list.setOnItemSelectedListener(this);

        // 내 지갑 스피너 로딩
        loadAccountsFromDB(container.getContext());

        tv_selected_coin_name = root.findViewById(R.id.tv_selected_coin_name);
        tv_selected_coin_balance = root.findViewById(R.id.tv_selected_coin_balance);
        tv_selected_coin_address = root.findViewById(R.id.tv_selected_coin_address);

        tv_show_image_path = root.findViewById(R.id.tv_show_image_path);
        btn_screen_capture = root.findViewById(R.id.btn_screen_capture);
        btn_screen_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickTakeScreenshot();
            }
        });



        // Ads 설정 enable
        AdMobManager.getInstance().show();

        return root;
    }

    /**
     * Writes the window as a JPEG at quality 100 into the app files directory, then passes only
     * the file name to exportFile. The name holds the date as "yyyy-MM-dd_hh:mm:ss". Any Throwable
     * on the way ends in the failure toast, not a crash.
     */
    private void clickTakeScreenshot(){
        Date now = new Date();
        // "hh" is a 12-hour clock, so captures at 2 AM and at 2 PM both show the hour as 02.
        CharSequence formattedDate = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        try {
            // image name and path inside the app's files directory
            String fileName = "screenshot_my_account_" + formattedDate + ".jpg";
            // getFilesDir is internal storage private to the app.
            String imagePath = root.getContext().getFilesDir() + File.separator + fileName;
            Log.d(TAG_NAME, "clickTakeScreenshot, imagePath=" + imagePath);

            // create bitmap screen capture
            View windowView = getActivity().getWindow().getDecorView().getRootView();
            // getDrawingCache returns the rendered window only while the cache is on. It is turned
            // off right after the bitmap is made.
            windowView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(windowView.getDrawingCache());
            windowView.setDrawingCacheEnabled(false);

            File imageFile = new File(imagePath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // The finally block closes the stream even when compress or flush throws; that
            // exception then reaches the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            // The string returned by the export step is what the user sees after the path label.
            String returnImagePath = ExternalFileUtil.exportFile(root.getContext(), fileName);
            Log.d(TAG_NAME, "clickTakeScreenshot, returnImagePath=" + returnImagePath);

            tv_show_image_path.setText(getString(R.string.str_fragment_home_text_image_path)
                    +  returnImagePath);
            ToastUtil.show(root.getContext().getApplicationContext(),
                    getString(R.string.str_fragment_home_text_success_capture));
        } catch(Throwable e) {
            // Several errors may come out of capturing or file handling
            e.printStackTrace();
            // Catching Throwable also covers Errors, such as running out of memory while copying
            // the window bitmap.
            Log.e(TAG_NAME, "clickTakeScreenshot failed, e=" + e.getMessage());
            ToastUtil.show(root.getContext().getApplicationContext(),
                    getString(R.string.str_fragment_home_text_failure_capture));
        }
    }

    /**
     * Reads all accounts stored for the current email and sets one label per account as the
     * spinner's items. When there are none, it shows a prompt to create an account and still
     * attaches an empty adapter.
     */
    private void loadAccountsFromDB(Context context){

        AccountInfoDBHelper accountDB = new AccountInfoDBHelper(context);
        String userEmail = GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "loadAccountsFromDB, userEmail=" + userEmail);
        List<AccountInfo> result = accountDB.getAll(userEmail);
        accountDB.close();

        List<String> labels = new ArrayList<>();
        // A null result and an empty result are treated alike.
        if( result != null &&  result.size() > 0){
            for(AccountInfo accountInfo :  result) {
                // onItemSelected splits this label on ':' and takes the second piece as the
                // address. If the label format changes, that parsing must change with it. Trimming
                // keeps stray whitespace out of the address used for lookup.
                labels.add(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) +
                        accountInfo.getAddress().trim());
            }
        }else{
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_home_need_to_create_account));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // dropdown item의 리소스
        spinner_account_list.setAdapter(dataAdapter); // 어댑터 설정

    }



    /**
     * Rebuilds the lookup keys from the chosen label. The row is fetched by address plus a hash,
     * then coin name, balance, address and QR image are shown. If no usable row is found, a toast
     * is shown instead and the views keep their previous values.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        String label = adapterView.getItemAtPosition(i).toString();
        Log.d(TAG_NAME, "onItemSelected, label=" + label);
        if(label == null ||  label.isEmpty() ){
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_home_need_to_create_account));
            return;
        }
        // For a label "A:B", parts is ["A","B"] and the address is "B". A label with no ':' has no
        // parts[1].
        String[] parts = label.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(label);
        String address = parts[1];

        String strEmail = GlobalDataManager.getInstance().getUserEmail();

        // For coin name "C" and email "e" this gives "C__e". Hashing it with the fixed first
        // argument gives the key that, with the address, selects the row.
        String strCoinNameAndEmail = coinName +"__"+ strEmail;
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);

        String hashed = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        AccountInfoDBHelper accountDB = new AccountInfoDBHelper(root.getContext());
        AccountInfo result = accountDB.getRow(address,  hashed);

        // A row counts as found only if it has both an address and a QR value. The coin name and
        // balance may be blank.
        if(result == null ||  result.getAddress() == null
                ||  result.getAddress().isEmpty()
                || result.getQrCode() == null ||   result.getQrCode().isEmpty()){
            ToastUtil.show(view.getContext(),  getString(R.string.str_fragment_home_cant_find_address));
        } else {

            // A missing or empty balance is shown as "0".
            String selectedBalance =  (result.getCurrentBalance() == null ||  result.getCurrentBalance().isEmpty()) ?
                    "0" :
                    result.getCurrentBalance();

            String selectedCoinName =  (result.getCoinName() == null ||  result.getCoinName().isEmpty()) ?
                    "" :
                    result.getCoinName();

            String selectedAddress =  (result.getAddress() == null ||  result.getAddress().isEmpty()) ?
                    "" :
                    result.getAddress();

            String selectedQrCode = (result.getQrCode() == null ||   result.getQrCode().isEmpty()) ?
                    "" : result.getQrCode();

            Log.d(TAG_NAME, "onItemSelected, selectedBalance=" + selectedBalance);
            Log.d(TAG_NAME, "onItemSelected, selectedCoinName=" + selectedCoinName);
            Log.d(TAG_NAME, "onItemSelected, selectedAddress=" + selectedAddress);
            Log.d(TAG_NAME, "onItemSelected, selectedQrCode=" + selectedQrCode);

            // 코인명/잔액/주소에 데이터 업데이트

            tv_selected_coin_name.setText(selectedCoinName);
            tv_selected_coin_balance.setText(selectedBalance);
            tv_selected_coin_address.setText(selectedAddress);

            // QR 코드 그림 로딩
            Bitmap bitmap = QRCodeUtil.generate(view.getContext(), selectedQrCode);
            // The QR image is rebuilt from the stored QR text on every selection.
            img_selected_coin_qr_code.setImageBitmap(bitmap);
        }

        // Reached from both branches. The early return for an empty label happens before the
        // helper is created, so nothing is left open there.
        accountDB.close();

    }

    /**
     * Nothing is cleared when the selection goes away; the views keep the last account shown.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Passing false locks the spinner and shows the loading image. Passing true unlocks it and
     * hides the image with INVISIBLE, which keeps its layout space.
     */
    private final void enableUIs(boolean enabled) {
        spinner_account_list.setEnabled(enabled);
        img_loading.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

}
