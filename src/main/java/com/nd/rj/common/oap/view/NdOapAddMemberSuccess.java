/*
 * Shows the confirmation screen after members are added. Back closes it, and button1 opens
 * NdOapWeb with a fixed portal address as "url" and the member-management string as "title".
 */
package com.nd.rj.common.oap.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nd.rj.common.oap.R;

public class NdOapAddMemberSuccess extends BaseOAPActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nd_oap_add_member_success);
        initView();
    }

    private void initView() {
        findViewById(R.id.tvBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.oap_add_member);
        ((Button) findViewById(R.id.button1)).setOnClickListener(this);
    }

    private void doBack() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvBack) {
            doBack();
        } else if (id == R.id.button1) {
            String url = "http://portal.example/m_ag2/m_department";
            String title = getString(R.string.oap_member_manage);
            Intent intent = new Intent(this, NdOapWeb.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            // This screen is not finished here, so it stays beneath the web screen and is shown
            // again when the user backs out of it.
            startActivity(intent);
        }
    }
}
