package com.syrelor.meridian.user;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.syrelor.meridian.UserInfoModel;
import com.syrelor.meridian.litetuition.R;

import java.util.Observable;
import java.util.Observer;

/**
 * A form for one of the user's cards, addresses or phones. It saves through UserInfoModel and
 * returns RESULT_OK once the server has saved the record.
 */
abstract class UserInfoFormActivity extends AppCompatActivity implements Observer {
    UserInfoModel loader;

    void setupForm(int layoutId) {
        setContentView(layoutId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loader = new UserInfoModel(this);
        loader.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
