/*
 * Sets up the main screen's toolbar and navigation drawer, then shows one content fragment in a
 * single container and swaps it as the user moves around. The login extras from the launching
 * intent are copied into the GlobalDataManager singleton, and the email is shown in the drawer
 * header. That email is then hashed together with the main coin name to look up the stored main
 * coin account, which decides the first fragment: account creation if no address is stored,
 * otherwise home. Each drawer item replaces the container's fragment with a new instance and then
 * closes the drawer.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.account.CreateAccountFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.backup.BackupRestoreFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.check.SendCheckFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.details.AccountDetailsFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.donation.SendDonationFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.genesis.CreateCoinGenesisFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.home.HomeFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.prepaid.SendPrepaidFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.qrcode.QRCodeGeneratorFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.ScanQRFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins.SendCoinsFragment;

/**
 * Listens to its own NavigationView, so drawer item taps arrive at onNavigationItemSelected.
 */
public class MainMenuActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG_NAME = "MainMenuActivity=>";
    /**
     * Holds the email label inside the drawer header. It is found in setUserEmail, because the
     * header is a separate view that is not reachable through the activity's own findViewById.
     */
    private TextView tv_user_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar, so the action bar starts with the home
        // screen title.
        toolbar.setTitle(getString(R.string.str_fragment_home_title_text));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. The two string resources are the
        // accessibility descriptions for the open and closed states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Brings the toolbar indicator in line with the drawer's current open or closed state,
        // which may have been restored from saved state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run before the hash below, because the hash reads the email from GlobalDataManager.
        // If the intent has no extras, whatever email the singleton already held is used; if that
        // is null, Java string concatenation puts the text "null" into the hashed value.
        this.setUserEmail(navigationView);
        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(getApplicationContext());
        Log.d(TAG_NAME, "loadAccountsFromDB, userEmail=" + GlobalDataManager.getInstance().getUserEmail());
        // Without a main coin account the user is sent to account creation first
        String mainCoinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA",
                MyConfig.MAIN_COIN_NAME + MyConfig.COIN_NAME_SEPERATOR + GlobalDataManager.getInstance().getUserEmail());
        // A null address is taken to mean no main coin account is stored under this hashed key for
        // the current email.
        if (accountInfoDBHelper.getRow(mainCoinNameEmailHash).getAddress() == null) {
            // Uses the platform android.app FragmentManager and adds nothing to the back stack, so
            // Back leaves the activity instead of returning to an earlier fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content_main_menu, new CreateAccountFragment())
                    .commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content_main_menu, new HomeFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, Back only closes it and stays on this screen. Only with the drawer
        // closed does the default Back handling run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads three extras, login_email, login_token and account_attestor, and stores them as they
     * are in GlobalDataManager for other screens. A missing key stores null.
     */
    private void setUserEmail(NavigationView navigationView) {
        View headerView = navigationView.getHeaderView(0);
        tv_user_email = (TextView) headerView.findViewById(R.id.tv_user_email);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String userEmail = (String) bundle.get("login_email");
            String userToken = (String) bundle.get("login_token");
            String accountForAttestor = (String) bundle.get("account_attestor");
            Log.d(TAG_NAME, "login_email=" + userEmail);
            // Only whether a token arrived is logged, never its value.
            Log.d(TAG_NAME, "login_token received=" + (userToken != null));
            Log.d(TAG_NAME, "account_attestor=" + accountForAttestor);

            GlobalDataManager.getInstance().setUserEmail(userEmail);
            GlobalDataManager.getInstance().setUserToken(userToken);
            GlobalDataManager.getInstance().setAccountForAttestor(accountForAttestor);

            // Guards against a header layout that lacks the email label.
            if (tv_user_email != null) {
                tv_user_email.setText(userEmail);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated options menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d(TAG_NAME, "onOptionsItemSelected, item.getItemId=" + id + ",item.getTitle()=" + item.getTitle());

        // No options item is handled here; each one falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every known menu id creates a new fragment instance that replaces the container, so the
     * state of the previous screen is dropped. An unknown id changes nothing, but the drawer still
     * closes and the item is still reported as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        FragmentManager fragmentManager = getFragmentManager();
        switch (id) {
            case R.id.nav_home: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu, new HomeFragment()).commit();
                break;
            }
            case R.id.nav_create_account: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu, new CreateAccountFragment()).commit();
                break;
            }
            case R.id.nav_account_details: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu, new AccountDetailsFragment()).commit();
                break;
            }
            // Same replace-into-container step as the other cases. The wrapped builder calls
            // behave identically.
            case R.id.nav_send_coins: {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_content_main_menu, new SendCoinsFragment())
                        .commit();

                break;
            }
            case R.id.nav_send_check: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new SendCheckFragment()).commit();
                break;
            }
            case R.id.nav_scan_qr: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new ScanQRFragment()).commit();
                break;
            }
            case R.id.nav_qr_code_generator: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new QRCodeGeneratorFragment()).commit();
                break;
            }
            case R.id.nav_backup_restore: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new BackupRestoreFragment()).commit();
                break;
            }
            case R.id.nav_send_donation: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new SendDonationFragment()).commit();
                break;
            }
            case R.id.nav_send_prepaid: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new SendPrepaidFragment()).commit();
                break;
            }
            case R.id.nav_create_coin_genesis: {
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu,
                        new CreateCoinGenesisFragment()).commit();
                break;
            }
        }

        // Runs after every selection, matched or not, so the drawer never stays open over the new
        // content.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the drawer.
        return true;
    }
}
