package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Create account, home, account details, search receivers, send coins and backup against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoinAccountsTest {
    @Test
    public void createAccountVerifiesRowShowsAddressAndQrAndRefusesSameCoin() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        String email = GlobalDataManager.getInstance().getUserEmail();
        List<AccountInfo> rows = new AccountInfoDBHelper(menu).getAll(email);
        assertEquals(1, rows.size());
        assertEquals("OKAMUA", rows.get(0).getCoinName());
        assertEquals(AccountState.VERIFY_SUCCESS, rows.get(0).getAccountState());
        assertEquals(rows.get(0).getAddress(), text(menu, R.id.tv_account_name));
        assertNotNull(((ImageView) menu.findViewById(R.id.img_qr_code)).getDrawable());

        click(open(menu, R.id.nav_create_account).findViewById(R.id.btn_create_account));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(menu.getString(R.string.str_fragment_create_account_already_created)));
        assertEquals(1, new AccountInfoDBHelper(menu).getAll(email).size());
    }
}
