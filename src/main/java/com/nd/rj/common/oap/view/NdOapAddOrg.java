/*
 * Lets the signed-in user create an organisation from an org name and an admin name, which is
 * prefilled with the user's nickname. ProgressSubmit sends both with the session id through
 * NdOapManagePro.AddOrg. On success it fills a BindUser with the new unit's details and passes it
 * to NdOapMisCallbackListener. The screen then closes with RESULT_OK; any other exit through
 * doBack reports RESULT_CANCELED.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.util.ProgressTask;

public class NdOapAddOrg extends BaseOAPActivity implements OnClickListener {

    private TextView btnSubmitAdd;
    private EditText etAdminName;
    private EditText etOrgName;

    /**
     * This is the result doBack reports. It stays RESULT_CANCELED until doSuccess runs, so leaving
     * via back or a request-1003 return before a successful submit reports cancel.
     */
    private int ACTIVITY_RESULT = RESULT_CANCELED;
    private BindUser mCharacter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nd_oap_add_org);
        initView();
    }

    private void initView() {
        findViewById(R.id.tvBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.oap_add_org);

        btnSubmitAdd = (TextView) findViewById(R.id.tvDo);
        btnSubmitAdd.setVisibility(View.VISIBLE);
        btnSubmitAdd.setText(R.string.oap_create);
        btnSubmitAdd.setOnClickListener(onSubmit);

        etOrgName = (EditText) findViewById(R.id.etOrgName);
        etAdminName = (EditText) findViewById(R.id.etAdminName);
        etAdminName.setText(NdOapManagePlatform.getInstance().getUser().getUserNickName());
        // Selecting everything on focus lets typing replace the prefilled nickname instead of
        // appending to it.
        etAdminName.setSelectAllOnFocus(true);
        etOrgName.performClick();
        
    }

    private void doBack() {
        setResult(ACTIVITY_RESULT);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvBack) {
            doBack();
        }
    }

    private OnClickListener onSubmit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty org name does nothing and shows no message; the admin name is not checked
            // at all.
            if (!TextUtils.isEmpty(etOrgName.getText().toString())) {
                new ProgressSubmit(NdOapAddOrg.this, R.string.oap_submitting).execute();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 1003 closes this screen and passes on the current
        // ACTIVITY_RESULT.
        switch (requestCode) {
            case 1003:
                doBack();
                break;
        }
    }

    private class ProgressSubmit extends ProgressTask {
        public ProgressSubmit(Context context, int resId) {
            super(context, resId);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String name = etOrgName.getText().toString();
            String adminName = etAdminName.getText().toString();
            // mCharacter is created here holding only the unit name. doSuccess later completes it,
            // so it must exist before doSuccess reads it.
            mCharacter = new BindUser();
            mCharacter.unitname = name;
            UserInfo user = NdOapManagePlatform.getInstance().getUser();
            // Passes the inherited mErrorMsg so the call can report an error message alongside the
            // returned status.
            return NdOapManagePro.getIntance(NdOapAddOrg.this).AddOrg(name, adminName, user.getSessionId(), mErrorMsg);
        }

        @Override
        protected void doSuccess() {
            // ACTIVITY_RESULT is set first so that doBack reports OK. The unit id and oap id are
            // read from the platform's user at this point, after AddOrg has returned.
            ACTIVITY_RESULT = RESULT_OK;
            mCharacter.unitid = NdOapManagePlatform.getInstance().getUser().getOapUnitId();
            mCharacter.oap_id = NdOapManagePlatform.getInstance().getUser().getOapUid();
            NdOapMisCallbackListener.onAddOrgFinishProcess(mCharacter);
            doBack();
        }
    }

}
