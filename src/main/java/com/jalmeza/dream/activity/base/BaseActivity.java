/*
 * Base for the app's screens. onCreate sets the layout from getContentViewId before calling init,
 * so subclasses can find views inside init. A menu is inflated only when getOptionsMenuId is
 * non-zero, which the default of 0 avoids. Each selected menu item is passed to onMenuItemClick
 * before the platform handles it.
 */
package com.jalmeza.dream.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getContentViewId());
        this.init();
    }

    protected abstract void init();

    protected abstract int getContentViewId();

    protected int getOptionsMenuId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.getOptionsMenuId() != 0) {
            this.getMenuInflater().inflate(this.getOptionsMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.onMenuItemClick(item);
        return super.onOptionsItemSelected(item);
    }

    protected void onMenuItemClick(MenuItem menuItem) {
    }
}
