/*
 * Entry screen that opens the search, login, profile and payment-info screens. Each click handler
 * starts its activity with a bare intent that carries no extras, so none of those screens gets any
 * data from here.
 */
package com.syrelor.meridian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syrelor.meridian.campaignSearch.SearchCampaignResultActivity;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;
import com.syrelor.meridian.user.PaymentInfoActivity;
import com.syrelor.meridian.user.ProfileActivity;

/**
 * Launcher: one button for each top screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout's toolbar is installed as the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Each handler has the public void (View) signature that an android:onClick attribute in a
     * layout requires.
     */
    public void onSearchClicked(View v) {
        startActivity(new Intent(this, SearchCampaignResultActivity.class));
    }

    public void onLoginClicked(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onProfileClicked(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    public void onPaymentInfoClicked(View v) {
        startActivity(new Intent(this, PaymentInfoActivity.class));
    }
}
