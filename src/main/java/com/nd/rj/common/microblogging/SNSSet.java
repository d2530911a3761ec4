/*
 * Activity for linking and unlinking social network accounts, listing them through
 * SNSItemSetAdapter. It switches between a normal mode, where tapping a row opens SNSAuthorized to
 * bind that network, and an edit mode, where the adapter shows unbind buttons on bound rows.
 * Callers fill the public static fields before starting it. Pressing back shares that content
 * through SNSShare when an account is bound and PARAMS is set, then resets the fields.
 */
package com.nd.rj.common.microblogging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.HttpTool;
import com.nd.rj.common.util.ComfunHelp;

import java.util.HashMap;

public class SNSSet extends Activity {

    /**
     * Content for the share sent on back. initStaticData resets these fields at class load and
     * after each back press.
     */
    public static int APP_ID = -1;
    public static String APP_CODE = null;
    public static HashMap<Integer, String> PARAMS = null;
    public static String CONTENT = null;
    public static Bitmap BMP = null;
    public static String DOWNLOAD_URL = null;


    private Button m_btnBack;
    private Button m_cancel;
    private ListView m_listViwe;
    private SNSItemSetAdapter m_Adapter;
    /**
     * 0 is the normal mode and 1 is edit mode; onCancel toggles between them.
     */
    private int m_nOperationType = 0;

    private static void initStaticData() {
        APP_ID = -1;
        APP_CODE = null;
        PARAMS = null;
        CONTENT = null;
        BMP = null;
        DOWNLOAD_URL = null;
    }


    static {
        initStaticData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nd_sns_set);
        // SetCtrl must run before InitData, because InitData uses the list view and cancel button
        // that SetCtrl looks up.
        SetCtrl();
        InitData();
    }

    private void SetCtrl() {
        m_btnBack = (Button) findViewById(R.id.snsSetbackId);
        m_cancel = (Button) findViewById(R.id.cancelId);
        m_listViwe = (ListView) findViewById(R.id.setlistInfoId);

        m_btnBack.setOnClickListener(onBack);
        m_cancel.setOnClickListener(onCancel);
        m_listViwe.setOnItemClickListener(OnClickListItem);

        String projectName = ComfunHelp.getAppName(this);
        String text = getString(R.string.sns_setTitleMsg);
        TextView tv = (TextView) findViewById(R.id.autoCompleteTextView1);
        // The title string is a format whose placeholder is filled with the app's name.
        tv.setText(String.format(text, projectName));
    }

    private void InitData() {
        m_Adapter = new SNSItemSetAdapter(this);
        m_listViwe.setAdapter(m_Adapter);
        SetOperationType();
    }

    /**
     * Sets the cancel button's label and background for the current mode, passes the mode to the
     * adapter, then refreshes the list so rows switch their widgets.
     */
    private void SetOperationType() {
        if (m_nOperationType == 0) {
            m_cancel.setText("取消关联");
            m_cancel.setBackgroundResource(R.drawable.nd_sns_button_icontext_selector_b);
        } else {
            m_cancel.setText("完成");
            m_cancel.setBackgroundResource(R.drawable.nd_sns_button_delete_icontext_selector);
        }
        m_Adapter.SetOpt(m_nOperationType);
        m_Adapter.notifyDataSetChanged();
    }

    private android.view.View.OnClickListener onBack = new android.view.View.OnClickListener() {

        public void onClick(View arg0) {
            // The check uses the adapter's cached bind flags, so the share is sent only when at
            // least one account is bound and PARAMS was set.
            if (m_Adapter != null && m_Adapter.hasAssociated() && PARAMS != null) {
                SNSShare.getInstance().SendTextAndImage(SNSSet.this, PARAMS, APP_ID, APP_CODE, CONTENT, BMP, DOWNLOAD_URL);
            }
            initStaticData();
            setResult(RESULT_OK, null);
            finish();
        }
    };

    private android.view.View.OnClickListener onCancel = new android.view.View.OnClickListener() {
        public void onClick(View arg0) {
            // Entering edit mode needs a network, but leaving it does not.
            if (HttpTool.getActiveNetWorkName(SNSSet.this) == null && m_nOperationType == 0) {
                Toast.makeText(SNSSet.this, R.string.sns_cannot_disassociate, Toast.LENGTH_LONG).show();
            } else {
                m_nOperationType = m_nOperationType != 0 ? 0 : 1;
                SetOperationType();
            }
        }
    };

    private AdapterView.OnItemClickListener OnClickListItem = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            if (HttpTool.getActiveNetWorkName(SNSSet.this) == null) {
                Toast.makeText(SNSSet.this, "没有可用的网络，无法进行设置!", Toast.LENGTH_LONG).show();
            } else if (m_nOperationType == 0) {
                Intent intent = new Intent(SNSSet.this, SNSAuthorized.class);
                Object item = m_Adapter.getItem(arg2);
                if (item instanceof SNSItem) {
                    SNSItem o = (SNSItem) item;
                    intent.putExtra("SNS_TYPE", o.Type);
                    intent.putExtra("SNS_TYPE_NAME", getString(o.nameRes));
                } else {
                    SNSType type = (SNSType) item;
                    intent.putExtra("SNS_TYPE", type.snstype);
                    intent.putExtra("SNS_TYPE_NAME", type.snsname);
                }
                // Request code 1002 is the one matched in onActivityResult.
                startActivityForResult(intent, 1002);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the bind screen reloads the bind flags, whatever its result code, since
        // the bind state may have changed.
        switch (requestCode) {
            case 1002:
                m_Adapter.ReshData();
                m_Adapter.notifyDataSetChanged();
                break;
        }
    }
}
